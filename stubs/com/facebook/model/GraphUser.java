package com.facebook.model;

import org.json.JSONObject;

/** Stand-in for the Facebook SDK's GraphUser. */
public interface GraphUser {
	JSONObject getInnerJSONObject();
}
