/*
 * STAND-IN, not the real thing: the receipt verification server is a billing service that can't
 * be had here. This plain replacement reads the library's JSON requests and answers in the form
 * that NetworkRequestQueue reads. It answers unpaid ("not verified"); only a test's own call of
 * accept on this instance makes a receipt come back verified.
 */
package com.evtetec.dmo.ct.stubs;

import com.evtetec.dmo.ct.iap.api.DMOInAppConstants;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ReceiptVerificationServerStandIn {
	public static final int VERIFIED_CODE = 0;
	public static final int NOT_VERIFIED_CODE = 1;
	public static final int FORMAT_ERROR_CODE = 2;

	private final HttpServer server;
	private final Set<String> accepted = ConcurrentHashMap.newKeySet();

	/**
	 * Starts listening on 127.0.0.1; port 0 takes a free port.
	 */
	public ReceiptVerificationServerStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/**
	 * A Google receipt is named by its signedData, an Amazon one by its purchase-token.
	 */
	public void accept(String receipt) {
		accepted.add(receipt);
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String receipt;
		try {
			receipt = receiptOf(new JSONObject(
					new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		} catch (JSONException e) {
			receipt = null;
		}
		JSONObject answer = new JSONObject();
		try {
			if (receipt == null) {
				answer.put("code", FORMAT_ERROR_CODE).put("status", "INVALID_RECEIPT_FORMAT")
						.put("message", "The request lacks what a verification needs");
			} else if (accepted.contains(receipt)) {
				answer.put("code", VERIFIED_CODE).put("status", "RECEIPT_VERIFIED")
						.put("message", "Receipt verified");
			} else {
				answer.put("code", NOT_VERIFIED_CODE).put("status", "RECEIPT_NOT_VERIFIED")
						.put("message", "Receipt not verified");
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * The receipt to verify, or null when the request lacks what a verification needs.
	 */
	private static String receiptOf(JSONObject request) throws JSONException {
		String platform = request.optString(DMOInAppConstants.PLATFORM);
		if (platform.equals(DMOInAppConstants.PLATFORM_GOOGLEPLAY)) {
			JSONObject receipt = new JSONObject(request.getString(DMOInAppConstants.RECEIPT));
			String signedData = receipt.optString(DMOInAppConstants.SIGNED_DATA);
			boolean complete = !request.optString(DMOInAppConstants.APP_ID).isEmpty()
					&& !signedData.isEmpty()
					&& !receipt.optString(DMOInAppConstants.SIGNATURE).isEmpty();
			return complete ? signedData : null;
		} else if (platform.equals(DMOInAppConstants.PLATFORM_AMAZON)) {
			String purchaseToken = request.optString(DMOInAppConstants.PURCHASE_TOKEN);
			boolean complete = !purchaseToken.isEmpty()
					&& !request.optString(DMOInAppConstants.USER_ID).isEmpty();
			return complete ? purchaseToken : null;
		}
		return null;
	}

	/**
	 * By hand: mvn -q test-compile exec:java -Dexec.classpathScope=test
	 * -Dexec.mainClass=com.evtetec.dmo.ct.stubs.ReceiptVerificationServerStandIn -Dexec.args=PORT
	 */
	public static void main(String[] args) throws IOException {
		ReceiptVerificationServerStandIn standIn =
				new ReceiptVerificationServerStandIn(Integer.parseInt(args[0]));
		System.out.println("Stand-in receipt verification server on http://127.0.0.1:"
				+ standIn.getPort() + "/");
	}
}
