/*
 * Receives the request JSON and URL posted while test mode is on.
 */
package com.evtetec.dmo.ct.iap.api;

import org.json.JSONObject;

public interface UnitTestListener {
	void utPostJSONRequest(JSONObject jsonObject);
	void utPostNetworkUrl(String jsonRequest);
}
