/*
 * Shows a list of conference rooms fetched from a server and opens other screens from it. Each
 * onResume calls get, which builds fixed request parameters and hands them to requestAPI.
 * requestAPI shows a shared progress dialog, and its Connect success callback parses the reply
 * into the rooml field, then sends message 0 to the handler so that setData rebuilds the list
 * adapter from rooml. Error replies, unparsable replies and failures show an alert instead and
 * leave the list as it was. The add button opens MeetmeAddActivity, and tapping a row opens
 * MeetmeUserActivity with that row's id.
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

import com.example.hotline81_pwc.model.ASK;
import com.example.hotline81_pwc.model.logic.Connect;
import com.example.hotline81_pwc.model.logic.IConnect;
import com.example.hotline81_pwc.model.persistence.pojo.Room;
import com.example.hotline81_pwc.model.persistence.pojo.RoomList;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.galnotia.R;

public class MeetmeActivity extends Activity {
    private ListView lv1;
    private Button bt_room_add;

    /**
     * Created on the first request and reused after that; every dismiss below first checks for
     * null and isShowing, so a dialog that is already gone is not dismissed again.
     */
    private ProgressDialog pd;
    private Connect connect;
    /**
     * Holds the latest parsed reply; it is written only in the success callback and read by
     * setData.
     */
    private RoomList rooml;
    private Context context;
    /**
     * Rows behind the adapter, replaced on each setData; the item click listener reads the tapped
     * row's _id from it by position.
     */
    private List<Map<String, Object>> list;
    private SimpleAdapter adapter;

    private final Gson gson = new Gson();

    /**
     * Message 0 is the only case handled; the success callback sends it to ask for the list to be
     * rebuilt.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    setData();
                    break;
            }
        };
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meetme_main);
        context = this;
        lv1 = (ListView) findViewById(R.id.lv1);
        bt_room_add = (Button) findViewById(R.id.bt_room_add);
        bt_room_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent conf_add = new Intent(context, MeetmeAddActivity.class);
                context.startActivity(conf_add);
            }
        });
    }

    @Override
    protected void onResume() {
        // Loading in onResume refreshes the list on first show and again whenever the screen comes
        // back to the front, such as after the add screen closes.
        super.onResume();
        get();
    }

    private void get() {
        RequestParams apiParams = new RequestParams();
        // Fixed query values for the list request, sent as given.
        apiParams.put("s", "2");
        apiParams.put("t", "3");
        apiParams.put("view", "Current");
        requestAPI(apiParams);
    }

    private void requestAPI(RequestParams apiParams) {
        // The same dialog object is shown again on later requests instead of creating a new one.
        if (pd == null) {
            pd = ProgressDialog.show(context, "載入資料中", "請稍候…");
        } else {
            pd.show();
        }
        connect = new Connect(new IConnect() {
            @Override
            public void onSuccess(String content) {
                // A reply containing "error" in any letter case goes to the else branch and
                // becomes the alert title. Otherwise it is wrapped so a JSON array reply such as
                // [{...},{...}] becomes {"data":[{...},{...}]}, which Gson can map onto RoomList's
                // data field.
                if (!content.toLowerCase().contains("error")) {
                    String s = "{\"data\":" + content + "}";
                    try {
                        // A reply that does not parse throws here, so rooml keeps its old value,
                        // the handler is not messaged and the catch shows the connection-failed
                        // alert.
                        rooml = gson.fromJson(s, RoomList.class);
                        handler.sendEmptyMessage(0);
                        if (pd != null && pd.isShowing())
                            pd.dismiss();
                    } catch (Exception e) {
                        new AlertDialog.Builder(context)
                                .setTitle("伺服器連結失敗!")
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
                        if (pd != null && pd.isShowing())
                            pd.dismiss();
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(content)
                            .setCancelable(false)
                            .setPositiveButton(R.string.sure,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog, int id) {
                                            if (pd != null
                                                    && pd.isShowing())
                                                pd.dismiss();
                                        }
                                    }).show();
                    if (pd != null && pd.isShowing())
                        pd.dismiss();
                }
            }

            @Override
            public void onFailure() {
                new AlertDialog.Builder(context).setTitle("網路狀況不佳!")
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
        });
        // The URL comes from ASK with the argument 90; the URL and the parameters are both written
        // to the debug log.
        String urlString = ASK.callAPIWithSequence(90);
        Log.d("url", "urlString = " + urlString);
        Log.d("url", "apiParams = " + apiParams.toString());
        connect.link(urlString, apiParams);
    }

    /**
     * Builds one map per room whose keys match the from array of the adapter below. A null rooml
     * or null data gives an empty list, which still replaces the adapter and clears the rows.
     */
    private void setData() {
        list = new ArrayList<Map<String, Object>>();
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(2);
        if (rooml != null) {
            if (rooml.getData() != null) {
                int ii = rooml.getData().size();
                for (int i = 0; i < ii; i++) {
                    Room r = rooml.getData().get(i);
                    Map<String, Object> item = new HashMap<String, Object>();
                    item.put("_id", r.getId());
                    item.put("_name", r.getName());
                    // Each space in the start and end values becomes a line break, so a value "A
                    // B" is shown as "A" over "B" in the row.
                    item.put("_stime", r.getStime().replace(" ", "\n"));
                    item.put("_etime", r.getEtime().replace(" ", "\n"));
                    item.put("_person", r.getPerson());
                    list.add(item);
                }
            }
        }

        // Key order and view id order line up one to one: _id fills tv_room_id, _name fills
        // tv_room_name, and so on.
        adapter = new SimpleAdapter(context, list, R.layout.roomlist_item,
                new String[] { "_id", "_name", "_stime", "_etime", "_person" },
                new int[] { R.id.tv_room_id, R.id.tv_room_name,
                        R.id.tv_room_stime, R.id.tv_room_etime,
                        R.id.tv_room_person });

        lv1.setAdapter(adapter);

        lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v,
                                    int position, long id) {
                Intent conf_user = new Intent(context,
                        MeetmeUserActivity.class);
                // The room id is passed as text under confno, using toString on the stored id.
                conf_user.putExtra("confno", list.get(position).get("_id")
                        .toString());
                context.startActivity(conf_user);
            }
        });
        // The dialog is dismissed here as well as in the success callback; whichever runs second
        // finds it no longer showing.
        if (pd != null && pd.isShowing())
            pd.dismiss();
    }
}
