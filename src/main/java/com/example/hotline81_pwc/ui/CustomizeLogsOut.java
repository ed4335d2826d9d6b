/*
 * Shows the name, number, time and duration of one call-log entry; the caller fills these in with
 * the setters after construction. All three buttons share the onClick method, which branches on
 * the clicked view's id. Both ways of placing a SIM call go through dialgsm, which strips
 * separators and passes the number to CaltaVexService.dialGSM.
 */
package com.example.hotline81_pwc.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caltavex.obj.CaltaVexService;

import org.galnotia.R;

/**
 * A dialog for one outgoing call-log entry. The mobile button dials through the SIM. The free-call
 * button calls through CaltaVexService when connected and offers a SIM call otherwise. The add
 * button opens a contact editor with the number filled in.
 */
public class CustomizeLogsOut extends Dialog implements android.view.View.OnClickListener {

	private TextView tv_contacts_name, tv_number, tv_time, tv_duration;
	private RelativeLayout lo_rl_free_call;
	private Button tv_mofree_out, bt_mobile;
	private ImageButton ib_add_contacts;
	private Context context;
	
	/**
	 * Taken once from the singleton when the dialog is created; it is used for the connection
	 * check, the toast and the free call.
	 */
	private CaltaVexService dss = CaltaVexService.getInstance();
	
	public CustomizeLogsOut(Context context) {
		
		super(context);
        this.context = context;
        // The window feature must be requested before setContentView adds content to the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.logs_out);
		
		tv_contacts_name = (TextView) findViewById(R.id.lo_contacts_name);
		tv_number = (TextView) findViewById(R.id.lo_number);
		tv_time = (TextView) findViewById(R.id.lo_time);
		tv_duration = (TextView) findViewById(R.id.lo_duration);
		tv_mofree_out = (Button) findViewById(R.id.lo_mofree_out);
		bt_mobile = (Button) findViewById(R.id.bt_mobile);
		ib_add_contacts = (ImageButton) findViewById(R.id.lo_add_contacts);
		
		tv_mofree_out.setOnClickListener(this);
		bt_mobile.setOnClickListener(this);
        ib_add_contacts.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.bt_mobile:
				dialgsm(tv_number.getText().toString());
				break;
			case R.id.lo_mofree_out:
				final String _number = tv_number.getText().toString();
				// The stripped form is used only for the SIM fallback; BackCalling and the toast
				// get the number exactly as shown.
				final String number = PhoneNumberUtils.stripSeparators(_number);
				
				if(dss.isConnect()){
					dss.showCustomToast(context.getText(R.string.Dialer_dial_calling) + _number +" ... ...");
					dss.BackCalling(_number, context);
				}else{
					AlertDialog dialog = new AlertDialog.Builder(context).create();
					// When offline, nothing is dialed unless the user confirms a SIM call.
					dialog.setMessage("網路未連線，是否用sim卡撥出?");
					dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getText(R.string.ok), new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog, int which) {
	        				dialgsm(number);
	        			}
	                });
					dialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getText(R.string.cancel), new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog, int which) {
	        			}
	                });
					dialog.show();
				}
				
				break;
			case R.id.lo_add_contacts:
				Intent intent = new Intent(Intent.ACTION_INSERT);
            //explicitly only use contacts application to handle the intent, as
            //the intent has schema specific to contacts application
		        intent.setType("vnd.android.cursor.dir/contact");
		        // The shown number is passed as the PHONE extra, so the editor opens with it
		        // already filled in.
		        intent.putExtra(android.provider.ContactsContract.Intents.Insert.PHONE, tv_number.getText());
		        context.startActivity(intent);
		        break;
		}
	}
	
	/**
	 * Separators are removed before dialing, so "0912-345 678" is dialed as "0912345678".
	 */
	private void dialgsm(String _number){
		String number = PhoneNumberUtils.stripSeparators(_number);
		CaltaVexService.getInstance().dialGSM(number, context);
	}
	
	/**
	 * Each setter writes directly to a view located in the constructor, so the setters work any
	 * time after construction.
	 */
	public void setTv_contacts_name(String _tv_contacts_name){
		tv_contacts_name.setText(_tv_contacts_name);
	}
	
	public void setTv_number(String _tv_number){
		tv_number.setText(_tv_number);
	}
	
	public void setTv_time(String _tv_time){
		tv_time.setText(_tv_time);
	}
	
	public void setTv_duration(String _tv_duration){
		tv_duration.setText(_tv_duration);
	}
	
	public void setIsInnet(boolean b){
	}
}
