package com.evtetec.di.iap.receiptverify;

import android.content.Context;

import com.evtetec.di.Logger;
import com.evtetec.di.iap.network.AmazonServerRequest;
import com.evtetec.di.iap.network.Environment;
import com.evtetec.di.iap.network.GoogleServerRequest;
import com.evtetec.di.iap.network.NetworkRequestFinishedListener;
import com.evtetec.di.iap.network.NetworkRequestQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single shared instance; the queue, cached Google app id and test flag are static, so they
 * outlive any one listener.
 */
public class ReceiptVerificationApi implements NetworkRequestFinishedListener, UnitTestListener {
	private static ReceiptVerificationApi dmoReceiptVerification = null;
	private static NetworkRequestQueue networkQueueInstance = null;
	private NetworkRequestFinishedListener networkListener = null;
	private UnitTestListener unitTestListener = null;
	private static String googleAppId = null;
	private static Context appContext = null;
	private static boolean testModeOn = false;

	private ReceiptVerificationCompletionListener verificationCompletionListener = null;
	/**
	 * Instance field with no separator, e.g. "DMO_IAP" + "ReceiptVerificationApi" gives
	 * "DMO_IAPReceiptVerificationApi".
	 */
	public String TAG = "DMO_IAP" + this.getClass().getSimpleName();

	private ReceiptVerificationApi(Context context,
			ReceiptVerificationCompletionListener verificationCompletionListener) {
		this.verificationCompletionListener = verificationCompletionListener;
		// Network responses come back to this object, which forwards them to the completion
		// listener in onNetworkResponse.
		this.networkListener = this;
		networkQueueInstance = NetworkRequestQueue.getInstance(context);
	}

	private String getAppIdForGooglePlay(Context context) {
		String appId = null;
		// A cached googleAppId is returned here; the context path clears it first, so the given
		// context is consulted.
		if (googleAppId != null) {
			appId = googleAppId;
		} else if (context instanceof Context) {
			try {
				appId = context.getPackageManager().getPackageInfo(
						context.getPackageName(), 0).packageName;
			} catch (Exception e) { // NameNotFoundException
				Logger.e(TAG,
						"Error while retreiving Package Name from manifest data.");
			}
		}
		// Null when there is no cached id, no context, or the package lookup failed; the caller
		// treats null as a missing app id.
		return appId;
	}

   /**
    *   Creates the singleton instance as needed.
    *
    *  @param context The context used to obtain the NetworkRequestQueue.
    *
    *  @param aCompletionListener Receives the verification status; only used
    *  when the instance is first created.
    *
    */
	public static ReceiptVerificationApi getInstance(Context context,
			ReceiptVerificationCompletionListener aCompletionListener) {
		// Later calls ignore both arguments; use setDMOReceiptVerificationCompletionListener to
		// change the listener.
		if (dmoReceiptVerification == null) {
			dmoReceiptVerification = new ReceiptVerificationApi(context,
					aCompletionListener);
		}
		return dmoReceiptVerification;
	}

	/**
	 * Builds the receipt JSON sent to the server, containing only the
	 * signedData and the signature.
	 */
	private String getManimalStyleGooglePurchaseReceipt(String signedData,String signature) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("signedData", signedData);
		json.put("signature", signature);

