/*
 * Robolectric tests that drive DMOInAppReceiptVerification against
 * ReceiptVerificationServerStandIn, a local HTTP server started fresh for each test. Setup clears
 * the verifier's static fields and points every Environment URL at that server through system
 * properties. It then makes a verifier whose listener appends to heard. A sent receipt yields two
 * statuses in order, the client's request-ok code and then the server's answer, which next
 * collects by idling the main looper. A refused receipt yields one status before verifyReceipt
 * returns.
 */
package com.evtetec.dmo.ct.iap.api;

import static com.evtetec.dmo.ct.iap.api.DMOInAppConstants.*;
import static com.evtetec.dmo.ct.networking.InAppClientCodes.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.evtetec.dmo.ct.networking.DMOInAppStatus;
import com.evtetec.dmo.ct.networking.Environment;
import com.evtetec.dmo.ct.stubs.ReceiptVerificationServerStandIn;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DMOInAppReceiptVerificationTest {
	/**
	 * The Robolectric application serves as the verifier's context and as the APP_CONTEXT value
	 * whose package name becomes the appId.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Statuses heard by the listener given to getInstance, in arrival order; next and
	 * assertRefused take them from the head.
	 */
	private final Deque<DMOInAppStatus> heard = new ArrayDeque<>();
	/**
	 * Filled by the listener set in recordRequests, one entry per request in submission order.
	 */
	private final List<String> urls = new ArrayList<>();
	private final List<JSONObject> requests = new ArrayList<>();
	private ReceiptVerificationServerStandIn server;
	private DMOInAppReceiptVerification verifier;

	@Before
	public void startAppAndServer() throws Exception {
		// Each test starts as a new app process would, with none of the verifier's static state.
		for (Field field : DMOInAppReceiptVerification.class.getDeclaredFields()) {
			// Booleans are reset to false and every other static field to null, so getInstance
			// below builds a new verifier rather than returning the last test's.
			if (Modifier.isStatic(field.getModifiers())) {
				field.setAccessible(true);
				field.set(null, field.getType() == boolean.class ? false : null);
			}
		}
		// Port 0 lets the system pick a free port, which getPort then reports.
		server = new ReceiptVerificationServerStandIn(0);
		for (Environment env : Environment.values()) {
			// Set before the verifier exists, and read by Environment.getUrl on each call, so
			// every environment reaches this server.
			System.setProperty("dmo.iap.url." + env, url(env));
		}
		verifier = DMOInAppReceiptVerification.getInstance(app, heard::add);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private String url(Environment env) {
		return "http://127.0.0.1:" + server.getPort() + "/" + env;
	}

	private static JSONObject google(String signedData, String signature) throws JSONException {
		// Carries neither APP_ID nor APP_CONTEXT; each test adds the one it needs, and without
		// either the verifier refuses with INVALID_REQUEST_FORMAT_CODE.
		return new JSONObject().put(PLATFORM, PLATFORM_GOOGLEPLAY).put(SIGNED_DATA, signedData)
				.put(SIGNATURE, signature);
	}

	private static JSONObject amazon(String purchaseToken, String userId) throws JSONException {
		return new JSONObject().put(PLATFORM, PLATFORM_AMAZON).put(PURCHASE_TOKEN, purchaseToken)
				.put(USER_ID, userId);
	}

	/** The next status in the queue, letting the main looper deliver the server's answer. */
	private static DMOInAppStatus next(Deque<DMOInAppStatus> statuses) throws InterruptedException {
		// Up to 1000 rounds of 10 ms, about 10 s in all. Each round idles the main looper so the
		// callback posted there can run. On timeout poll gives null, the caller's getCode throws,
		// and the test fails.
		for (int i = 0; i < 1000 && statuses.isEmpty(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return statuses.poll();
	}

	private DMOInAppStatus verify(JSONObject receipt, int requestOkCode) throws InterruptedException {
		// The first status must be the platform's request-ok code; the second, returned here, is
		// the server's answer or a failure.
		verifier.verifyReceipt(receipt);
		assertEquals(requestOkCode, next(heard).getCode());
		return next(heard);
	}

	private void recordRequests() {
		// Test mode and the unit-test listener together make each URL and JSON request handed to
		// the network queue land in urls and requests.
		verifier.setTestModeOn(true);
		verifier.setUnitTestListener(new UnitTestListener() {
			@Override
			public void utPostJSONRequest(JSONObject jsonObject) {
				requests.add(jsonObject);
			}

			@Override
			public void utPostNetworkUrl(String url) {
				urls.add(url);
			}
		});
	}

	private void assertRefused(JSONObject receipt, int code) {
		// There is no waiting here: the refusal must already be heard when verifyReceipt returns,
		// and nothing may follow it.
		verifier.verifyReceipt(receipt);
		assertEquals(code, heard.poll().getCode());
		assertTrue(heard.isEmpty());
	}

	@Test
	public void googleReceiptByAppIdIsNotVerified() throws Exception {
		// The server answers RECEIPT_NOT_VERIFIED for any complete receipt whose signedData was
		// not passed to accept.
		DMOInAppStatus answer = verify(google("data", "sig").put(APP_ID, "com.example.game"),
				GOOGLE_PLAY_RECEIPT_VERIFY_REQ_OK_CODE);
		assertEquals(ReceiptVerificationServerStandIn.NOT_VERIFIED_CODE, answer.getCode());
		assertEquals("RECEIPT_NOT_VERIFIED", answer.getStatus());
	}

	@Test
	public void googleReceiptByAppContextIsNotVerified() throws Exception {
		assertEquals(ReceiptVerificationServerStandIn.NOT_VERIFIED_CODE, verify(
				google("data", "sig").put(APP_CONTEXT, app), GOOGLE_PLAY_RECEIPT_VERIFY_REQ_OK_CODE)
				.getCode());
	}

	@Test
	public void amazonReceiptIsNotVerified() throws Exception {
		assertEquals(ReceiptVerificationServerStandIn.NOT_VERIFIED_CODE,
				verify(amazon("token", "user"), AMAZON_RECEIPT_VERIFY_REQ_OK_CODE).getCode());
	}

	@Test
	public void receiptThatTheServerAcceptsIsVerified() throws Exception {
		// The server keys a Google receipt by its signedData, so this marks the receipt sent below
		// as verified.
		server.accept("data");
		assertEquals(ReceiptVerificationServerStandIn.VERIFIED_CODE, verify(
				google("data", "sig").put(APP_ID, "com.example.game"),
				GOOGLE_PLAY_RECEIPT_VERIFY_REQ_OK_CODE).getCode());
	}

	@Test
	public void serverFormatErrorReachesTheAppUnchanged() throws Exception {
		// An empty signature passes the client, which still reports the request-ok code, but the
		// server finds the receipt incomplete; its code, status and message reach the listener as
		// the server sent them.
		DMOInAppStatus answer = verify(google("data", "").put(APP_ID, "com.example.game"),
				GOOGLE_PLAY_RECEIPT_VERIFY_REQ_OK_CODE);
		assertEquals(ReceiptVerificationServerStandIn.FORMAT_ERROR_CODE, answer.getCode());
		assertEquals("INVALID_RECEIPT_FORMAT", answer.getStatus());
		assertEquals("The request lacks what a verification needs", answer.getMessage());
	}

	@Test
	public void withNoServerTheListenerHearsTheFailure() throws Exception {
		// With the server stopped the connection fails, and the queue reports
		// SERVER_REQUEST_FAILED_CODE after the request-ok code.
		server.stop();
		assertEquals(SERVER_REQUEST_FAILED_CODE,
				verify(amazon("token", "user"), AMAZON_RECEIPT_VERIFY_REQ_OK_CODE).getCode());
	}

	@Test
	public void refusesWhatIsWrongEachWithItsStatus() throws Exception {
		// In org.json, putting null removes a key. Each case below therefore lacks or spoils one
		// thing: the platform, a known platform, signedData, signature, purchase token or user id.
		// The last two cases have no app id or context, then an empty app id.
		assertRefused(new JSONObject().put(SIGNED_DATA, "data"), INVALID_PLATFORM_CODE);
		assertRefused(google("data", "sig").put(PLATFORM, "itunes"),
				INAPP_PLATFORM_NOT_UNSUPPORTED_CODE);
		assertRefused(google("data", "sig").put(APP_ID, "a").put(SIGNED_DATA, null),
				INVALID_SIGNED_DATA_CODE);
		assertRefused(google("data", "sig").put(APP_ID, "a").put(SIGNATURE, null),
				INVALID_SIGNATURE_CODE);
		assertRefused(amazon("token", "user").put(PURCHASE_TOKEN, null), INVALID_PURCHASE_TOKEN_CODE);
		assertRefused(amazon("token", "user").put(USER_ID, null), INVALID_USERID_CODE);
		assertRefused(google("data", "sig"), INVALID_REQUEST_FORMAT_CODE);
		assertRefused(google("data", "sig").put(APP_ID, ""), GOOGLE_PLAY_RECEIPT_VERIFY_FAILED_CODE);
		// The refused empty appId does not stand in for the context's package name afterwards.
		assertEquals(ReceiptVerificationServerStandIn.NOT_VERIFIED_CODE, verify(
				google("data", "sig").put(APP_CONTEXT, app), GOOGLE_PLAY_RECEIPT_VERIFY_REQ_OK_CODE)
				.getCode());
	}

	@Test
	public void testModeHandsTheAppEachRequest() throws Exception {
		recordRequests();
		assertTrue(verifier.getTestModeOn());
		verifier.verifyReceipt(google("data", "sig").put(APP_CONTEXT, app));
		verifier.verifyReceipt(google("data", "sig").put(APP_ID, "com.example.game"));
		verifier.verifyReceipt(amazon("token", "user"));
		verifier.verifyReceipt(google("data", "sig").put(APP_CONTEXT, app));
		// No receipt names an ENVIRONMENT, so all four go to PROD.
		String prod = url(Environment.PROD);
		assertEquals(Arrays.asList(prod, prod, prod, prod), urls);

		JSONObject byContext = requests.get(0);
		assertEquals(PLATFORM_GOOGLEPLAY, byContext.getString(PLATFORM));
		// Given only APP_CONTEXT, the verifier sends the context's package name as the appId.
		assertEquals(app.getPackageName(), byContext.getString(APP_ID));
		assertEquals(GOOGLE_API_VERSION, byContext.getString(INAPP_API_VERSION));
		// The receipt travels as a JSON string inside the request, holding signedData and
		// signature.
		JSONObject receipt = new JSONObject(byContext.getString(RECEIPT));
		assertEquals("data", receipt.getString(SIGNED_DATA));
		assertEquals("sig", receipt.getString(SIGNATURE));
		assertEquals("com.example.game", requests.get(1).getString(APP_ID));

		JSONObject byAmazon = requests.get(2);
		assertEquals(PLATFORM_AMAZON, byAmazon.getString(PLATFORM));
		assertEquals("token", byAmazon.getString(PURCHASE_TOKEN));
		assertEquals("user", byAmazon.getString(USER_ID));
		assertEquals(AMAZON_API_VERSION, byAmazon.getString(INAPP_API_VERSION));
		// An appId from an earlier receipt does not stand in for the context's package name.
		assertEquals(app.getPackageName(), requests.get(3).getString(APP_ID));
	}

	@Test
	public void environmentChoosesTheServer() throws Exception {
		recordRequests();
		// ENVIRONMENT may be a name or an Environment value; an unknown name such as STAGING falls
		// back to PROD, as the expected list shows.
		verifier.verifyReceipt(amazon("token", "user").put(ENVIRONMENT, "QA"));
		verifier.verifyReceipt(amazon("token", "user").put(ENVIRONMENT, Environment.DEV));
		verifier.verifyReceipt(google("data", "sig").put(APP_ID, "a").put(ENVIRONMENT, "STAGING"));
		verifier.verifyReceipt(google("data", "sig").put(APP_ID, "a").put(ENVIRONMENT, Environment.QA));
		assertEquals(Arrays.asList(url(Environment.QA), url(Environment.DEV),
				url(Environment.PROD), url(Environment.QA)), urls);
	}

	@Test
	public void onlyTheSwappedInListenerHears() throws Exception {
		Deque<DMOInAppStatus> swapped = new ArrayDeque<>();
		// The new listener replaces the one given to getInstance, so heard must stay empty.
		verifier.setDMOReceiptVerificationCompletionListener(swapped::add);
		verifier.verifyReceipt(amazon("token", "user"));
		assertEquals(AMAZON_RECEIPT_VERIFY_REQ_OK_CODE, next(swapped).getCode());
		assertEquals(ReceiptVerificationServerStandIn.NOT_VERIFIED_CODE, next(swapped).getCode());
		assertTrue(heard.isEmpty());
	}
}
