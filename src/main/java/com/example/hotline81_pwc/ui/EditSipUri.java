/*
 * Filters the device's phone contacts as the user types and shows the matches in a list under the
 * dial field. Every edit of the text field reaches the text watcher callbacks, which rebuild the
 * list adapter from the full current text. The two filter buttons rebuild it with or without the
 * innet restriction, and the choice is kept in a field so later typing keeps the same filter.
 * getValue hands the typed text out as a ToCall with spaces and tabs removed.
 */
package com.example.hotline81_pwc.ui;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.caltavex.obj.SDLogger;

import org.galnotia.R;

public class EditSipUri  extends LinearLayout implements View.OnClickListener, TextWatcher, AdapterView.OnItemClickListener
{
	protected static final String THIS_FILE = "EditSipUri";
	private AutoCompleteTextView dialUser;
	private LinearLayout digitsWrapper;
	private TextView domainTextHelper; 
	private LinearLayout innet_bar;
	private ListView completeList;
	private Drawable digitsEmptyBackground, digitsBackground;
	private SimpleCursorAdapter contactsAdapter;
	private Context context;
    private Button contacts_mofree, contacts_all;
    private String status;
    /**
     * The filter last chosen by a button; loading(String) reuses it so typing does not reset the
     * innet choice.
     */
    private boolean innetOnly = false;
	public EditSipUri(Context context, AttributeSet attrs) 
	{		
		super(context, attrs);
		status = "";
		this.context = context;
		// Bind to our views
		LayoutInflater.from(context).inflate(R.layout.edit_sip_uri, this, true);
		//get phone local type
		status = SDLogger.readLineFromSD("MVPNUserType", context);
		
		dialUser = (AutoCompleteTextView) findViewById(R.id.dialtxt_user);
		digitsWrapper = (LinearLayout) findViewById(R.id.topFieldText);
		innet_bar = (LinearLayout) findViewById(R.id.innet_bar);		
		domainTextHelper = (TextView) findViewById(R.id.dialtxt_domain_helper);
		completeList = (ListView) findViewById(R.id.autoCompleteList);
		
		//Loading
		domainTextHelper.setVisibility(View.INVISIBLE);
		// Hidden with zero height so the helper takes no room in the layout.
		domainTextHelper.setHeight(0);
		Resources r = getResources();
		digitsEmptyBackground = r.getDrawable(R.drawable.btn_dial_textfield_active);
		digitsBackground = r.getDrawable(R.drawable.btn_dial_textfield_active);
		// Registered here, so every later change to the text, including clear() and
		// setTextValue(), reloads the list.
		dialUser.addTextChangedListener(this);
		contacts_mofree = (Button)findViewById(R.id.contacts_mofree);
		contacts_all = (Button)findViewById(R.id.contacts_all);
		contacts_mofree.setOnClickListener(this);
		contacts_all.setOnClickListener(this);
		
		// Null reaches contactsFor as an empty key, which every stripped number contains, so the
		// first list holds every contact that has a number.
		loading(null);
	}
	/**
	 * Rebuilds the list for the given text while keeping the current innetOnly filter; the item
	 * click listener is set again on each rebuild.
	 */
	private void loading(String cons)
	{
		//set contacts_mofree(內網)
		contactsAdapter = contactsFor(cons, innetOnly);
        completeList.setAdapter(contactsAdapter);
        completeList.setOnItemClickListener(this);
        completeList.invalidate();
	}
	/**
	 * Stores the filter first, then rebuilds the list from whatever is already typed.
	 */
	private void loading(boolean is_local)
	{
		//set contacts_mofree(內網)
		innetOnly = is_local;
		contactsAdapter = contactsFor(dialUser.getText().toString(), is_local);
        completeList.setAdapter(contactsAdapter);
        completeList.setOnItemClickListener(this);
        completeList.invalidate();
	}
	