		return json.toString();
	}

	/**
	 * Examine the contents of the JSON object and extract the purchase token,
	 * user id, and environment that are required to verify an Amazon receipt.
	 * If the info exists, then submit the request to the network queue.
	 *
	 * If the info does not exist, then report a failed status to the
	 * completion listener.
	 *
	 * This method is called from the verifyReceipt method, if the platform
	 * parameter evaluates to 'amazon'.
	 */
	private void validateAndVerifyAmazonPurchaseReceipt(JSONObject jsonObject)	throws JSONException {
		String receipt = null;
		String userID = null;
		Environment environment = null;

		boolean receiptExists = jsonObject.has("purchase-token");
		boolean userIDExists = jsonObject.has("userId");
		boolean environmentExists = jsonObject.has("environment");

		// Each missing attribute reports a status here, and the final branch below reports again.
		// A receipt missing both the token and userId sends three statuses to the listener.
		if (receiptExists) {
			receipt = jsonObject.getString("purchase-token");
		} else if (verificationCompletionListener != null) {
			InAppResponse iapResp = new InAppResponse(InAppClientCodes.INVALID_PURCHASE_TOKEN_CODE,
							"INVALID_PURCHASE_TOKEN",
							"Missing receipt(purchase token) attribute");
			verificationCompletionListener.dmoInAppReceiptVerificationStatus(iapResp.getStatus());
		}

		if (userIDExists) {
			userID = jsonObject.getString("userId");
		} else if (verificationCompletionListener != null) {
			InAppResponse iapResp = new InAppResponse(InAppClientCodes.INVALID_USERID_CODE,
							"INVALID_USERID",
							"Missing userid attribute");
			verificationCompletionListener.dmoInAppReceiptVerificationStatus(iapResp.getStatus());
		}

		if (environmentExists) {
			Object environmentObj = jsonObject.get("environment");

			// Accepts either an Environment value or its constant name. Enum.valueOf needs an
			// exact, case-sensitive match, and any other value leaves environment null, which
			// later means PROD.
			if (environmentObj instanceof Environment) {
				environment = (Environment) environmentObj;
			} else if (environmentObj instanceof String) {
				String environmentString = environmentObj.toString();

				try {
					environment = Enum.valueOf(Environment.class,
							environmentString);
				} catch (IllegalArgumentException e) {
					Logger.e(TAG, "No Environment avilable: "
							+ environmentString);
				}
			} else {
				Logger.d(TAG, "Didn't match environment: "
						+ environmentObj);
			}
		}

		// With a token but no userId, the userId error is reported. With no token, the token error
		// is reported whatever the userId is.
		if (receipt instanceof String	&& userID instanceof String) {
			verifyAmazonPurchase(receipt, userID, environment);
		} else if (receipt instanceof String) {
			Logger.d(TAG, "Invalid receipt userID");
			if (verificationCompletionListener != null) {
				InAppResponse iapResp = new InAppResponse(InAppClientCodes.INVALID_USERID_CODE,
								"INVALID_USERID",
								"Invalid receipt userID");
				verificationCompletionListener.dmoInAppReceiptVerificationStatus(iapResp.getStatus());
			}
		} else {
			Logger.d(TAG, "Invalid receipt purchaseToken");
			if (verificationCompletionListener != null) {
				InAppResponse iapResp = new InAppResponse(InAppClientCodes.INVALID_PURCHASE_TOKEN_CODE,
								"INVALID_PURCHASE_TOKEN",
								"Invalid receipt purchaseToken");
				verificationCompletionListener.dmoInAppReceiptVerificationStatus(iapResp.getStatus());
			}
		}
	}

	/**
	 * Examine the contents of the JSON object and extract the signedData,
	 * signature, app id or context, and environment that are required to
	 * verify a Google receipt. If the info exists, then submit the request to
	 * the network queue.
	 *
	 * If the info does not exist, then report a failed status to the
	 * completion listener.
	 *
	 * This method is called from the verifyReceipt method, if the platform
	 * parameter evaluates to 'googlePlayV3'.
	 */
	private void validateAndVerifyGooglePurchaseReceipt(JSONObject jsonObject)
			throws JSONException {
		String signedData = null;
		String signature = null;
		Context context = null;
		String appId = null;
		Environment environment = null;

		boolean signedDataExists = jsonObject.has("signedData");
		boolean signatureExists = jsonObject.has("signature");
		// appContext must hold an actual Context object placed in the JSONObject, not a string; any
		// other value leaves context null below, which is reported as a missing app id.
		boolean contextExists = jsonObject.has("appContext");
		boolean appIdExists = jsonObject.has("appId");
		boolean environmentExists = jsonObject.has("environment");

		if (signedDataExists) {
			signedData = jsonObject.getString("signedData");
		} else if (verificationCompletionListener != null) {
			InAppResponse iapResp = new InAppResponse(InAppClientCodes.INVALID_SIGNED_DATA_CODE,
							"INVALID_SIGNED_DATA",
							"Missing receipt attribute");
			verificationCompletionListener.dmoInAppReceiptVerificationStatus(iapResp.getStatus());
		}

		// A missing signedData or signature reports here and again in the final else branch below.
		if (signatureExists) {
			signature = jsonObject.getString("signature");
		} else if (verificationCompletionListener != null) {
			InAppResponse iapResp = new InAppResponse(InAppClientCodes.INVALID_SIGNATURE_CODE,
							"INVALID_SIGNATURE",
							"Missing signature attribute");
			verificationCompletionListener.dmoInAppReceiptVerificationStatus(iapResp.getStatus());
		}

		if (contextExists) {
			context = jsonObject.get("appContext") instanceof Context
					? (Context) jsonObject.get("appContext") : null;
		}

		if (appIdExists) {
			appId = jsonObject.getString("appId");
		}

		if (environmentExists) {
			Object environmentObj = jsonObject.get("environment");
			if (environmentObj instanceof Environment) {
				environment = (Environment) environmentObj;
			} else if (environmentObj instanceof String) {
				String environmentString = environmentObj.toString();

				try {
					environment = Enum.valueOf(Environment.class,
							environmentString);
				} catch (IllegalArgumentException e) {
					Logger.e(TAG, "No Environment avilable: "	+ environmentString);
				}
			} else {
				Logger.d(TAG, "Didn't match environment: "	+ environmentObj);
			}
		}

		if (signedData instanceof String && signature instanceof String) {
			// appId wins over appContext when both are present, even if appId is empty. An empty
			// appId is then rejected rather than falling back to the context.
			if (appIdExists) {
				verifyGooglePurchase(appId, signedData, signature, environment);
			} else if (contextExists) {
				verifyGooglePurchase(context, signedData, signature, environment);
			} else if (verificationCompletionListener != null) {
				InAppResponse iapResp = new InAppResponse(InAppClientCodes.INVALID_REQUEST_FORMAT_CODE,
								"INVALID_REQUEST_FORMAT",
								"appId or appContext is required.");
				verificationCompletionListener.dmoInAppReceiptVerificationStatus(iapResp.getStatus());
			}
		} else {
			Logger.d(TAG, "signedData or Signature is missing");
			if (verificationCompletionListener != null) {
				InAppResponse iapResp = new InAppResponse(InAppClientCodes.INVALID_REQUEST_FORMAT_CODE,
								"INVALID_REQUEST_FORMAT",
								"signedData or Signature is missing");
				verificationCompletionListener.dmoInAppReceiptVerificationStatus(iapResp.getStatus());
			}
		}
	}

	/**
	 * Packages up the parameters for the AmazonServerRequest object and
	 * passes it to the NetworkRequestQueue, using PROD when no environment
	 * is given.
	 */
	private void verifyAmazonPurchase(String purchaseToken, String userId,Environment environment) {
		try {
			AmazonServerRequest amazonRequest = new AmazonServerRequest(
					purchaseToken, userId);
			// A JSONException here or in the Google path is only logged, and no status reaches the
			// listener for that receipt.
			amazonRequest.createServerRequest();

			// False for null, so a missing or unrecognised environment is sent as PROD.
			if (environment instanceof Environment) {
				networkQueueInstance.submitServerRequest(amazonRequest,
						networkListener, environment);
			} else {
				networkQueueInstance.submitServerRequest(amazonRequest,	networkListener, Environment.PROD);
			}
		} catch (JSONException e) {
			Logger.e(TAG, "JSON exception caught: " + e.toString());
		}
	}

	/**
	 * Resolves the Google app id from the given context, then verifies the
	 * purchase, or reports a failed status when no app id is available.
	 */
	private void verifyGooglePurchase(Context aContext, String signedData,String signature, Environment environment) {
		// Clears the static cache first, so an earlier receipt's id does not stand in for the
		// context's package name.
		googleAppId = null;
		googleAppId = getAppIdForGooglePlay(aContext);
		if (googleAppId == null) {
			if (verificationCompletionListener != null) {
				InAppResponse iapResp = new InAppResponse(InAppClientCodes.INVALID_REQUEST_FORMAT_CODE,
								"INVALID_REQUEST_FORMAT",
								"appId or appContext is required.");
				verificationCompletionListener.dmoInAppReceiptVerificationStatus(iapResp.getStatus());
			}
		} else {
			verifyGooglePurchase(signedData, signature, environment);
		}
	}

	/**
	 * Prepares a JSON blob with the signedData and the signature, passes it to
	 * a GoogleServerRequest and submits that to the network queue, using PROD
	 * when no environment is given.
	 */
	private void verifyGooglePurchase(String signedData, String signature,Environment environment) {

		try {
			// Reads the static googleAppId, so both public paths set it before calling this
			// overload.
			String purchaseReceipt = getManimalStyleGooglePurchaseReceipt(
					signedData, signature);

			GoogleServerRequest googleRequest = new GoogleServerRequest(
					googleAppId, purchaseReceipt);
			googleRequest.createServerRequest();

			if (environment instanceof Environment) {
				networkQueueInstance.submitServerRequest(googleRequest,	networkListener, environment);
			} else {
				networkQueueInstance.submitServerRequest(googleRequest, networkListener, Environment.PROD);
			}
		} catch (JSONException e) {
			Logger.e(TAG, "JSON exception caught: " + e.toString());
		}
	}

	private void verifyGooglePurchase(String appid, String signedData,
			String signature, Environment environment) {
		googleAppId = appid;
		// Rejects both null and "" as missing.
		if (googleAppId == null || googleAppId.length() < 1) {
			if (verificationCompletionListener != null) {
				InAppResponse iapResp = new InAppResponse(InAppClientCodes.INVALID_REQUEST_FORMAT_CODE,
								"INVALID_REQUEST_FORMAT",
								"appId or appContext is required.");
				verificationCompletionListener.dmoInAppReceiptVerificationStatus(iapResp.getStatus());
			}
		} else {
			verifyGooglePurchase(signedData, signature, environment);
		}
	}

	/**
	 * Returns whether test mode is on.
	 */
	public boolean getTestModeOn() {
		return testModeOn;
	}

	/*
	 * Handle the response from a NetworkRequest object.
	 */
	@Override
	public void onNetworkResponse(final InAppResponse receiptResponse) {
		// The status is forwarded unchanged. When no listener is set, the response is dropped.
		Logger.d("ReceiptVerificationApi.onNetworkResponse()",
				"InAppResponse received from NetworkRequestQueue");
		if (verificationCompletionListener != null) {
			verificationCompletionListener.dmoInAppReceiptVerificationStatus(receiptResponse.getStatus());
		}
	}

	/**
	 * Replaces the listener that receives the verification status.
	 */
	public void setDMOReceiptVerificationCompletionListener(ReceiptVerificationCompletionListener aListener) {
		this.verificationCompletionListener = aListener;
	}

	/**
	 * Sets test mode. When turned on, this instance is registered as the unit
	 * test listener of the network queue, so outbound requests are reported
	 * through the unit test listener interface.
	 */
	public void setTestModeOn(boolean modeState) {
		testModeOn = modeState;

		// Turning test mode off only clears the flag; the queue keeps this instance as its unit
		// test listener.
		if (testModeOn) {
			networkQueueInstance.setUnitTestListner(this);
		}
	}

	/**
	 * Sets the listener that outbound requests are forwarded to in test mode.
	 */
	public void setUnitTestListener(UnitTestListener aListener) {
		this.unitTestListener = aListener;
	}

	@Override
	public void utPostJSONRequest(JSONObject json) {
		// Test hooks are dropped silently when no unit test listener has been set.
		if (unitTestListener != null) {
			unitTestListener.utPostJSONRequest(json);
		}
	}

	@Override
	public void utPostNetworkUrl(String url) {
		if (unitTestListener != null) {
			unitTestListener.utPostNetworkUrl(url);
		}
	}

	/**
	 * Determine the platform of the purchase object that is passed in, then
	 * send responsibility to the method that is able to parse it. Failures are
	 * reported to the completion listener.
	 */
	public void verifyReceipt(JSONObject purchaseReceipt) {

		try {
			if (purchaseReceipt.has("platform")) {
				String platform = purchaseReceipt.getString("platform");
				// Platform names are matched exactly and case-sensitively: "googlePlayV3" or
				// "amazon".
				if (platform.equals("googlePlayV3")) {
					validateAndVerifyGooglePurchaseReceipt(purchaseReceipt);
				} else if (platform.equals("amazon")) {
					validateAndVerifyAmazonPurchaseReceipt(purchaseReceipt);
				} else {
					if (verificationCompletionListener != null) {
						InAppResponse iapResp = new InAppResponse(InAppClientCodes.INAPP_PLATFORM_NOT_UNSUPPORTED_CODE,
												"INAPP_PLATFORM_UNSUPPORTED",
												"invalid platform: " + platform);
						verificationCompletionListener.dmoInAppReceiptVerificationStatus(iapResp.getStatus());
					}
				}
			} else {
				if (verificationCompletionListener != null) {
					InAppResponse iapResp = new InAppResponse(InAppClientCodes.INVALID_PLATFORM_CODE,
									"INVALID_PLATFORM_NAME",
									"missing platform attribute");
					verificationCompletionListener.dmoInAppReceiptVerificationStatus(iapResp.getStatus());
				}
			}
		} catch (JSONException e) {
			// Also reached when a getString call inside the platform-specific validators hits a
			// JSONException, so the listener gets a format error rather than an attribute-specific
			// one.
			if (verificationCompletionListener != null) {
				InAppResponse iapResp = new InAppResponse(InAppClientCodes.INVALID_REQUEST_FORMAT_CODE,
								"INVALID_REQUEST_FORMAT",
								"Badly formatted request json structure");
				verificationCompletionListener.dmoInAppReceiptVerificationStatus(iapResp.getStatus());
			}
		}
	}
}
