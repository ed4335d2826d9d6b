/*
 * Shows the phone's contacts as a searchable list and lets the user mark or unmark a contact's
 * mobile number as "網內" by long-pressing it. The marked numbers are kept as one comma-separated
 * string in the SD cache file innet.txt. Resuming the activity, editing the search box, or
 * confirming a mark change sends message 0 to the handler. LoadListTask turns that message into
 * 0x11e, which resets paging and the group cache and then rebuilds the list through getSimContacts
 * and setContacts. When it draws a row, mySimpleAdapter normalizes the row's mobile number and
 * checks it against the innet.txt numbers (shown as an icon) and the "ingroup" preference (shown
 * as a green name).
 */
package com.example.hotline81_pwc.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.example.hotline81_pwc.model.persistence.pojo.Contacts;
import com.example.hotline81_pwc.model.util.CacheWorker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.galnotia.R;

public class ContactsActivity extends Activity{
	
	private static String THIS_FILE = "ContactsActivity";
	
	private Context context;
	/**
	 * Holds the numbers from innet.txt, split on commas. getSimContacts refreshes it on each
	 * reload before the adapter is rebuilt, and isInnet reads it while rows are drawn.
	 */
	private String[] sInnet = null;
	/**
	 * Filled lazily from the "ingroup" preference by isInGroup. Message 0x11e sets it back to null
	 * so that the next full reload reads the preference again.
	 */
	private String[] sInGroup = null;
	/**
	 * onScroll clears shouldLoadData and shouldRefresh on every call. Near the end of the list it
	 * sets shouldLoadData again only while isLoadingData is true.
	 */
	private boolean shouldRefresh = true;
	private boolean shouldLoadData = true;
	private boolean isLoadingData = true;
	private EditText et_search;
	private View foot;
	private ProgressDialog pd;
	private SharedPreferences prefs;
	private TimerTask task;
	/**
	 * Row to scroll back to after an appending reload (setContacts with isReset false). onScroll
	 * sets it to firstVisibleItem + 1 when the end of the list is in view.
	 */
	private int lastSeenIndex = 10;
	/**
	 * Paging window. LoadMore moves startIndex and endIndex forward by increase, for example from
	 * 0..40 to 40..80. Message 0x11e puts them back to 0..d4endIndex.
	 */
	private int d4endIndex = 40;
	private int increase = 40;
	private int startIndex = 0;
	private int endIndex = d4endIndex;
	private ListView listView1;
	/**
	 * Backing list for the adapter and the click listeners; index i holds the data for list row i.
	 */
	private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
	private SimpleAdapter adapter = null;
	private final Timer timer = new Timer();
	/**
	 * Created with no Looper argument while the activity is constructed, so it runs on the main
	 * thread. Code 0 starts LoadListTask, 1 appends rows without a reset, and 0x11e resets paging
	 * and sInGroup and then rebuilds from the first row.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
				case 0: // do somthing to onResume
					new LoadListTask().execute("");
					break;
				case 1:
					getSimContacts(false);
					break;
				case 0x11e: //do somthing to search
					sInGroup = null;
					startIndex = 0 ;
					endIndex = d4endIndex ;
					getSimContacts(true);
					break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(THIS_FILE, "On Create");
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(ContactsActivity.this);
		
		setContentView(R.layout.contactslist);
		
		listView1 = (ListView) findViewById(R.id.listView1);
		et_search = (EditText) findViewById(R.id.et_search);
		context = this;
		
		// Each edit sends message 0, so every keystroke reruns the whole contacts query with the
		// new filter.
		et_search.addTextChangedListener(new TextWatcher(){

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				handler.sendEmptyMessage(0);
			}
			
		});
		
		listView1.setOnScrollListener(new AbsListView.OnScrollListener(){

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				shouldLoadData = false;
				shouldRefresh = false;
				// True when the last visible row is among the final two. For example, with 30
				// rows, first visible 25 and 4 visible, 29 > 28 holds.
				if(firstVisibleItem + visibleItemCount > totalItemCount - 2){
					if(isLoadingData){
						shouldLoadData = true;
						lastSeenIndex = firstVisibleItem + 1;
					}else{
						shouldLoadData = false;
						try {
							// Any exception from removing the footer is ignored, so this branch
							// can run on every scroll event at the end of the list.
							listView1.removeFooterView(foot);
						} catch (Exception e) {
						}
					}
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});
	}
	
	/**
	 * Advances the paging window by one step and asks the handler (code 1) to append rows without
	 * resetting items.
	 */
	private void LoadMore(){
		isLoadingData = true;
		startIndex += increase; 
		endIndex += increase;
		handler.sendEmptyMessage(1);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the Timer stops its background thread together with the activity.
		timer.cancel();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// The progress dialog is created once and shown again on later resumes; setContacts
		// dismisses it when the list is ready.
		if(pd == null){
			pd = ProgressDialog.show(context, "載入資料中", "請稍候…");
		}else{
			pd.show();
		}
		// Reloads on every return to the foreground, so changes to innet.txt or to the contacts
		// made elsewhere appear.
		handler.sendEmptyMessage(0);
	}