	/**
	 * The phone contacts whose number holds the typed digits; with innet only those listed in
	 * innet.txt. Each row's tag is its contact id.
	 */
	private SimpleCursorAdapter contactsFor(String digits, boolean innet)
	{
		String[] cols = { Phone._ID, Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER };
		MatrixCursor rows = new MatrixCursor(cols);
		// Separators are stripped from both the typed key and each stored number, so typing
		// 0912-345 gives the key 0912345, which matches a stored 0912 345 678 once that becomes
		// 0912345678.
		String key = digits == null ? "" : PhoneNumberUtils.stripSeparators(digits);
		// Reads every phone row, sorted by display name, and filters in memory rather than in the
		// query.
		Cursor c = context.getContentResolver().query(Phone.CONTENT_URI, cols, null, null, Phone.DISPLAY_NAME + " ASC");
		if (c != null) {
			while (c.moveToNext()) {
				String number = PhoneNumberUtils.stripSeparators(c.getString(c.getColumnIndex(Phone.NUMBER)));
				// Rows without a number are skipped; the innet check runs only when the filter is
				// on.
				if (number != null && number.contains(key) && (!innet || ContactDetail.isInnet(number, context)))
					rows.addRow(new Object[] { c.getLong(c.getColumnIndex(Phone._ID)), c.getLong(c.getColumnIndex(Phone.CONTACT_ID)),
							c.getString(c.getColumnIndex(Phone.DISPLAY_NAME)), number });
			}
			// Closed here because the matches have been copied into the MatrixCursor, which the
			// adapter uses instead.
			c.close();
		}
		return new SimpleCursorAdapter(context, android.R.layout.simple_list_item_2, rows,
				new String[] { Phone.DISPLAY_NAME, Phone.NUMBER }, new int[] { android.R.id.text1, android.R.id.text2 }, 0) {
			@Override
			public void bindView(View view, Context ctx, Cursor cursor) {
				super.bindView(view, ctx, cursor);
				// Column 1 is CONTACT_ID in the cols order, so each row view carries its contact
				// id as a Long for onItemClick.
				view.setTag(cursor.getLong(1));
			}
		};
	}
	
	public class ToCall
	{
		private Integer accountId;
		private String callee;
		
		public ToCall(Integer acc, String callee) 
		{
			accountId = acc;
			this.callee = callee;
		}
		
		public Integer getAccountId() 
		{
			return accountId;
		}
		
		public String getCallee() 
		{
			return callee;
		}
	}
	
	private void updateDialTextHelper() 
	{
		String userName = dialUser.getText().toString();
	
        loading(userName);	
	}
	
	/**
	 * Get the current value set for the account
	 */
	public ToCall getValue() 
	{
		String userName = dialUser.getText().toString();

		// Check validity of the fields
		String toCall="";
		Integer accountToUse = null;
		if (TextUtils.isEmpty(userName)) 
		{
			return null;
		}
		else
		{
			// Only spaces and tabs are removed, so 0912 345 678 becomes 0912345678 while dashes
			// stay.
			userName = userName.replaceAll("[ \t]", "");
		}
		return new ToCall(accountToUse, userName);
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

	@Override
	public void onTextChanged(CharSequence s, int start, int before,int count) {
		updateDialTextHelper();
	}

	@Override
	public void afterTextChanged(Editable s) {
		
		updateDialTextHelper();
	}

	/**
	 * Clear the value set for the edit text
	 */
	public void clear() 
	{
		dialUser.getText().clear();
	}

	/**
	 * Clearing and then appending each fire the text watcher, so the list is rebuilt for the new
	 * value before the background is updated.
	 */
	public void setTextValue(String value) {
		clear();
		dialUser.getText().append(value);
		setTheme();
	}
	
	private void setTheme() 
	{
		digitsWrapper.setBackgroundDrawable(digitsBackground);
		digitsWrapper.setBackgroundDrawable(dialUser.getText().length() > 0 ? 
			digitsBackground : digitsEmptyBackground);
		digitsWrapper.setPadding(0, 0, 0, 0);
	}
	
	public EditText getTextField() {
		return dialUser; 
	}
	
	public void setListVisibility(int visible) {
		completeList.setVisibility(visible);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tag is the Long set in bindView, so this is the contact id, not the list position or
		// row id.
		final Long contactId = (Long) view.getTag();
		  
        Log.d(THIS_FILE,"Clicked contact "+contactId);
	}


	
	public void setShowExternals(boolean show) {

	}

	@Override
	public void onClick(View view) {
		final int view_id = view.getId();
		
		// The innet button narrows the list to innet contacts and the all button lifts the filter;
		// other view ids are ignored.
		if(view_id==R.id.contacts_mofree){
			loading(true);	
		}else if(view_id==R.id.contacts_all){
			loading(false);
		}
		
	}
}
