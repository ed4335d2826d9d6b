/*
 * For each start intent, asks TelecomManager on the service's worker thread to answer the ringing
 * call. A SecurityException, raised when the app lacks permission to answer, is logged rather than
 * crashing the service.
 */
package com.telmelix.autoanswer;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.telecom.TelecomManager;
import android.util.Log;

/**
 * Answers the ringing call; AutoAnswerReceiver starts it.
 */
public class AutoAnswerIntentService extends IntentService {

	public AutoAnswerIntentService() {
		super("AutoAnswerIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		TelecomManager tm = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
		try {
			tm.acceptRingingCall();
		} catch (SecurityException e) {
			Log.e("AutoAnswerIntentService", "acceptRingingCall: " + e);
		}
	}
}
