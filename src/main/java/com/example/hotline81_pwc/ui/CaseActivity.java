/*
 * Shows a list of property cases in one of four categories. The list comes from a server API or,
 * when offline, from a cached JSON copy. Each button sets the title and posts a message code 1 to
 * 4 to the handler, which calls getCase with API sequence number 21 to 24. getCase sends the
 * stored cadd and userid preferences through Connect; on success the JSON array is wrapped, parsed
 * into a CaseList, shown by setCase and written to the cache that loadCache reads. The progress
 * dialog pd is shared state: a click shows it, and setCase or any error path dismisses it.
 */
package com.example.hotline81_pwc.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.example.hotline81_pwc.model.ASK;
import com.example.hotline81_pwc.model.logic.Connect;
import com.example.hotline81_pwc.model.logic.IConnect;
import com.example.hotline81_pwc.model.persistence.pojo.Case;
import com.example.hotline81_pwc.model.persistence.pojo.CaseList;
import com.example.hotline81_pwc.model.persistence.pojo.User;
import com.example.hotline81_pwc.model.util.CacheWorker;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.galnotia.R;

public class CaseActivity extends Activity {
	private static String THIS_FILE = "CaseActivity";
	private Context context;
	private TextView tv_title;
	private ListView listView2;
	private Button bt_c1,bt_c2,bt_c3,bt_c4;
	/**
	 * Null until the first button click creates it, then reused for later clicks.
	 */
	private ProgressDialog pd;
	private TimerTask task;
	
	/**
	 * The dialog is shown before the message is posted, so it stays up until setCase or an error
	 * callback closes it.
	 */
	private View.OnClickListener onclicklistener = new View.OnClickListener() {	//規劃按鈕作用要列表哪一類案件...
		@Override
		public void onClick(View v) {
			if(pd == null){
				pd = ProgressDialog.show(context, "載入中", "請稍候…");
			}else{
				pd.show();
			}
			if (v==bt_c1) {
				tv_title.setText("委託物件");
				handler.sendEmptyMessage(1);
			}else if (v==bt_c2) {
				tv_title.setText("在追物件");
				handler.sendEmptyMessage(2);
			}else if (v==bt_c3) {
				tv_title.setText("成交物件");
				handler.sendEmptyMessage(3);
			}else if (v==bt_c4) {
				tv_title.setText("逾期物件");
				handler.sendEmptyMessage(4);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(THIS_FILE, "On Create");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.caselist);
		listView2 = (ListView) findViewById(R.id.listView2);
		tv_title = (TextView)findViewById(R.id.tv_title);
		bt_c1 = (Button)findViewById(R.id.bt_c1);
		bt_c2 = (Button)findViewById(R.id.bt_c2);
		bt_c3 = (Button)findViewById(R.id.bt_c3);
		bt_c4 = (Button)findViewById(R.id.bt_c4);
		bt_c1.setOnClickListener(onclicklistener);
		bt_c2.setOnClickListener(onclicklistener);
		bt_c3.setOnClickListener(onclicklistener);
		bt_c4.setOnClickListener(onclicklistener);
		// isConnect reads context to get the connectivity service, so this assignment must come
		// before that call.
		context =  this;
		
		// Online, category 1 is requested first; offline, isConnect has already shown a no-network
		// alert and the cached list is shown instead.
		if (isConnect()) {
			handler.sendEmptyMessage(1);
		}else {
			loadCache();
		}
	}
	
	private void loadCache() {			//讀取緩存的資料...
		// Uses the CaseList class name as cache key, the same key getCase writes under for every
		// category, so this shows whichever category loaded last.
		String cacheContent = CacheWorker.readCache(CaseList.class.getName(), context);
		Gson gson = new Gson();
		CaseList clist = gson.fromJson(cacheContent, CaseList.class);
		// When parsing yields null the list view is left without an adapter.
		if (clist != null) {
			setCase(clist.getData());
		}
		
	}

	private final Timer timer = new Timer();			

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the timer's background thread together with the activity.
		timer.cancel();
	}

