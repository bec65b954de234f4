/*
 * Builds the JSON body of an Amazon receipt verification from the purchase token and user id,
 * tagged with the Amazon platform and API version.
 */
package com.evtetec.dmo.ct.networking;

import com.evtetec.dmo.ct.iap.api.DMOInAppConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class AmazonServerRequest extends ServerRequest {
	private final String purchaseToken;
	private final String userId;

	public AmazonServerRequest(String purchaseToken, String userId) {
		this.purchaseToken = purchaseToken;
		this.userId = userId;
	}

	@Override
	public JSONObject createServerRequest() throws JSONException {
		// The object is stored as well as returned, because
		// NetworkRequestQueue.submitServerRequest reads the inherited field rather than a return
		// value.
		serverRequest = new JSONObject()
				.put(DMOInAppConstants.PLATFORM, DMOInAppConstants.PLATFORM_AMAZON)
				.put(DMOInAppConstants.PURCHASE_TOKEN, purchaseToken)
				.put(DMOInAppConstants.USER_ID, userId)
				.put(DMOInAppConstants.INAPP_API_VERSION, DMOInAppConstants.AMAZON_API_VERSION);
		return serverRequest;
	}
}
