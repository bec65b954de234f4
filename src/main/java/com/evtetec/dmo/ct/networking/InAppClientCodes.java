/*
 * Holds the statuses the client reports on its own, grouped by hundreds. 100 and 101 say a Google
 * or Amazon request was sent, and the tests hear them before the server's answer. 200 and 201
 * refuse a receipt of that platform, 300–306 reject malformed input, and 400 marks a failed server
 * exchange.
 */
package com.evtetec.dmo.ct.networking;

/**
 * Codes of the statuses that the library itself reports. The server's own answers keep the codes
 * that the server gives.
 */
public class InAppClientCodes {
	public static final int GOOGLE_PLAY_RECEIPT_VERIFY_REQ_OK_CODE = 100;
	public static final int AMAZON_RECEIPT_VERIFY_REQ_OK_CODE = 101;
	public static final int GOOGLE_PLAY_RECEIPT_VERIFY_FAILED_CODE = 200;
	public static final int AMAZON_RECEIPT_VERIFY_FAILED_CODE = 201;
	public static final int INVALID_REQUEST_FORMAT_CODE = 300;
	public static final int INVALID_PLATFORM_CODE = 301;
	public static final int INAPP_PLATFORM_NOT_UNSUPPORTED_CODE = 302;
	public static final int INVALID_SIGNED_DATA_CODE = 303;
	public static final int INVALID_SIGNATURE_CODE = 304;
	public static final int INVALID_PURCHASE_TOKEN_CODE = 305;
	public static final int INVALID_USERID_CODE = 306;
	/**
	 * The server could not be reached, answered with an HTTP error, or gave an answer that could
	 * not be read.
	 */
	public static final int SERVER_REQUEST_FAILED_CODE = 400;
}
