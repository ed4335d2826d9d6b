/*
 * Starts the Facebook log-in as soon as the fragment is created, and the status callback decides
 * the outcome. An opened session goes to OpenActivity.publishOnFacebook, while a closed state or
 * an exception shows a toast and finishes the host activity. onActivityResult passes the log-in
 * screen's result on to the active session, and that is what drives the callback.
 */
package com.example.hotline81_pwc.fb;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.example.hotline81_pwc.ui.OpenActivity;
import com.facebook.Session;
import com.facebook.SessionState;

/**
 * Opens the Facebook session with its log-in UI, then shares through OpenActivity.publishOnFacebook.
 */
public class MainFragment extends Fragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Defaults to true both when there are no arguments and when the arguments lack an
		// "isFirst" key.
		final boolean isFirst = getArguments() == null || getArguments().getBoolean("isFirst", true);
		Session.openActiveSession(getActivity(), true, new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				if (session.isOpened()) {
					OpenActivity.publishOnFacebook(session, getActivity(), isFirst);
				} else if (state.isClosed() || exception != null) {
					Toast.makeText(getActivity(), "Facebook 登入失敗!", Toast.LENGTH_LONG).show();
					getActivity().finish();
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Session session = Session.getActiveSession();
		if (session != null)
			session.onActivityResult(getActivity(), requestCode, resultCode, data);
	}
}
