/*
 * Sends an HTTP GET through android-async-http and hands the result to the IConnect given at
 * construction: the response body on success, or a bare failure call with only the failure body
 * logged. The start and finish hooks only log.
 */
package com.example.hotline81_pwc.model.logic;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class Connect {
	private final String LOG = "url";
	private IConnect iConnect = null;

	public Connect(IConnect _iConnect) {
		this.iConnect = _iConnect;
	}

	public void link(String _url, RequestParams _param) {
		Log.i(LOG, "link");
		// A fresh client is built for each call, so requests share no client settings.
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(_url, _param, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				Log.i(LOG, "onStart");
			}

			@Override
			public void onSuccess(String content) {
				Log.i(LOG, "onSuccess");
				Log.i(LOG, "content = " + content);
				iConnect.onSuccess(content);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				Log.e(LOG, "onFailure");
				Log.e(LOG, "content = " + content);
				iConnect.onFailure();
			}

			@Override
			public void onFinish() {
				Log.i(LOG, "onFinish");
			}
		});
	}

}
