// Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): no Facebook is reached.
package com.facebook;

public class RequestAsyncTask {
	private final Request[] requests;

	public RequestAsyncTask(Request... requests) {
		this.requests = requests;
	}

	/**
	 * Runs synchronously on the caller's thread, unlike the SDK's background AsyncTask.
	 */
	public RequestAsyncTask execute() {
		for (Request r : requests)
			Request.executeAndWait(r);
		return this;
	}
}