	private List<Contacts> contacts = new ArrayList<Contacts>();
	
	/**
	 * When isReset is true, items is replaced by an empty list; when false, new rows are appended
	 * to the existing rows. Each row map holds the named fields plus every htPhone entry, keyed by
	 * the phone type as text, for example "2" mapped to the mobile number.
	 */
	private void setContacts(List<Contacts> clist, boolean isReset){
		if(isReset)
			items = new ArrayList<Map<String, Object>>();
		
		int ii = clist.size();
		for(int i=0; i<ii; i++){
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("Objname", clist.get(i).getObjname());
			item.put("Name", clist.get(i).getName());
			item.put("TelCom", clist.get(i).getTelCom());
			item.put("Mobile", clist.get(i).getMobile());
			item.put("TelHome", clist.get(i).getTelHome());
			item.put("TelOther", clist.get(i).getTelOther());
			item.put("CurrentLookupKey", clist.get(i).getCurrentLookupKey());
			item.put("CurrentId", clist.get(i).getCurrentId());
			// Copying htPhone passes every stored number to the detail screen, including phone
			// types that have no setter.
			Set<String> keys = clist.get(i).htPhone.keySet();
			Iterator<String> i1 = keys.iterator();
			while(i1.hasNext()){
				String key = i1.next();
				item.put(key, clist.get(i).htPhone.get(key));
			}
			items.add(item);
		}
		
		// A new adapter resets the list position, hence the setSelection at the end: the top for a
		// new list, the last seen row after appending.
		adapter = new mySimpleAdapter(
				context, items,
				R.layout.contact_list_item, 
				new String[] {"Name", "Mobile", "TelHome", "TelCom", "TelOther"}, 
				new int[] {R.id.contact_name, R.id.tv_number_m, R.id.tv_number_h, R.id.tv_number_w, R.id.tv_number_o}
				);
		
		// The listeners are attached again on each rebuild and read items when clicked, so they
		// always see the current list.
		listView1.setAdapter(adapter);
		listView1.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				int index = position;
				Intent detail_intent = new Intent(ContactsActivity.this, ContactDetail.class);
				Set<String> keys = items.get(index).keySet();
				Iterator<String> i1 = keys.iterator();
				while(i1.hasNext()){
					String key = i1.next();
					// Concatenation turns a null value into the text "null", which replace then
					// removes, so missing fields arrive as empty extras. The text "null" is also
					// removed wherever it appears inside a real value.
					detail_intent.putExtra("" + key, ("" + items.get(index).get(key)).replace("null", ""));
				}
				startActivity(detail_intent);
			}
		});
		
		listView1.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				
				// A missing number becomes "", which the check below catches.
				final String Name = ("" + items.get(position).get("Name")).replace("null", ""); 
				final String Mobile = ("" + items.get(position).get("Mobile")).replace("null", ""); 
				String number = Mobile;
				
				if(number.equals("")){
					AlertDialog de = new AlertDialog.Builder(context).create();
					de.setMessage(Name + "沒有行動號碼可加入!");
					de.setButton(AlertDialog.BUTTON_POSITIVE, getText(R.string.ok), new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog, int which) {
	        				return;
	        			}
	                });
					de.show();
				}else{
					// normalize local mobile numbers to the 886 international form
					if(number.startsWith("+8869")){
						number = number.substring(1);
					}
					if( ! number.startsWith("8869") ){
						if (number.startsWith("09"))
							number = "886" + number.substring(1);
					}
					
					final String __mob = number;
					
					// The file content is matched exactly against the normalized number. For
					// example, "0912345678" becomes "886912345678" before it is compared with the
					// entries of "886912345678,886987654321".
					String save_number = CacheWorker.readSDCache("innet.txt");
					if(Arrays.asList(save_number.split(",")).contains(number)){
						AlertDialog d1 = new AlertDialog.Builder(context).create();
						d1.setMessage("是否將行動號碼:" + number + "的標註移除?");
						d1.setButton(AlertDialog.BUTTON_POSITIVE, getText(R.string.ok), new DialogInterface.OnClickListener() {
		        			public void onClick(DialogInterface dialog, int which) {
		        				// Rebuilds the list without __mob, dropping every copy of it and
		        				// putting commas only between kept entries. For example, removing
		        				// B from "A,B,C" gives "A,C".
		        				String[] nbarray = save_number.split(",");
		        				String __save_number = "";
		        				int ii = nbarray.length;
		        				for(int i =0; i<ii; i++){
		        					if(! __mob.equals(nbarray[i])){
		        						if(__save_number.equals(""))
			        						__save_number += nbarray[i];
			        					else
			        						__save_number += "," + nbarray[i];
		        					}
		        				}
		        				CacheWorker.writeSDCache("innet.txt", __save_number.toString());
		        				AlertDialog d1 = new AlertDialog.Builder(context).create();
								d1.setMessage("已將" + Name + "從網內標註移除!");
								d1.setButton(AlertDialog.BUTTON_POSITIVE, getText(R.string.ok), new DialogInterface.OnClickListener() {
				        			public void onClick(DialogInterface dialog, int which) {
				        				// Reloading the list redraws the rows, so the 網內 icon
				        				// matches the new file content.
				        				handler.sendEmptyMessage(0);
				        			}
								});
								d1.show();
		        			}
		                });
						d1.setButton(AlertDialog.BUTTON_NEGATIVE, getText(R.string.cancel), new DialogInterface.OnClickListener() {
		        			public void onClick(DialogInterface dialog, int which) {
		        				return;
		        			}
		                });
						d1.show();
						return true;
					}
					
					AlertDialog dialog = new AlertDialog.Builder(context).create();
					dialog.setMessage("是否標註" + Name +"的行動號碼：" + number + "為網內?");
					dialog.setButton(AlertDialog.BUTTON_POSITIVE, getText(R.string.ok), new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog, int which) {
	        				String __save_number = save_number;
	        				// An empty file gets just the number, with no leading comma.
	        				if(save_number.equals(""))
	        					__save_number = __mob;
	        				else
	        					__save_number += "," + __mob;
	        				
	        				CacheWorker.writeSDCache("innet.txt", __save_number.toString());
	        				
	        				AlertDialog d1 = new AlertDialog.Builder(context).create();
							d1.setMessage("已將" + Name + "標註為網內聯絡人!");
							d1.setButton(AlertDialog.BUTTON_POSITIVE, getText(R.string.ok), new DialogInterface.OnClickListener() {
			        			public void onClick(DialogInterface dialog, int which) {
			        				handler.sendEmptyMessage(0);
			        			}
							});
							d1.show();
	        			}
	                });
					dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getText(R.string.cancel), new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog, int which) {
	        				return;
	        			}
	                });
					dialog.show();
				}
				// Consumed, so lifting the finger does not also open the detail screen.
				return true;
			}
		});
		
		listView1.setSelection( isReset ? 0 : lastSeenIndex );
		if(pd != null && pd.isShowing()){
			pd.dismiss();
		}
	}
	
	/**
	 * Returns true only when an active network exists and is both connected and available.
	 * Otherwise it shows a non-cancelable notice and returns false, and any exception also yields
	 * false.
	 */
	public boolean isConnect(){
		boolean flag = false;
        try{     
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connManager.getActiveNetworkInfo();
            if (info != null && info.isConnected()){
                if (info.isAvailable())
                    flag = true;
                else
                    flag = false;
            }else
                flag = false;
            
            if(! flag){
            	new AlertDialog.Builder(context)
				.setTitle("網路未連線!")
				.setCancelable(false)
				.setPositiveButton(R.string.sure,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {
							}
						}).show();
            }
            
        }catch (Exception ex){
            flag = false;
            Log.e("MainActivity", "isConnect? ex=" + ex.getMessage());
        }     
        return flag;
	}
	
	/**
	 * Queries every phone row (filtered by the search box), groups the rows into Contacts by
	 * display name, and hands the result to setContacts. If no "ingroup" preference is stored yet,
	 * SettingActivity.getINNet is called first.
	 */
	private void getSimContacts(boolean isReset) { 
		contacts = new ArrayList<Contacts>();
		
		String ingroup = prefs.getString("ingroup", null);
		if(ingroup == null){
			SettingActivity.getINNet(context);
		}
		
		try {
			// A missing file is treated as empty, so the split yields a single "" entry. isInnet
			// never matches it, because it returns false for an empty number before comparing.
			String str_innet = CacheWorker.readSDCache("innet.txt");
			if(str_innet == null)
				str_innet = "";
			sInnet = str_innet.split(",");
		} catch (Exception e) {
		}
		
		try { 
			String searchQuery = "";
			String[] selectionArgs = null;
			String[] projection = new String[]{ 
					Phone.DATA2,
					Phone.DATA1,
					Phone.DISPLAY_NAME,
					Phone.LOOKUP_KEY,
					Phone._ID,
		    }; 
            // The name clause matches the raw search text anywhere in the display name. The number
            // clause is added only when stripping separators leaves something, and it compares
            // against DATA1 with its spaces and dashes removed.
            if( ! et_search.getText().toString().equals("")){
            	String searchKey = et_search.getText().toString();
            	searchQuery = Phone.DISPLAY_NAME + " like ?";
            	selectionArgs = new String[]{ "%" + searchKey + "%" };
            	if(! PhoneNumberUtils.stripSeparators(searchKey).equals("")){
            		searchQuery += " or Replace(Replace(" + Phone.DATA1 + ",' ',''),'-','') like ?";
            		selectionArgs = new String[]{ "%" + searchKey + "%", "%" + PhoneNumberUtils.stripSeparators(searchKey) + "%" };
            	}
            }
            // Sorting by display name keeps the rows of one name adjacent, which the grouping
            // below depends on.
            Cursor cursorSim = getContentResolver().query(
            		Phone.CONTENT_URI,
                    projection,
                    searchQuery,
                    selectionArgs, 
                    Phone.DISPLAY_NAME + " ASC " 
            		);
            // Example: rows Amy (type 2), Amy (type 1), Bob (type 2). Amy collects both numbers,
            // Bob's row flushes Amy and starts a new contact, and the isLast check flushes Bob,
            // giving two contacts.
            Contacts c = null;
            int m_intype;
            String m_simPhonename, m_simphoneNo;
            Log.i("PhoneContact", "total: " + cursorSim.getCount()); 
            while (cursorSim.moveToNext()) { 
            	m_simPhonename = cursorSim.getString(cursorSim.getColumnIndex(Phone.DISPLAY_NAME));
                m_simphoneNo = PhoneNumberUtils.stripSeparators(cursorSim.getString(cursorSim.getColumnIndex(Phone.DATA1)));
                
                if(c == null ||  c.getName().equals("")){
                	int mLookupKeyIndex = cursorSim.getColumnIndex(Phone.LOOKUP_KEY);
                    int mIdIndex = cursorSim.getColumnIndex(Phone._ID);
                    
                	c = new Contacts();
                    c.setName(m_simPhonename);
	                c.setCurrentLookupKey(cursorSim.getString(mLookupKeyIndex));
	                c.setCurrentId(cursorSim.getLong(mIdIndex));
                }
                
                // rows are sorted by name; a new name starts a new contact
                if( ! m_simPhonename.equals(c.getName())){
                	contacts.add(c);
                	
                	int mLookupKeyIndex = cursorSim.getColumnIndex(Phone.LOOKUP_KEY);
                    int mIdIndex = cursorSim.getColumnIndex(Phone._ID);
                    
                	c = new Contacts();
                    c.setName(m_simPhonename);
	                c.setCurrentLookupKey(cursorSim.getString(mLookupKeyIndex));
	                c.setCurrentId(cursorSim.getLong(mIdIndex));
                }
                
                if(c.htPhone == null){
                	c.htPhone = new Hashtable<String, String>();
                }

                // DATA2 is the phone type from ContactsContract: 1 home, 2 mobile, 3 work, 7
                // other. A later row with the same type overwrites the earlier number in htPhone
                // and in the setter.
                m_intype = cursorSim.getInt(cursorSim.getColumnIndex(Phone.DATA2));
                c.htPhone.put("" + m_intype, m_simphoneNo);
                switch(m_intype){
                	case 1:
                		c.setTelHome(m_simphoneNo);
                		break;
                	case 2:
                		c.setMobile(m_simphoneNo);
                		break;
                	case 3:
                		c.setTelCom(m_simphoneNo);
                		break;
                	case 7:
                		c.setTelOther(m_simphoneNo);
                		break;
                }
                
                // Without this final flush the last contact would be lost. An empty cursor never
                // enters the loop and adds nothing.
                if(cursorSim.isLast()){
                	contacts.add(c);
                }
            } 
            cursorSim.close();
            
            setContacts(contacts, isReset);
            
        }catch(Exception e){ 
            e.printStackTrace();
        }
	}
	
	/**
	 * The background step only posts 0x11e to the handler, so the query and the list rebuild run
	 * on the main thread when that message is handled.
	 */
	private class LoadListTask extends AsyncTask<String, Void, Integer> {

    	@Override
		protected void onPreExecute() {
		}
		

		@Override
		protected Integer doInBackground(String... params) {
			handler.sendEmptyMessage(0x11e);
			return 0;
		}

		protected void onPostExecute(Integer result) {
			if(result == 0){
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Marks each row after SimpleAdapter binds the five text fields: an icon for numbers in
	 * innet.txt and a green name for numbers in the "ingroup" list.
	 */
	public class mySimpleAdapter extends SimpleAdapter {
        public mySimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }
        
        public View getView(int position, View convertView, ViewGroup parent) {
        	View localView = null;
        	// Reads the outer items list by position; it is the same list that setContacts passed
        	// to this adapter as its data.
        	String MobileNumber = ("" + items.get(position).get("Mobile")).replace("null", "");
            localView = super.getView(position, convertView, parent);
            ImageView iv_innet = (ImageView) localView.findViewById(R.id.contact_intercall_picture);
            TextView tv_name = (TextView) localView.findViewById(R.id.contact_name);
            if(isInnet(MobileNumber)){
            	iv_innet.setVisibility(View.VISIBLE);
            }else{
            	iv_innet.setVisibility(View.GONE);
            }
            if(isInGroup(MobileNumber)){
            	tv_name.setTextColor(Color.GREEN);
            }else{
            	tv_name.setTextColor(Color.BLACK);
            }
            return localView;
        }
	}

	/**
	 * Normalizes the number the same way the long-press does, then looks for an exact match in the
	 * comma-split "ingroup" preference. It returns false for null, the text "null", or an empty
	 * number.
	 */
	private boolean isInGroup(String number) {
		if(sInGroup == null){
			sInGroup = prefs.getString("ingroup", "").split(",");
		}
		
		if(number == null || number.equals("null") || number.equals(""))
			return false;
		
		if(number.startsWith("+8869")){
			number = number.substring(1);
		}
		if( ! number.startsWith("8869") ){
			if (number.startsWith("09"))
				number = "886" + number.substring(1);
		}
		
		for(String __n :sInGroup){
			if(number.equals(__n)){
				return true;
		    }
		}
		return false;
	}


	/**
	 * Same normalization and exact matching as isInGroup, against the numbers loaded from
	 * innet.txt by getSimContacts.
	 */
	private boolean isInnet(String number) {
		if(number == null || number.equals("null") || number.equals(""))
			return false;
		
		if(number.startsWith("+8869")){
			number = number.substring(1);
		}
		if( ! number.startsWith("8869") ){
			if (number.startsWith("09"))
				number = "886" + number.substring(1);
		}
		
		for(String __n :sInnet){
			if(number.equals(__n)){
				return true;
		    }
		}
		return false;
	}
}
