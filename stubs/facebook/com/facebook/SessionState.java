// Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): no Facebook is reached.
package com.facebook;

public enum SessionState {
	/**
	 * The SDK's created and opening states are missing here.
	 */
	OPENED, OPENED_TOKEN_UPDATED, CLOSED_LOGIN_FAILED, CLOSED;

	public boolean isOpened() {
		return this == OPENED || this == OPENED_TOKEN_UPDATED;
	}

	public boolean isClosed() {
		return this == CLOSED_LOGIN_FAILED || this == CLOSED;
	}
}
