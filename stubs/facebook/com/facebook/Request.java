// Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): no Facebook is reached.
// Graph requests are answered with an error, since no graph server is reached.
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphUser;

public class Request {
	private final String graphPath;
	private Callback callback;

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public Request(Session session, String graphPath) {
		this(session, graphPath, null, HttpMethod.GET, null);
	}

	/**
	 * Session, parameters and method are dropped here, while the SDK's Request keeps them and
	 * sends them with the graph call.
	 */
	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.graphPath = graphPath;
		this.callback = callback;
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	public static Response executeAndWait(Request request) {
		Response response = new Response(new FacebookException("no graph server for " + request.graphPath));
		if (request.callback != null)
			request.callback.onCompleted(response);
		return response;
	}

	public static RequestAsyncTask executeMeRequestAsync(Session session, final GraphUserCallback callback) {
		RequestAsyncTask task = new RequestAsyncTask(new Request(session, "me", null, HttpMethod.GET, new Callback() {
			public void onCompleted(Response response) {
				callback.onCompleted(null, response);
			}
		}));
		return task.execute();
	}
}
