/*
 * Routes a receipt JSONObject by its platform value to an Amazon or Google Play check. Each check
 * reads the keys it needs, builds a server request and hands it to the shared NetworkRequestQueue,
 * with this object as the reply listener. Validation errors, submission results and later network
 * replies all reach the caller as a DMOInAppStatus through the completion listener, when one is
 * set. One instance is kept in a static field. The Google app id is static state that each Google
 * call writes before the request is built. Test mode forwards the queue's posted JSON and URLs to
 * an optional unit-test listener.
 */
package com.evtetec.dmo.ct.iap.api;

import android.content.Context;
import android.util.Log;

import com.evtetec.dmo.ct.networking.AmazonServerRequest;
import com.evtetec.dmo.ct.networking.DMOInAppResponse;
import com.evtetec.dmo.ct.networking.Environment;
import com.evtetec.dmo.ct.networking.GoogleServerRequest;
import com.evtetec.dmo.ct.networking.InAppClientCodes;
import com.evtetec.dmo.ct.networking.NetworkRequestFinishedListener;
import com.evtetec.dmo.ct.networking.NetworkRequestQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class DMOInAppReceiptVerification implements NetworkRequestFinishedListener, UnitTestListener {

	public String TAG = "DMO_IAP" + this.getClass().getSimpleName();
	private static DMOInAppReceiptVerification dmoReceiptVerification = null;
	private static NetworkRequestQueue networkQueueInstance;
	/**
	 * Shared across calls: the appId path overwrites it, the context path clears and resets it,
	 * and the request builder reads it, so it must be set just before each Google request.
	 */
	private static String googleAppId = null;
	@SuppressWarnings("unused")
	private static Context appContext = null;
	
	/**
	 * Static, so the flag outlives any one receipt; setTestModeOn only attaches the queue listener
	 * when the flag is turned on.
	 */
	private static boolean testModeOn = false;

	private DMOInAppReceiptVerificationCompletionListener verificationCompletionListener;
	/**
	 * Set to this in the constructor, so replies from the queue arrive at onNetworkResponse.
	 */
	private NetworkRequestFinishedListener networkListener = null;
	private UnitTestListener unitTestListener;

	private DMOInAppReceiptVerification(Context appContext,
			DMOInAppReceiptVerificationCompletionListener verificationCompletionListener) {
		this.verificationCompletionListener = verificationCompletionListener;
		this.networkListener = this;
		networkQueueInstance = NetworkRequestQueue.getInstance(appContext);
	}

	/**
	 * A googleAppId already stored wins over the context; the context path clears it first, so
	 * the context's package name is used. A null context fails instanceof and yields null.
	 */
	private String getAppIdForGooglePlay(Context appContext) {
		String androidPackageName = null;
		if (googleAppId != null) { // If Calling App ID not null, use instead of
									// android manifest data
			androidPackageName = googleAppId;
		} else if (appContext instanceof Context) { //If valid Context passed, use it to extract package name from manifest data
			try {
				// Asks PackageManager for this package's own info, so when it succeeds the result
				// matches getPackageName(); any failure is logged and null is returned.
				androidPackageName = appContext.getPackageManager().getPackageInfo(
						appContext.getPackageName(), 0).packageName;
			} catch (Exception e) {
				Log.e(TAG, "Error while retreiving Package Name from manifest data.");
			}
		}
		return androidPackageName;
	}

	/**
	 * Only the first call's context and listener are used; later calls return the same object and
	 * ignore their arguments, so a new listener must be set through
	 * setDMOReceiptVerificationCompletionListener.
	 */
	public static DMOInAppReceiptVerification getInstance(Context appContext,
			DMOInAppReceiptVerificationCompletionListener verificationCompletionListener) {
		if (dmoReceiptVerification == null) {
			dmoReceiptVerification = new DMOInAppReceiptVerification(appContext,
					verificationCompletionListener);
		}
		return dmoReceiptVerification;
	}

	/**
	 * Nests the purchase JSON as a string value next to its signature, e.g. originalJson
	 * {"orderId":"1"} and signature "abc" give
	 * {"signedData":"{\"orderId\":\"1\"}","signature":"abc"}.
	 */
	private String getManimalStyleGooglePurchaseReceipt(String originalJson, String signature)
			throws JSONException {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put(DMOInAppConstants.SIGNED_DATA, originalJson);
		jsonObj.put(DMOInAppConstants.SIGNATURE, signature);
		return jsonObj.toString();
	}

	/**
	 * Reports a separate status for a missing purchase-token and for a missing userId, so a
	 * receipt missing both yields two statuses and no server call.
	 */
	private void validateAndVerifyAmazonPurchaseReceipt(JSONObject jsonObj) throws JSONException {
		String receiptDataString = null;
		String userIdString = null;
		Environment envVal = null;
		boolean hasReceipt = jsonObj.has(DMOInAppConstants.PURCHASE_TOKEN);
		boolean hasUserId = jsonObj.has(DMOInAppConstants.USER_ID);
		boolean hasEnvironment = jsonObj.has(DMOInAppConstants.ENVIRONMENT);

		if (hasReceipt) {
			 receiptDataString = jsonObj.getString(DMOInAppConstants.PURCHASE_TOKEN);
		} else if (verificationCompletionListener != null) {
			DMOInAppResponse resp = new DMOInAppResponse(InAppClientCodes.INVALID_PURCHASE_TOKEN_CODE,
					"INVALID_PURCHASE_TOKEN",
					"Missing receipt(purchase token) attribute");
			verificationCompletionListener.dmoInAppReceiptVerificationStatus(resp.getStatus());
		}
		if (hasUserId) {
			userIdString = jsonObj.getString(DMOInAppConstants.USER_ID);
		} else if (verificationCompletionListener != null) {
			DMOInAppResponse resp = new DMOInAppResponse(InAppClientCodes.INVALID_USERID_CODE,
					"INVALID_USERID", "Missing userid attribute");
			verificationCompletionListener.dmoInAppReceiptVerificationStatus(resp.getStatus());
		}
		if (hasEnvironment) {
			// Accepts either an Environment object put in directly or its enum name as a string,
			// e.g. "PROD" becomes Environment.PROD; an unknown name is logged and leaves envVal
			// null.
			Object possibleEnv = jsonObj.get(DMOInAppConstants.ENVIRONMENT);
			
			if(possibleEnv instanceof Environment){
				envVal = (Environment) possibleEnv;
			
			} else if(possibleEnv instanceof String){
				String tempPossibleEnv = possibleEnv.toString();
				try{
					envVal = Environment.valueOf(tempPossibleEnv);
				}catch(IllegalArgumentException iae){
					Log.e(TAG, "No Environment avilable: "+tempPossibleEnv);
				}
			} else{
				Log.d(TAG, "Didn't match environment: "+possibleEnv);
			}

		}
		// Both values must be present; instanceof also serves as the null check.
		if (receiptDataString instanceof String
				&& userIdString instanceof String) {
			// True only means the request was built and queued, so REQ_OK is sent now and any
			// server verdict arrives afterwards through onNetworkResponse.
			boolean libSuccess = verifyAmazonPurchase(receiptDataString, userIdString, envVal);
			if (libSuccess) {
				if (verificationCompletionListener != null) {
					DMOInAppResponse resp = new DMOInAppResponse(
							InAppClientCodes.AMAZON_RECEIPT_VERIFY_REQ_OK_CODE,
							"AMAZON_RECEIPT_VERIFY_REQ_OK",
							"Amazon Receipt request is ok");
					verificationCompletionListener.dmoInAppReceiptVerificationStatus(resp
							.getStatus());
				}
			} else {
				if (verificationCompletionListener != null) {
					DMOInAppResponse resp = new DMOInAppResponse(
							InAppClientCodes.AMAZON_RECEIPT_VERIFY_FAILED_CODE,
							"AMAZON_RECEIPT_VERIFY_FAILED",
							"Failed to verify Amazon Receipt");
					verificationCompletionListener.dmoInAppReceiptVerificationStatus(resp.getStatus());
				}
			}
		}
	}

	/**
	 * signedData and signature are required, each missing one reporting its own status; the
	 * package name then comes from appId if that key is present, otherwise from appContext.
	 */
	private void validateAndVerifyGooglePurchaseReceipt(JSONObject jsonObj) throws JSONException {
		String receiptDataString = null;
		String signatureString = null;
		String appIdString = null;
		Context appContextVal = null;
		Environment envVal = null;
		boolean hasReceipt = jsonObj.has(DMOInAppConstants.SIGNED_DATA);
		boolean hasSignature = jsonObj.has(DMOInAppConstants.SIGNATURE);
		boolean hasAppContext = jsonObj.has(DMOInAppConstants.APP_CONTEXT);
		boolean hasAppId = jsonObj.has(DMOInAppConstants.APP_ID);
		boolean hasEnvironment = jsonObj.has(DMOInAppConstants.ENVIRONMENT);

		if (hasReceipt) {
			receiptDataString = jsonObj.getString(DMOInAppConstants.SIGNED_DATA);
		} else if (verificationCompletionListener != null) {
			DMOInAppResponse resp = new DMOInAppResponse(InAppClientCodes.INVALID_SIGNED_DATA_CODE,
					"INVALID_SIGNED_DATA", "Missing receipt attribute");
			verificationCompletionListener.dmoInAppReceiptVerificationStatus(resp
					.getStatus());
		}
		if (hasSignature) {
			signatureString = jsonObj.getString(DMOInAppConstants.SIGNATURE);
		} else if (verificationCompletionListener != null) {
			DMOInAppResponse resp = new DMOInAppResponse(InAppClientCodes.INVALID_SIGNATURE_CODE,
					"INVALID_SIGNATURE", "Missing signature attribute");
			verificationCompletionListener.dmoInAppReceiptVerificationStatus(resp.getStatus());
		}
		if (hasAppContext) {		
			// The value must be a Context put directly into the JSONObject. Any other type leaves
			// appContextVal null, so no package name is found and the failed status is reported.
			appContextVal = jsonObj.get(DMOInAppConstants.APP_CONTEXT) instanceof Context
					? (Context) jsonObj.get(DMOInAppConstants.APP_CONTEXT) : null;
		}
		if (hasAppId) {
			appIdString = jsonObj.getString(DMOInAppConstants.APP_ID);
		}
		// Same environment handling as the Amazon path: an unknown or mistyped value leaves envVal
		// null, which later means PROD.
		if (hasEnvironment) {
			Object possibleEnv = jsonObj.get(DMOInAppConstants.ENVIRONMENT);
			if(possibleEnv instanceof Environment){
				envVal = (Environment) possibleEnv;
			} else if(possibleEnv instanceof String){
				String tempPossibleEnv = possibleEnv.toString();
				try{
					envVal = Environment.valueOf(tempPossibleEnv);
				}catch(IllegalArgumentException iae){
					Log.e(TAG, "No Environment avilable: "+tempPossibleEnv);
				}
			}else{
				Log.d(TAG, "Didn't match environment: "+possibleEnv);
			}
		}
		if (receiptDataString instanceof String && signatureString instanceof String) {
			boolean libSuccess = false;
			// An appId key wins over appContext even when both are given; an empty appId fails the
			// length check and is reported as failed, without falling back to the context.
			if (hasAppId) { //App Id passed in
				libSuccess = verifyGooglePurchase(appIdString, receiptDataString, signatureString, envVal);
				if (libSuccess) {
					if (verificationCompletionListener != null) {
						DMOInAppResponse resp = new DMOInAppResponse(
								InAppClientCodes.GOOGLE_PLAY_RECEIPT_VERIFY_REQ_OK_CODE,
								"GOOGLE_PLAY_RECEIPT_VERIFY_REQ_OK",
								"Google Receipt request is ok");
						verificationCompletionListener.dmoInAppReceiptVerificationStatus(resp
								.getStatus());
					}
				} else {
					if (verificationCompletionListener != null) {
						DMOInAppResponse resp = new DMOInAppResponse(
								InAppClientCodes.GOOGLE_PLAY_RECEIPT_VERIFY_FAILED_CODE,
								"GOOGLE_PLAY_RECEIPT_VERIFY_FAILED",
								"Failed to verify Google Receipt");
						verificationCompletionListener.dmoInAppReceiptVerificationStatus(resp
								.getStatus());
					}
				}
			} else { //No App Id passed in, try app context
				if (hasAppContext) {
					libSuccess = verifyGooglePurchase(appContextVal, receiptDataString, signatureString, envVal);
					if (libSuccess) {
						if (verificationCompletionListener != null) {
							DMOInAppResponse resp = new DMOInAppResponse(
									InAppClientCodes.GOOGLE_PLAY_RECEIPT_VERIFY_REQ_OK_CODE,
									"GOOGLE_PLAY_RECEIPT_VERIFY_REQ_OK",
									"Google Receipt request is ok");
							verificationCompletionListener
									.dmoInAppReceiptVerificationStatus(resp.getStatus());
						}
					} else {
						if (verificationCompletionListener != null) {
							DMOInAppResponse resp = new DMOInAppResponse(
									InAppClientCodes.GOOGLE_PLAY_RECEIPT_VERIFY_FAILED_CODE,
									"GOOGLE_PLAY_RECEIPT_VERIFY_FAILED",
									"Failed to verify Google Receipt");
							verificationCompletionListener
									.dmoInAppReceiptVerificationStatus(resp.getStatus());
						}
					}
				} else { //No app id or app context, error
					// Only reached when signedData and signature are both present, so this status
					// is sent instead of any request.
					if (verificationCompletionListener != null) {
						DMOInAppResponse resp = new DMOInAppResponse(
								InAppClientCodes.INVALID_REQUEST_FORMAT_CODE,
								"INVALID_REQUEST_FORMAT",
								"Missing appId or appContext attribute");
						verificationCompletionListener.dmoInAppReceiptVerificationStatus(resp.getStatus());
					}
				}
			}

		}
	}

	/**
	 * A JSONException while building the request is swallowed and returns false, which the caller
	 * reports as a failed verification.
	 */
	private boolean verifyAmazonPurchase(String purchaseToken, String userId, Environment env) {
		boolean libSuccess = false;
		try {
			AmazonServerRequest amr = new AmazonServerRequest(purchaseToken, userId);
			amr.createServerRequest();

			// A null env means no environment was given or parsed, so the request goes to PROD.
			if(env instanceof Environment){
				networkQueueInstance.submitServerRequest(amr, networkListener, env);
			}else{
				networkQueueInstance.submitServerRequest(amr, networkListener, Environment.PROD);
			}
			libSuccess = true;

		} catch (JSONException e) {
		}
		return libSuccess;
	}

	/**
	 * Clears an earlier receipt's googleAppId, then stores the package name resolved from the
	 * context in it. A null result fails without a request.
	 */
	private boolean verifyGooglePurchase(Context currentContext, String strReceiptData,
			String strSignature, Environment env) {
		googleAppId = null;
		googleAppId = getAppIdForGooglePlay(currentContext);
		return googleAppId != null && verifyGooglePurchase(strReceiptData, strSignature, env);
	}

	/**
	 * Reads googleAppId instead of taking it as a parameter, so one of the two overloads that set
	 * it must run first.
	 */
	private boolean verifyGooglePurchase(String reciept, String signature, Environment env) {
		boolean libSuccess = false;
		try {
			String googleStyleReceipt = getManimalStyleGooglePurchaseReceipt(reciept, signature);
			GoogleServerRequest gsr = new GoogleServerRequest(googleAppId, googleStyleReceipt);
			gsr.createServerRequest();

			if(env instanceof Environment){
				networkQueueInstance.submitServerRequest(gsr, networkListener, env);
			}else{
				networkQueueInstance.submitServerRequest(gsr, networkListener, Environment.PROD);
			}
			libSuccess = true;

		} catch (JSONException e) {
		}

		return libSuccess;
	}

	/**
	 * Stores the name even when it is null or empty, then submits only if it has at least one
	 * character; e.g. "" leaves googleAppId empty and returns false.
	 */
	private boolean verifyGooglePurchase(String androidPackageName, String strReceiptData,
			String strSignature, Environment env) {
		googleAppId = androidPackageName;
		return googleAppId != null && googleAppId.length() >= 1
				&& verifyGooglePurchase(strReceiptData, strSignature, env);
	}

	public boolean getTestModeOn() {
		return testModeOn;
	}

	/**
	 * Passes the reply's status straight to the current listener; with no listener set, the reply
	 * is dropped.
	 */
	@Override
	public void onNetworkResponse(DMOInAppResponse resp) {
		if (verificationCompletionListener != null) {
			verificationCompletionListener.dmoInAppReceiptVerificationStatus(resp.getStatus());
		}
	}

	/**
	 * onNetworkResponse reads this field when each reply comes in, so a listener swapped here also
	 * receives replies to requests already queued.
	 */
	public void setDMOReceiptVerificationCompletionListener(DMOInAppReceiptVerificationCompletionListener verificationCompletionListener) {
		this.verificationCompletionListener = verificationCompletionListener;
	}

	/**
	 * Turning the flag off only clears it; the listener registered with the queue when it was last
	 * turned on is left in place.
	 */
	public void setTestModeOn(boolean param) {
		testModeOn = param;
		if (testModeOn) {
			networkQueueInstance.setUnitTestListner(this);
		}
	}

	public void setUnitTestListener(UnitTestListener unitTestListener) {
		this.unitTestListener = unitTestListener;
	}

	/**
	 * Forwarded only when a test listener has been set; otherwise the posted JSON is ignored.
	 */
	@Override
	public void utPostJSONRequest(JSONObject jsonRequest) {
		if (unitTestListener != null) {
			unitTestListener.utPostJSONRequest(jsonRequest);
		}
	}

	@Override
	public void utPostNetworkUrl(String url) {
		if (unitTestListener != null) {
			unitTestListener.utPostNetworkUrl(url);
		}
	}

	/**
	 * The platform must equal googlePlayV3 or amazon exactly. A missing platform and an
	 * unsupported value each get their own status. A JSONException thrown while reading keys is
	 * reported as a badly formatted request, after any statuses already sent.
	 */
	public void verifyReceipt(JSONObject jsonObj) {

		try {
			if (jsonObj.has(DMOInAppConstants.PLATFORM)) {
				String platform = jsonObj.getString(DMOInAppConstants.PLATFORM);
				if (platform.equals(DMOInAppConstants.PLATFORM_GOOGLEPLAY)) {
					validateAndVerifyGooglePurchaseReceipt(jsonObj);
				} else if (platform.equals(DMOInAppConstants.PLATFORM_AMAZON)) {
					validateAndVerifyAmazonPurchaseReceipt(jsonObj);
				} else {
					if (verificationCompletionListener != null) {
						DMOInAppResponse resp = new DMOInAppResponse(
								InAppClientCodes.INAPP_PLATFORM_NOT_UNSUPPORTED_CODE,
								"INAPP_PLATFORM_UNSUPPORTED",
								"invalid platform: " + platform);
						verificationCompletionListener.dmoInAppReceiptVerificationStatus(resp
								.getStatus());
					}
				}
			} else {
				if (verificationCompletionListener != null) {
					DMOInAppResponse resp = new DMOInAppResponse(InAppClientCodes.INVALID_PLATFORM_CODE,
							"INVALID_PLATFORM_NAME", "missing platform attribute");
					verificationCompletionListener.dmoInAppReceiptVerificationStatus(resp.getStatus());
				}
			}
		} catch (JSONException ex) {
			if (verificationCompletionListener != null) {
				DMOInAppResponse resp = new DMOInAppResponse(
						InAppClientCodes.INVALID_REQUEST_FORMAT_CODE,
						"INVALID_REQUEST_FORMAT",
						"Badly formatted request json structure");
				verificationCompletionListener.dmoInAppReceiptVerificationStatus(
						resp.getStatus());
			}
		}

	}

}
