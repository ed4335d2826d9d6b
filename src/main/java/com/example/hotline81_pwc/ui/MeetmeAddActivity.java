/*
 * Form for creating a conference room that sends the entered values to a server. onCreate fills
 * the start date and time fields with the current moment, and one click listener dispatches by
 * view id to submit, cancel, or one of three picker dialogs that write zero-padded text back into
 * the fields. On submit, get reads every field, checks that start time, start date and duration
 * split into enough parts, and only then passes the parameters to requestAPI92. requestAPI92 sends
 * them through Connect and reports the outcome in an alert; confirming the success alert closes
 * the screen.
 */
package com.example.hotline81_pwc.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.example.hotline81_pwc.model.ASK;
import com.example.hotline81_pwc.model.logic.Connect;
import com.example.hotline81_pwc.model.logic.IConnect;
import com.example.hotline81_pwc.model.persistence.pojo.RoomList;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

import java.security.SecureRandom;
import java.util.Calendar;

import org.galnotia.R;

public class MeetmeAddActivity extends Activity {
    static final int TIME_DIALOG_ID = 9999;
    private Context context;

    private EditText et_confDesc;
    private EditText et_roomNo;
    private EditText et_silPass;
    private EditText et_stime;
    private EditText et_sdate;
    private EditText et_duration;
    private EditText et_maxUser;
    private Button bt_submit;
    private Button bt_cancel;


    private Connect connect;
    private ProgressDialog pd;
    private RoomList rooml;

    private final Gson gson = new Gson();

