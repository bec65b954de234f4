/*
 * Base of the platform requests; the package-private field carries the built JSON to
 * NetworkRequestQueue and stays null until createServerRequest runs.
 */
package com.evtetec.dmo.ct.networking;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A receipt verification request. createServerRequest builds the JSON that the queue sends.
 */
public abstract class ServerRequest {
	JSONObject serverRequest;

	public abstract JSONObject createServerRequest() throws JSONException;
}
