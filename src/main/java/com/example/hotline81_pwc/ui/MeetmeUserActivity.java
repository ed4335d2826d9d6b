/*
 * Shows the participants of one conference, whose number arrives as the "confno" intent extra.
 * Each time the activity resumes, get() builds the list parameters and requestAPI sends them
 * through Connect. A successful reply is wrapped, parsed by Gson into culist, and a message 0 to
 * the handler runs setData, which fills lv1 through a SimpleAdapter. The end button posts an "end"
 * action for the same confno and shows the reply as a dialog title. The refresh button restarts
 * this activity with the same confno. A single ProgressDialog in pd is created once, shown again
 * by later loads, and dismissed on every outcome.
 */
package com.example.hotline81_pwc.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.example.hotline81_pwc.model.ASK;
import com.example.hotline81_pwc.model.logic.Connect;
import com.example.hotline81_pwc.model.logic.IConnect;
import com.example.hotline81_pwc.model.persistence.pojo.ConfUser;
import com.example.hotline81_pwc.model.persistence.pojo.ConfUserList;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.galnotia.R;

public class MeetmeUserActivity extends Activity {
	private Context context;
	private Connect connect;
	private ConfUserList culist;
	private Button bt_room_invite, bt_room_end, bt_room_refresh;
	/**
	 * One Gson instance is reused for every parse of a list reply.
	 */
	private final Gson gson = new Gson();

	private ListView lv1;
	private SimpleAdapter adapter;
	private List<Map<String, Object>> list;
	private ProgressDialog pd;
	/**
	 * onCreate overwrites this with the intent extra, so the empty default holds only until then;
	 * every request and the refresh intent pass it on.
	 */
	private String confno = "";

	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent conf_meetme_user;
			