    private TimePicker timePicker;
    /**
     * Initial values for the duration picker; they stay zero, because a picked duration is written
     * only to et_duration, so that picker always opens at 00:00.
     */
    int hour = 0;
    int minute = 0;
    /**
     * Start values taken once in onCreate; the start pickers always open at these, not at whatever
     * the text fields hold after a later pick.
     */
    int shour = 0;
    int sminute = 0;
    int syear = 0;
    int smonth = 0;
    int sday = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meetme_add);
        context = this;

        et_confDesc = (EditText) findViewById(R.id.et_confDesc);
        et_roomNo = (EditText) findViewById(R.id.et_roomNo);
        et_silPass = (EditText) findViewById(R.id.et_silPass);
        et_stime = (EditText) findViewById(R.id.et_stime);
        et_sdate = (EditText) findViewById(R.id.et_sdate);
        et_duration = (EditText) findViewById(R.id.et_duration);
        et_maxUser = (EditText) findViewById(R.id.et_maxUser);
        bt_submit = (Button) findViewById(R.id.bt_submit);
        bt_cancel = (Button) findViewById(R.id.bt_cancel);

        bt_submit.setOnClickListener(clickListener);
        bt_cancel.setOnClickListener(clickListener);
        et_stime.setOnClickListener(clickListener);
        et_sdate.setOnClickListener(clickListener);
        et_duration.setOnClickListener(clickListener);

        Calendar c = Calendar.getInstance();
        shour = c.get(Calendar.HOUR_OF_DAY);
        sminute = c.get(Calendar.MINUTE);
        syear = c.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based, so one is added for display; the date picker call subtracts
        // it again.
        smonth = c.get(Calendar.MONTH) + 1;
        sday = c.get(Calendar.DAY_OF_MONTH);

        hour = 0;
        minute = 0;
        // Shows the date as year/MM/dd, for example month 3 and day 7 give .../03/07, which is the
        // three-part form get later splits at "/".
        et_sdate.setText(new StringBuilder().append(syear).append("/")
                .append(pad(smonth)).append("/").append(pad(sday)));
        et_stime.setText(new StringBuilder().append(pad(shour)).append(":")
                .append(pad(sminute)));
    }

    /**
     * Shared by both buttons and the three picker fields; the view id decides the action, and any
     * other id does nothing.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            int id = arg0.getId();
            switch (id) {
                case R.id.bt_submit:
                    get();
                    break;
                case R.id.bt_cancel:
                    finish();
                    break;
                case R.id.et_stime:
                    TimePickerDialog tpd_stime = new TimePickerDialog(context,
                            new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                    et_stime.setText(new StringBuilder().append(pad(hourOfDay)).append(":").append(pad(minute)));
                                }
                            }, shour, sminute, true);
                    tpd_stime.show();
                    break;
                case R.id.et_sdate:
                    // smonth is 1-based, the picker expects a 0-based month
                    DatePickerDialog dpd = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            et_sdate.setText(new StringBuilder().append(year)
                                    .append("/").append(pad(monthOfYear + 1))
                                    .append("/").append(pad(dayOfMonth)));
                        }
                    }, syear, smonth - 1, sday);
                    dpd.show();
                    break;
                case R.id.et_duration:
                    TimePickerDialog tpd_duration = new TimePickerDialog(context,
                            new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                    et_duration.setText(new StringBuilder().append(pad(hourOfDay)).append(":").append(pad(minute)));
                                }
                            }, hour, minute, true);
                    tpd_duration.show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Adds a leading zero below ten: 7 gives "07", while 12 stays "12".
     */
    private static String pad(int c) {
        return c >= 10 ? String.valueOf(c) : "0" + String.valueOf(c);
    }

    /**
     * Builds the add request from the form. The room password is 10000 plus nextInt(90000), which
     * is 0 to 89999, so it ranges from 10000 to 99999. The checks run in order start time, start
     * date, duration; the first that fails shows an alert and nothing is sent.
     */
    private void get() {
        RequestParams apiParams = new RequestParams();
        apiParams.put("add", "add");
        apiParams.put("current_page", "0");
        apiParams.put("confDesc", et_confDesc.getText().toString());
        apiParams.put("confOwner", "Admin");
        apiParams.put("roomNo", et_roomNo.getText().toString());
        apiParams.put("silPass", et_silPass.getText().toString());
        apiParams.put("nopass", "");
        // Each room gets its own five-digit moderator password.
        apiParams.put("roomPass", String.valueOf(10000 + new SecureRandom().nextInt(90000)));

        // A value counts as well formed once it splits into two parts at a colon. With the
        // picker's HH:mm text, the split below gives hour and minute.
        if (et_stime.getText().toString().split(":").length < 2) {
            // The OK handler is empty, so the alert just closes and the form stays open for
            // correction.
            new AlertDialog.Builder(context).setTitle("會議開始時間格式不正確")
                    .setCancelable(false)
                    .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                        }
                    }).show();
        } else {
            // Picker text such as "09:30" splits into "09" and "30".
            String stime[] = et_stime.getText().toString().split(":");

            // Needs three parts at "/", as the picker's year/MM/dd text gives.
            if (et_sdate.getText().toString().split("/").length < 3) {
                new AlertDialog.Builder(context).setTitle("會議開始日期格式不正確").setCancelable(false)
                        .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                            }
                        }).show();
            } else {
                String sdate[] = et_sdate.getText().toString().split("/");

                // Year, month and day are sent as the text parts, with the month still 1-based and
                // padded.
                apiParams.put("year", "" + sdate[0]);
                apiParams.put("month", "" + sdate[1]);
                apiParams.put("day", "" + sdate[2]);
                apiParams.put("Hour", stime[0]);
                apiParams.put("Min", stime[1]);
                if (et_duration.getText().toString().split(":").length < 2) {
                    new AlertDialog.Builder(context).setTitle("會議長度時間格式不正確").setCancelable(false)
                            .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                }
                            }).show();
                } else {
                    // A duration of "01:30" sends ConfHour "01" and ConfMin "30".
                    String duration[] = et_duration.getText().toString().split(":");
                    apiParams.put("ConfHour", duration[0]);
                    apiParams.put("ConfMin", duration[1]);
                    apiParams.put("recur", "");
                    apiParams.put("maxUser", et_maxUser.getText().toString());
                    apiParams.put("bookId", "");
                    apiParams.put("dateReq", "");
                    // Reached only when all three format checks pass.
                    requestAPI92(apiParams);
                }
            }
        }
    }

    private void requestAPI92(RequestParams apiParams) {
        // The progress dialog is created once and shown again on later submits.
        if (pd == null) {
            pd = ProgressDialog.show(context, "載入資料中", "請稍候…");
        } else {
            pd.show();
        }
        connect = new Connect(new IConnect() {
            @Override
            public void onSuccess(String content) {
                // Only a reply that is exactly "OK" counts as success; the progress dialog stays
                // up under the alert until the user confirms, which dismisses it and finishes the
                // activity.
                if (content.equals("OK")) {
                    new AlertDialog.Builder(context).setTitle("會議室新增成功!")
                            .setCancelable(false)
                            .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if (pd != null && pd.isShowing())
                                        pd.dismiss();
                                    finish();
                                }
                            }).show();
                } else {
                    String msg = "";
                    // Any other reply is a failure; if it contains the not-unique marker, a
                    // room-exists note is added to the alert title, otherwise the title has no
                    // reason.
                    if (content.contains("Your conference is not unique")) {
                        msg = "[會議室已存在!!!]";
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("會議室新增失敗! " + msg + " ").setCancelable(false)
                            .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    if (pd != null && pd.isShowing())
                                        pd.dismiss();
                                }
                            }).show();
                }
            }

            @Override
            public void onFailure() {
                // The dialog is dismissed right away below and checked again when the alert is
                // confirmed.
                new AlertDialog.Builder(context).setTitle("連結伺服器失敗!").setCancelable(false)
                        .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (pd != null && pd.isShowing())
                                    pd.dismiss();
                            }
                        }).show();

                if (pd != null && pd.isShowing())
                    pd.dismiss();
            }
        });
        // The URL comes from ASK with the argument 92; only the URL is logged, not the parameters.
        String urlString = ASK.callAPIWithSequence(92);
        // the parameters carry room passwords and are not logged
        Log.d("url", String.valueOf(urlString));
        // Sends the request; the outcome arrives through the onSuccess or onFailure callback set
        // above.
        connect.link(urlString, apiParams);
    }
}
