/*
 * Displays one property case on its own screen. onCreate reads ten string extras under the same
 * keys CaseActivity puts on its intent and copies each one into its matching TextView of the
 * case_detail layout. The activity expects to be started with extras, as CaseActivity always
 * starts it.
 */
package com.example.hotline81_pwc.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import org.galnotia.R;

public class CaseDetail extends Activity {
	private static String THIS_FILE = "ContactDetail";
	private Context context;
	private String CaseName;
	private String Comunnity;
	private String Price;
	private String PingTotal;
	private String PingLand;
	private String PingMBuilding;
	private String PingABuilding;
	private String PingPublic;
	private String Park;
	private String Layout;
	
    private TextView  tv_case_name, tv_comunnity, tv_price, tv_ping_total, tv_ping_land, tv_ping_mbuilding,
    tv_ping_abuilding, tv_ping_public, tv_park, tv_layout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        Log.d(THIS_FILE, "On Create");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.case_detail);
		context = this;
		
		Intent intent = getIntent();
		// Bundle.getString yields null for a key that is missing or whose value was not put as a
		// String, and the matching view then shows no text.
		Bundle b = intent.getExtras();
		CaseName = b.getString("CaseName");
		Comunnity = b.getString("Comunnity");
		Price = b.getString("Price");
		PingTotal = b.getString("PingTotal");
		PingLand = b.getString("PingLand");
		PingMBuilding = b.getString("PingMBuilding");
		PingABuilding = b.getString("PingABuilding");
		PingPublic = b.getString("PingPublic");
		Park = b.getString("Park");
		Layout = b.getString("Layout");
		
		// Views are looked up only after setContentView, since findViewById searches the inflated
		// case_detail layout.
		tv_case_name = (TextView)findViewById(R.id.tv_case_name);
		tv_comunnity = (TextView)findViewById(R.id.tv_comunnity);
		tv_price = (TextView)findViewById(R.id.tv_price);
		tv_ping_total = (TextView)findViewById(R.id.tv_ping_total);
		tv_ping_land = (TextView)findViewById(R.id.tv_ping_land);
		tv_ping_mbuilding = (TextView)findViewById(R.id.tv_ping_mbuilding);
		tv_ping_abuilding = (TextView)findViewById(R.id.tv_ping_abuilding);
		tv_ping_public = (TextView)findViewById(R.id.tv_ping_public);
		tv_park = (TextView)findViewById(R.id.tv_park);
		tv_layout = (TextView)findViewById(R.id.tv_layout);
		// Each field goes to its own view; renaming a key here or in CaseActivity alone leaves
		// that view empty.
		tv_case_name.setText(CaseName);
		tv_comunnity.setText(Comunnity);
		tv_price.setText(Price);
		tv_ping_total.setText(PingTotal);
		tv_ping_land.setText(PingLand);
		tv_ping_mbuilding.setText(PingMBuilding);;
		tv_ping_abuilding.setText(PingABuilding);
		tv_ping_public.setText(PingPublic);
		tv_park.setText(Park);
		tv_layout.setText(Layout);
		
	}
}
