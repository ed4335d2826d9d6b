// Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): no Facebook is reached.
// A log-in with its UI allowed opens a local session at once, so the code that follows a
// log-in runs; nothing is cached beyond the session that is open in this process.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class Session {
	private static Session activeSession;
	private SessionState state = SessionState.OPENED;
	private final List<String> permissions = new ArrayList<String>();

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class NewPermissionsRequest {
		final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static Session openActiveSessionFromCache(Context context) {
		return activeSession != null && activeSession.isOpened() ? activeSession : null;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		if (!allowLoginUI)
			return openActiveSessionFromCache(activity);
		activeSession = new Session();
		callback.call(activeSession, activeSession.state, null);
		return activeSession;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public String getAccessToken() {
		// The token is made from this object's identity hash, while the SDK returns the one
		// Facebook issued.
		return isOpened() ? "local-" + Integer.toHexString(System.identityHashCode(this)) : null;
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public List<String> getPermissions() {
		return permissions;
	}

	public void requestNewReadPermissions(NewPermissionsRequest request) {
		// Permissions are granted at once with no dialog, whereas the SDK asks the user first.
		for (String p : request.permissions)
			if (!permissions.contains(p))
				permissions.add(p);
	}
}
