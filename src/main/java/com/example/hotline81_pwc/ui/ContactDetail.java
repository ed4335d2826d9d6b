/*
 * Shows one contact's phone numbers, passed in as intent extras, and lets the user dial them. The
 * four fixed numbers fill views from the layout. Every other extra becomes a row built in code,
 * labelled by its phone type. isInnet normalizes a number and looks for it in a comma-separated
 * list read through CacheWorker; a match adds an extra button for the in-network call. Calls go
 * through the shared CaltaVexService: dialout uses BackCalling when the service is connected and
 * otherwise asks before dialGSM, while dialgsm always uses dialGSM. An edit button opens the
 * system contact editor.
 */
package com.example.hotline81_pwc.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.caltavex.obj.CaltaVexService;
import com.example.hotline81_pwc.model.util.CacheWorker;

import java.util.Set;

import org.galnotia.R;

public class ContactDetail extends Activity {
	/**
	 * Log tag; only onCreate logs with it.
	 */
	private static String THIS_FILE = "ContactDetail";
		private String Name;
	private String Mobile;
	private String TelCom;
	private String TelHome;
	private String TelOther;
	private long mCurrentId;
	private String mCurrentLookupKey;
	
	private TextView tv_name;
	private TextView tv_mobile;
	private TextView tv_telcom;
	private TextView tv_telhome;
	private TextView tv_telother;
	private Button bt_mobile;
	private Button bt_telcom;
	private Button bt_telhome;
	private Button bt_telother;	
	private Button bt_mobile0;
	private Button bt_telcom0;
	private Button bt_telhome0;
	private Button bt_telother0;
	private Button bt_edit;
	