	/**
	 * Runs on the main thread that created it, so getCase and its dialogs start from UI code; for
	 * example message 3 calls getCase(23).
	 */
	private Handler handler = new Handler() {			//依訊息代碼載入對應類別的案件
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:						//委託案件
				getCase(21);
				break;
			case 2:						//在追物件
				getCase(22);
				break;		
			case 3:						//成交物件
				getCase(23);
				break;
			case 4:						//逾期物件
				getCase(24);
				break;
			default:
				break;
			}
		}
	};

	
	/**
	 * Builds one map per case with ten fields, but the adapter binds only CaseName, into fr2tv1 of
	 * each row.
	 */
	private void setCase(List<Case> clist) {
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		int ii = clist.size();
		for (int i = 0; i < ii; i++) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("CaseName", clist.get(i).getCaseName());
			item.put("Comunnity", clist.get(i).getComunnity());
			item.put("Price", clist.get(i).getPrice());
			item.put("PingTotal", clist.get(i).getPingTotal());
			item.put("PingLand", clist.get(i).getPingLand());
			item.put("PingMBuilding", clist.get(i).getPingMBuilding());
			item.put("PingABuilding", clist.get(i).getPingABuilding());
			item.put("PingPublic", clist.get(i).getPingPublic());
			item.put("Park", clist.get(i).getPark());
			item.put("Layout", clist.get(i).getLayout());
			items.add(item);
		}

		SimpleAdapter adapter = new SimpleAdapter(context, items,
				R.layout.fr2list_item, new String[] { "CaseName"},
				new int[] { R.id.fr2tv1});
		listView2.setAdapter(adapter);
		// index is the row position, which equals the position in clist because items were added
		// in the same order.
		listView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int index, long id) {
				Intent detail_intent = new Intent(CaseActivity.this,
						CaseDetail.class);
				detail_intent.putExtra("CaseName", clist.get(index).getCaseName());
				detail_intent.putExtra("Comunnity", clist.get(index).getComunnity());
				detail_intent.putExtra("Price", clist.get(index).getPrice());
				detail_intent.putExtra("PingTotal", clist.get(index).getPingTotal());
				detail_intent.putExtra("PingLand", clist.get(index).getPingLand());
				detail_intent.putExtra("PingMBuilding", clist.get(index).getPingMBuilding());
				detail_intent.putExtra("PingABuilding", clist.get(index).getPingABuilding());
				detail_intent.putExtra("PingPublic", clist.get(index).getPingPublic());
				detail_intent.putExtra("Park", clist.get(index).getPark());
				detail_intent.putExtra("Layout", clist.get(index).getLayout());
				startActivity(detail_intent);
			}

		});
		// Drawable values go into ImageViews here; returning false leaves every other value to
		// SimpleAdapter's default text binding.
		adapter.setViewBinder(new SimpleAdapter.ViewBinder() {

			@Override
			public boolean setViewValue(View view, Object data,
					String textRepresentation) {
				if ((view instanceof ImageView) & (data instanceof Drawable)) {
					ImageView iv = (ImageView) view;
					iv.setImageDrawable((Drawable) data);
					return true;
				} else
					return false;
			}
		});

		dismissProgress();
	}

	/**
	 * Does nothing when pd was never created or is already hidden, as on the first load started
	 * from onCreate.
	 */
	private void dismissProgress() {
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
	}

	private void getCase(int api) {
		RequestParams apiParams = new RequestParams();
		SharedPreferences settings = getSharedPreferences(User.SHAREPREFERENCE_NAME, 0);
		// Empty strings are sent when the preferences hold no cadd or userid.
		apiParams.put("cadd", settings.getString(User.CADD, "").toString());				//supply the parameters to the api
		apiParams.put("userid", settings.getString(User.UID, "").toString());
		
		Connect connect = new Connect(new IConnect() {
			@Override
			public void onSuccess(String content) {
				Gson gson = new Gson();
				String msg = "";
				// Wraps the bare array so it matches CaseList's data field; for example content
				// [{...}] becomes {"data":[{...}]}.
				String s = "{\"data\":" + content + "}";
				try {
					CaseList clist = gson.fromJson(s, CaseList.class);
					if (clist != null) {
						setCase(clist.getData());
						// The cache is written only after setCase returns, so a response that
						// throws while being shown is not cached.
						CacheWorker.writeCache(CaseList.class.getName(), s, context);
					} else {
						dismissProgress();
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle("contacts_list=" + clist)
								.setCancelable(false)
								.setPositiveButton(R.string.sure,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog, int id) {
											}
										}).show();
					}
				} catch (Exception ex) {
					// Any exception from parsing or from setCase ends up in this dialog, in place of
					// the progress dialog.
					dismissProgress();
					AlertDialog.Builder builder = new AlertDialog.Builder(
							context);
					builder.setTitle(
							msg + "載入發生問題：ex==" + ex.toString())
							.setCancelable(false)
							.setPositiveButton(R.string.sure,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int id) {
										}
									}).show();
				}
			}

			@Override
			public void onFailure() {
				dismissProgress();
				new AlertDialog.Builder(context)
						.setTitle("伺服器連結失敗!")
						.setCancelable(false)
						.setPositiveButton(R.string.sure,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
									}
								}).show();
			}

		});

		// Turns the sequence number, 21 to 24, into the URL of the request.
		String urlString = ASK.callAPIWithSequence(api); 				//determine which API function to run up
		Log.d("url", "urlString = " + urlString);
		Log.d("url", "apiParams = " + apiParams.toString());
		connect.link(urlString, apiParams);
	}

	/**
	 * Returns true only when an active network is both connected and available; otherwise shows an
	 * alert and returns false. An exception in these steps also yields false and is only logged.
	 */
	public boolean isConnect() {			//測試網路
		boolean bConnect = false;
         
		try {
			ConnectivityManager connectivity = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			if (info != null) {
				if (info.isConnected() && info.isAvailable()) {
					bConnect = true;
				} else {
					bConnect = false;
				}
			} else {
				bConnect = false;
			}

			if (!bConnect) {
				new AlertDialog.Builder(context).setTitle("網路未連線!")
						.setCancelable(false)
						.setPositiveButton(R.string.sure,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
									}
								}).show();
			}
		} catch (Exception ex) {
			bConnect = false;
			Log.e("MainActivity", "isConnect? ex=" + ex.getMessage());
		}

		return bConnect;
	}
}
