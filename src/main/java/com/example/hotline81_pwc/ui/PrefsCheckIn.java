package com.example.hotline81_pwc.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.caltavex.obj.CaltaVexService;

/**
 * type "recharge" opens the recharge page; the payment itself happens on that page.
 */
public class PrefsCheckIn extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if ("recharge".equals(getIntent().getStringExtra("type"))) {
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("url", CaltaVexService.getInstance().getWEB_SHOP_PATH());
			startActivity(intent);
		}
		finish();
	}
}