	private LinearLayout ll_root;
	/**
	 * Taken once when the activity is built; dialout checks its isConnect state on every call.
	 */
	private CaltaVexService dss = CaltaVexService.getInstance();
	private Context context;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
   	 Log.d(THIS_FILE, "On Create");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_detail);
        // Kept so that the anonymous listeners and the views built in code can reach the activity,
        // since inside a listener "this" is the listener.
        context = this;
        
        Intent intent=getIntent();
        // The extras must exist and CurrentId must be a decimal string; for example "42" parses to
        // 42, and a non-numeric value throws NumberFormatException before any view is set up.
        Bundle b=intent.getExtras();
        Name=b.getString("Name");
        Mobile=b.getString("Mobile");
        TelCom=b.getString("TelCom");
        TelHome=b.getString("TelHome");
        TelOther=b.getString("TelOther");
        mCurrentLookupKey=b.getString("CurrentLookupKey");
        mCurrentId=Long.parseLong(b.getString("CurrentId"));
        
        ll_root=(LinearLayout)findViewById(R.id.ll_root);
		// Any other non-empty extra is a number keyed by its phone type; add a row for each
		Set<String> keys = b.keySet();
		for(String key: keys){
			// Skips the seven fixed keys and any extra whose value prints as empty, so only the
			// other non-empty numbers get a row.
			if(key.equals("Name")||key.equals("CurrentLookupKey")||key.equals("CurrentId")||key.equals("Mobile")||key.equals("TelCom")||key.equals("TelHome")||key.equals("TelOther")||b.get(key).toString().equals("")){
			} else{
                	// Each remaining key must be an integer phone type, for example "2" for
                	// Phone.TYPE_MOBILE; a non-numeric key throws NumberFormatException.
                	int i_key=Integer.parseInt(key);
                	String s_key = "";
                	// Maps the type constant to a label; a type that is not listed leaves s_key
                	// empty, so the row's title shows nothing.
                	if (i_key == Phone.TYPE_ASSISTANT) {
                		s_key =  "ASSISTANT";
						} else if (i_key == Phone.TYPE_CALLBACK) {
						s_key =  "CALLBACK";
						} else if (i_key == Phone.TYPE_CAR) {
						s_key =  "CAR";
						} else if (i_key == Phone.TYPE_COMPANY_MAIN) {
						s_key =  "COMPANY_MAIN";
						} else if (i_key == Phone.TYPE_FAX_HOME) {
						s_key =  "FAX_HOME";
						} else if (i_key == Phone.TYPE_FAX_WORK) {
						s_key =  "FAX_WORK";
						} else if (i_key == Phone.TYPE_HOME) {
						s_key =  "HOME";
						} else if (i_key == Phone.TYPE_ISDN) {
						s_key =  "ISDN";
						} else if (i_key == Phone.TYPE_MAIN) {
						s_key =  "MAIN";
						} else if (i_key == Phone.TYPE_MMS) {
						s_key =  "MMS";
						} else if (i_key == Phone.TYPE_MOBILE) {
						s_key =  "MOBILE";
						} else if (i_key == Phone.TYPE_OTHER) {
						s_key =  "OTHER";
						} else if (i_key == Phone.TYPE_OTHER_FAX) {
						s_key =  "OTHER_FAX";
						} else if (i_key == Phone.TYPE_PAGER) {
						s_key =  "PAGER";
						} else if (i_key == Phone.TYPE_RADIO) {
						s_key =  "RADIO";
						} else if (i_key == Phone.TYPE_TELEX) {
						s_key =  "TELEX";
						} else if (i_key == Phone.TYPE_TTY_TDD) {
						s_key =  "TTY_TDD";
						} else if (i_key == Phone.TYPE_WORK) {
						s_key =  "WORK";
						} else if (i_key == Phone.TYPE_WORK_MOBILE) {
						s_key =  "WORK_MOBILE";
						} else if (i_key == Phone.TYPE_WORK_PAGER) {
						s_key =  "WORK_PAGER";
					} else if (i_key == Phone.TYPE_CUSTOM) {
						s_key =  "CUSTOM";}                    
                	LinearLayout ll = new LinearLayout(context);
                	TextView title=new TextView(context);
                	TextView number=new TextView(context);
                	Button bt_dial=new Button(context);
                	Button bt_innet=new Button(context);
                	// Concatenating turns a value of any type into text; it is final so the click
                	// listeners below can capture it.
                	final String _number=""+b.get(key);
                	// Decides both the dial button's size and margins and whether the second
                	// button is added.
                	boolean isInnet=isInnet(_number,context);
                    LinearLayout.LayoutParams lllp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lllp.setMargins(8, 0, 8, 0);
                    title.setLayoutParams(lllp);
                    title.setTextSize(16);
                    title.setTextColor(Color.BLACK);
                    number.setLayoutParams(lllp);
                    number.setTextSize(16);
                    number.setTextColor(Color.BLACK);
                    // The buttons get their own copy; their margins leave title and number at 8.
                    lllp=new LinearLayout.LayoutParams(lllp);
                    bt_dial.setBackgroundColor(Color.parseColor("#006600"));
                    bt_dial.setTextColor(Color.parseColor("#FFFF66"));
                    bt_dial.setTypeface(null,Typeface.BOLD);
                    // An in-network row holds two buttons, so the dial button gets smaller text
                    // and 2-pixel margins; a plain row has one larger button with a 15-pixel left
                    // margin.
                    if(isInnet){
	                    lllp.setMargins(2, 0, 2, 0);
	                    bt_dial.setLayoutParams(lllp);
	                    bt_dial.setTextSize(12);
                    }else{
	                    lllp.setMargins(15, 0, 5, 0);
	                    bt_dial.setLayoutParams(lllp);
	                    bt_dial.setTextSize(18);
                    }
                    // Uses the same params object as bt_dial, so it picks up whichever margins the
                    // branch above set.
                    bt_innet.setLayoutParams(lllp);
                    bt_innet.setTextSize(11);
                    // Each row fills the parent's width, and the top margin of 15 spaces the rows
                    // apart.
                    LinearLayout.LayoutParams lllp1=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lllp1.setMargins(8, 15, 3, 0);
                    ll.setLayoutParams(lllp1);
                    title.setText(s_key+"");
                    number.setText(_number);
                    bt_dial.setText("　撥出　");
                    bt_innet.setText("網內互撥");
                    bt_dial.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View arg0)
						{
								// The dial button goes through dialout, which may fall back to the
								// SIM after asking; the other button always calls dialgsm
								// directly.
								Toast.makeText(context, "calling:"+_number, Toast.LENGTH_LONG).show();
								dialout(_number);
						};
					});
                    bt_innet.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View arg0)
						{
								dialgsm(_number);
						};
					});
                    ll.addView(title);
                    ll.addView(number);
                    ll.addView(bt_dial);
                    if(isInnet)
	                    ll.addView(bt_innet);  
                    // Every extra row is appended to ll_root in the order the bundle's key set
                    // returns.
                    ll_root.addView(ll);
			}
		}
		
        tv_name=(TextView)findViewById(R.id.tv_name);
        tv_mobile=(TextView)findViewById(R.id.tv_mobile);
        tv_telcom=(TextView)findViewById(R.id.tv_telcom);
        tv_telhome=(TextView)findViewById(R.id.tv_telhome);
        tv_telother=(TextView)findViewById(R.id.tv_telother);
        bt_mobile=(Button)findViewById(R.id.bt_mobile);
        bt_telhome=(Button)findViewById(R.id.bt_telhome);
        bt_telcom=(Button)findViewById(R.id.bt_telcom);
        bt_telother=(Button)findViewById(R.id.bt_telother);
        bt_mobile0=(Button)findViewById(R.id.bt_mobile0);
        bt_telhome0=(Button)findViewById(R.id.bt_telhome0);
        bt_telcom0=(Button)findViewById(R.id.bt_telcom0);
        bt_telother0=(Button)findViewById(R.id.bt_telother0);
        bt_edit=(Button)findViewById(R.id.bt_edit);
        
        tv_name.setText(Name);
        tv_mobile.setText(Mobile);
        tv_telcom.setText(TelCom);
        tv_telhome.setText(TelHome);
        tv_telother.setText(TelOther);
        // In-network buttons are decided only for Mobile, TelCom and TelHome; bt_telother keeps
        // its visibility from the layout, yet it is still wired to the listener.
        if(isInnet(Mobile, context)){
        	bt_mobile.setVisibility(android.view.View.VISIBLE);
        }else{
        	bt_mobile.setVisibility(android.view.View.GONE);
        }
        if(isInnet(TelCom, context)){
        	bt_telcom.setVisibility(android.view.View.VISIBLE);
        }else{
            bt_telcom.setVisibility(android.view.View.GONE);
        }
        if(isInnet(TelHome, context)){
        	bt_telhome.setVisibility(android.view.View.VISIBLE);
        }else{
            bt_telhome.setVisibility(android.view.View.GONE);
        }
        
        // All the fixed views share one listener, which tells them apart by object identity.
        tv_mobile.setOnClickListener(onclicklistener);
        tv_telcom.setOnClickListener(onclicklistener);
        tv_telhome.setOnClickListener(onclicklistener);
        tv_telother.setOnClickListener(onclicklistener);
        bt_mobile.setOnClickListener(onclicklistener);
        bt_telcom.setOnClickListener(onclicklistener);
        bt_telhome.setOnClickListener(onclicklistener);
        bt_telother.setOnClickListener(onclicklistener);
        bt_mobile0.setOnClickListener(onclicklistener);
        bt_telcom0.setOnClickListener(onclicklistener);
        bt_telhome0.setOnClickListener(onclicklistener);
        bt_telother0.setOnClickListener(onclicklistener);
        bt_edit.setOnClickListener(onclicklistener);
    
    }
    
    private View.OnClickListener onclicklistener=new View.OnClickListener()
	{		
		public void onClick(View v)
		{
			// The text views and the buttons ending in 0 go through dialout; the buttons without
			// the 0 dial through dialgsm with no connection check.
			if(v==tv_mobile||v==bt_mobile0){
				Toast.makeText(context, "calling:"+Mobile, Toast.LENGTH_LONG).show();
				dialout(Mobile);
			}else if(v==tv_telcom||v==bt_telcom0){
				Toast.makeText(context, "calling:"+TelCom, Toast.LENGTH_LONG).show();
				dialout(TelCom);
					
			}else if(v==tv_telhome||v==bt_telhome0){ 
				Toast.makeText(context, "calling:"+TelHome, Toast.LENGTH_LONG).show();
				dialout(TelHome);
					
			}else if(v==tv_telother||v==bt_telother0){
				Toast.makeText(context, "calling:"+TelOther, Toast.LENGTH_LONG).show();
				dialout(TelOther);
			}else if(v==bt_telcom){
				dialgsm(TelCom);
			}else if(v==bt_telhome){
				dialgsm(TelHome);
			}
			else if(v==bt_mobile){
				dialgsm(Mobile);
			}else if(v==bt_edit){
				// Editing needs a non-empty lookup key and an id that is not negative; otherwise
				// the click does nothing.
				if (mCurrentLookupKey == null || mCurrentLookupKey.equals("") || mCurrentId < 0) return;

				// A lookup URI joins the row id and the lookup key, so the contacts provider can
				// still find the contact if its id has changed.
				Uri mSelectedContactUri = ContactsContract.Contacts.getLookupUri(mCurrentId, mCurrentLookupKey);
				Intent intent = new Intent(Intent.ACTION_EDIT);
				intent.setDataAndType(mSelectedContactUri, ContactsContract.Contacts.CONTENT_ITEM_TYPE);
				// Asks the contact editor to close once the save finishes, which brings the user
				// back to this screen.
				intent.putExtra("finishActivityOnSaveCompleted", true);
				startActivity(intent);
			}
		};
	};
	
	private void dialout(String _number){
		// stripSeparators removes formatting characters, for example "0912-345 678" becomes
		// "0912345678".
		final String number=PhoneNumberUtils.stripSeparators(_number);
		// When connected, the number goes to BackCalling; otherwise a dialog offers the SIM call,
		// and its cancel button only closes the dialog.
		if(dss.isConnect()) {
			dss.BackCalling(number, this);
		}else{
			AlertDialog dialog = new AlertDialog.Builder(ContactDetail.this).create();
			dialog.setMessage("網路未連線，是否用sim卡撥出?");
			dialog.setButton(DialogInterface.BUTTON_POSITIVE,getText(R.string.ok), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int i)
				{
					// Passes the already stripped number; dialgsm strips it again, which does not
					// change it.
					dialgsm(number);
				};
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE,getText(R.string.cancel), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface arg0, int arg1)
				{
				};
			});		
			dialog.show();
		}
	}
	
	/**
	 * Strips separators and hands the number to dialGSM, whatever the service's connection state.
	 */
	private void dialgsm(String _number){
		final String number=PhoneNumberUtils.stripSeparators(_number);
		CaltaVexService.getInstance().dialGSM(number, this);
	}
	
	// Checks whether the number is in the cached list of in-network numbers
	public static boolean isInnet(String number,Context context){
		// A null number, an empty one or the literal text "null" gives false before any file is
		// read.
		boolean result=false;
		if(number==null||number.equals("null")||number.equals(""))
			return result;
		boolean loadFromCache=false;
		String[] sInnet=null;
		PreferenceManager.getDefaultSharedPreferences(context);
		// Bring mobile numbers into the 8869... form used by the list
		if(number.startsWith("+8869"))
			number=number.substring(1);
		// For example "+886912345678" becomes "886912345678", and "0912345678" becomes "886" plus
		// "912345678"; numbers not starting with "09", such as landlines, are left as they are.
		if(!number.startsWith("8869")&&number.startsWith("09"))
			number="886"+number.substring(1);
		// loadFromCache is always false here, so innet.txt is read through CacheWorker on every
		// call; a null read is treated as an empty list.
		if(!loadFromCache){try{String _sInnet=CacheWorker.readSDCache("innet.txt");if(_sInnet==null)_sInnet="";sInnet= _sInnet.split(",");}catch(Exception e){}}
		// Entries must match exactly, so a space after a comma in the file stops that entry from
		// matching; the loop stops at the first match.
		for (String innetNumber:sInnet){if(number.equals(innetNumber)){result=true;break;}}
		return result;
	
	}

}
