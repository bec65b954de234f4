/*
 * Defines the keys read from the receipt JSONObject, the platform names that pick a verification
 * path, and version labels for each store.
 */
package com.evtetec.dmo.ct.iap.api;

public class DMOInAppConstants {
	public static final String RECEIPT = "receipt";
	public static final String PLATFORM = "platform";
	public static final String TIMESTAMP = "timestamp";
	public static final String SIGNATURE = "signature";
	public static final String APP_CONTEXT = "appContext";
	public static final String APP_ID = "appId";
	public static final String USER_ID = "userId";
	public static final String SIGNED_DATA = "signedData";
	/**
	 * Amazon receipts carry their token under this hyphenated key, while Google Play receipts use
	 * SIGNED_DATA and SIGNATURE instead.
	 */
	public static final String PURCHASE_TOKEN = "purchase-token";
	public static final String PURCHASE_DATA = "purchase-data";
	
	public static final String ENVIRONMENT = "environment";
	public static final String INAPP_API_VERSION = "version";
	public static final String EXTRA_PARAMS = "extraParams";
	
	public static final String GOOGLE_LIB_VERSION = "v3";
	public static final String GOOGLE_API_VERSION = "v3";
	public static final String AMAZON_API_VERSION = "2.0";
	public static final String AMAZON_LIB_VERSION = "2.0";

	/**
	 * Compared with equals against the platform value, so the case must match; any other string,
	 * PLATFORM_UNKNOWN included, gets the unsupported-platform status.
	 */
	public static final String PLATFORM_GOOGLEPLAY = "googlePlayV3";
	public static final String PLATFORM_UNKNOWN = "unknown";
	public static final String PLATFORM_AMAZON = "amazon";

}
