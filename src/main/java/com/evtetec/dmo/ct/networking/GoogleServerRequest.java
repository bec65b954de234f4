/*
 * Builds the JSON body of a Google Play receipt verification from the app id and the receipt
 * string, tagged with the Google Play platform and API version, in the inherited field that the
 * queue sends.
 */
package com.evtetec.dmo.ct.networking;

import com.evtetec.dmo.ct.iap.api.DMOInAppConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleServerRequest extends ServerRequest {
	private final String appId;
	private final String receipt;

	/**
	 * The receipt is the JSON string that holds the signedData and the signature.
	 */
	public GoogleServerRequest(String appId, String receipt) {
		this.appId = appId;
		this.receipt = receipt;
	}

	@Override
	public JSONObject createServerRequest() throws JSONException {
		// The receipt goes in as one string, not as nested JSON, so a reader must parse it again
		// to reach signedData and signature.
		serverRequest = new JSONObject()
				.put(DMOInAppConstants.PLATFORM, DMOInAppConstants.PLATFORM_GOOGLEPLAY)
				.put(DMOInAppConstants.RECEIPT, receipt)
				.put(DMOInAppConstants.APP_ID, appId)
				.put(DMOInAppConstants.INAPP_API_VERSION, DMOInAppConstants.GOOGLE_API_VERSION);
		return serverRequest;
	}
}
