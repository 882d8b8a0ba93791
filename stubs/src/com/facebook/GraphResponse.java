/*
 * Stand-in for the Facebook SDK's GraphResponse (a sign-in service that can't be had here): the JSON
 * object of a Graph API reply, null when the request failed.
 */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
	private final JSONObject mJSONObject;

	GraphResponse(JSONObject inJSONObject) {
		mJSONObject = inJSONObject;
	}

	public JSONObject getJSONObject() {
		return mJSONObject;
	}
}
