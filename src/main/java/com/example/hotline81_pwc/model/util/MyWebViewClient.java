/*
 * Closes a supplied progress dialog once a page finishes loading; a null dialog or one already
 * hidden is left alone.
 */
package com.example.hotline81_pwc.model.util;

import android.app.ProgressDialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MyWebViewClient extends WebViewClient {
	private ProgressDialog pd;

	public MyWebViewClient(ProgressDialog pd) {
		this.pd = pd;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		if (pd != null && pd.isShowing())
			pd.dismiss();
	}
}