			switch (v.getId()) {
				case R.id.bt_room_invite:
					finish();
					break;
				case R.id.bt_room_end:
					end();
					break;
				// Refresh launches a fresh instance with the same confno and finishes this one, so
				// the new instance's onResume issues the list request again.
				case R.id.bt_room_refresh:
					conf_meetme_user = new Intent(context,
							MeetmeUserActivity.class);
				    conf_meetme_user.putExtra("confno", confno);
					context.startActivity(conf_meetme_user);
					finish();
					break;
			}
		}
	};

	/**
	 * Created during field initialization on the thread that constructs the activity, so message 0
	 * runs setData on that thread's looper rather than inside Connect's callback.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);

			switch (msg.what) {
			case 0:
				setData();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.meetme_user);
		context = this;

		lv1 = (ListView) findViewById(R.id.lv1);

		bt_room_invite = (Button) findViewById(R.id.bt_room_invite);
		bt_room_end = (Button) findViewById(R.id.bt_room_end);
		bt_room_refresh = (Button) findViewById(R.id.bt_room_refresh);

		bt_room_invite.setOnClickListener(clickListener);
		bt_room_end.setOnClickListener(clickListener);
		bt_room_refresh.setOnClickListener(clickListener);

		// Read before onResume runs, so get() always sends the conference number taken from the
		// intent.
		confno = getIntent().getStringExtra("confno");
	}

	@Override
	protected void onResume() {
		super.onResume();

		get();
	}

	private void end() 
	{
		// Unlike requestAPI, end() does not show pd; its dialog buttons only dismiss pd if an
		// earlier load left it showing.
		RequestParams p = new RequestParams();
		p.put("s", "1");
		p.put("t", "0");
		p.put("confno",confno);
		p.put("action", "end");
		
		connect = new Connect(new IConnect() {
			public void onSuccess(final String str) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						context);

				alertDialogBuilder
						.setTitle(""+str)
						.setCancelable(false)
						.setPositiveButton(R.string.sure,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										if (pd != null && pd.isShowing())
											pd.dismiss();
									}
								}).show();
			}

			public void onFailure() {
				new AlertDialog.Builder(context).setTitle("網路狀況不佳!")
						.setCancelable(false)
						.setPositiveButton(R.string.sure,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										if (pd != null && pd.isShowing())
											pd.dismiss();
									}
								}).show();
			}
		});

		// Same endpoint as the list request; the two calls differ only in their parameters.
		String urlString = ASK.callAPIWithSequence(91);
		Log.d("url", urlString + "?" + p.toString());
		connect.link(urlString, p);	
		
	}
	
	/**
	 * Always asks for page 1, ordered by user_id ascending, for this conference.
	 */
	private void get() {
		RequestParams p = new RequestParams();
		p.put("current_page", "1");
		p.put("order", "user_id");
		p.put("sens", "ASC");
		p.put("confno",confno);

		requestAPI(p);
	}

	private void requestAPI(RequestParams p) {
		// Reuses the one dialog so repeated loads do not stack new progress windows.
		if (pd == null)
			pd = ProgressDialog.show(context, "載入資料中", "請稍候…");
		else
			pd.show();

		connect = new Connect(new IConnect() {
			public void onSuccess(final String str) {

				// Any reply containing "error" in any letter case is shown as a dialog title
				// instead of being parsed.
				if (!str.toLowerCase().contains("error")) {

					// A reply such as [{...},{...}] becomes {"data":[{...},{...}]}, giving Gson an
					// object whose "data" array fills the list that culist.getData() returns.
					String json = "{" + "\"data\":" + str + "}";
					try {
						culist = gson.fromJson(json, ConfUserList.class);
						handler.sendEmptyMessage(0);
						if (pd != null && pd.isShowing())
							pd.dismiss();

					} catch (Exception e) {																	
						new AlertDialog.Builder(context).setTitle("伺服器連結失敗!")
								.setCancelable(false)
								.setPositiveButton(R.string.sure,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												if (pd != null
														&& pd.isShowing())
													pd.dismiss();
											}
										}).show();

						// Dismissed at once, so the progress spinner is gone while the error
						// dialog waits for its button.
						if (pd != null && pd.isShowing())
							pd.dismiss();
					}

				} else {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
							context);

					alertDialogBuilder
							.setTitle(str)
							.setCancelable(false)
							.setPositiveButton(R.string.sure,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											if (pd != null && pd.isShowing())
												pd.dismiss();
										}
									}).show();

					if (pd != null && pd.isShowing())
						pd.dismiss();
				}
			}

			public void onFailure() {
				new AlertDialog.Builder(context).setTitle("網路狀況不佳!")
						.setCancelable(false)
						.setPositiveButton(R.string.sure,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										if (pd != null && pd.isShowing())
											pd.dismiss();
									}
								}).show();

				if (pd != null && pd.isShowing())
					pd.dismiss();
			}
		});

		String urlString = ASK.callAPIWithSequence(91);
		Log.d("url", urlString + "?" + p.toString());
		connect.link(urlString, p);
	}

	/**
	 * Carries the id text from the tv_confuser_id binding to the mute and kick bindings of the
	 * same row; this works because tv_confuser_id comes first in the to array.
	 */
	private String tmp_id = "";

	private void setData() {

		// A new list and adapter are built on every load, replacing the previous ones rather than
		// updating them.
		list = new ArrayList<Map<String, Object>>();

		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(2);

		// If parsing gave no culist or no data, the loop is skipped and the list shows no rows.
		if (culist != null && culist.getData() != null) {

			int ii = culist.getData().size();

			for (int i = 0; i < ii; i++) {

				ConfUser u = culist.getData().get(i);

				Map<String, Object> item = new HashMap<String, Object>();

				// Map keys must match the from array below; the two button keys have no entry
				// here.
				item.put("_id", u.getId());
				item.put("_cid", u.getCid());
				item.put("_duration", u.getDuration());
				item.put("_mode", u.getMode());

				list.add(item);
			}
		}

		// The from and to arrays pair by position, e.g. "_cid" fills tv_confuser_cid and "kick"
		// binds bt_kick.
		adapter = new SimpleAdapter(context, list,
				R.layout.confuserlist_item, new String[] { 
				"_id", "_cid", "_duration", "_mode", "mute", "kick" }, new int[] {
				R.id.tv_confuser_id, R.id.tv_confuser_cid,
				R.id.tv_confuser_duration, R.id.tv_confuser_mode,
				R.id.bt_mute, R.id.bt_kick });

		// The binder runs before SimpleAdapter's default binding for each view, so the id is taken
		// from the row's value. Returning false for the id TextView lets the default binding still
		// set its text. Returning true for the two buttons keeps their layout labels, because
		// "mute" and "kick" are never put in the row maps, so default binding would write an empty
		// string onto them. Each button keeps the id of its own row.
		adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			public boolean setViewValue(View view, Object data,
					String textRepresentation) {
				if (view.getId() == R.id.tv_confuser_id) {
					tmp_id = textRepresentation;
					return false;
				}

				if (view.getId() == R.id.bt_mute) {
					Button b = (Button) view;
					final String id = tmp_id;
					b.setOnClickListener(new Button.OnClickListener() {
						public void onClick(View v) {
							Toast.makeText(context,
									"Mute 還沒好 : cid=" + id,
									Toast.LENGTH_SHORT).show();
						}
					});
					return true;
				}
				
				if (view.getId() == R.id.bt_kick) {
					Button b = (Button) view;
					final String id = tmp_id;
					b.setOnClickListener(new Button.OnClickListener() {
						public void onClick(View v) {
							Toast.makeText(context,
									"kick 還沒好 : cid=" + id,
									Toast.LENGTH_SHORT).show();
						}
					});
					return true;
				}
				
				// The cid, duration and mode views fall through to SimpleAdapter's default text
				// binding.
				return false;
			}
		});

		lv1.setAdapter(adapter);

		// The item listener is empty, so tapping a row does nothing; only the row's buttons react.
		lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});

		// Also covers the success path, where requestAPI may already have dismissed pd, hence the
		// isShowing check.
		if (pd != null && pd.isShowing())
			pd.dismiss();
	}
}
