// Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): no Facebook is reached.
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {
	/**
	 * Only this getter is declared; the SDK's GraphObject also has property, map and cast methods.
	 */
	JSONObject getInnerJSONObject();
}
