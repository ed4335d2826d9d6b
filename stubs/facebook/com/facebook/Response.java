// Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): no Facebook is reached.
package com.facebook;

import com.facebook.model.GraphObject;

/**
 * Every graph request fails here: no graph object, only the error.
 */
public class Response {
	private final FacebookException error;

	Response(FacebookException error) {
		this.error = error;
	}

	public GraphObject getGraphObject() {
		return null;
	}

	public FacebookException getError() {
		return error;
	}

	@Override
	public String toString() {
		return "{Response: error: " + error.getMessage() + "}";
	}
}
