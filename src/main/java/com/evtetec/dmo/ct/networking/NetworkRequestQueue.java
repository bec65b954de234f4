/*
 * getInstance creates the process-wide queue on its first call; later contexts are ignored.
 * submitServerRequest reads the URL and the prebuilt JSON and tells the optional unit-test
 * listener, then hands the work to the worker thread. That thread runs post and posts the result
 * to the main looper. post writes the body and reads the whole answer, and it turns every
 * exception into a failure response, so each request yields one response even when the server is
 * unreachable.
 */
package com.evtetec.dmo.ct.networking;

import android.content.Context;
import android.os.Handler;

import com.evtetec.dmo.ct.iap.api.UnitTestListener;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One queue for the process. It POSTs each request's JSON to its environment's server on a
 * thread of its own and hands the server's answer, or a failure, to the request's listener on
 * the main thread of the first context given.
 */
public class NetworkRequestQueue {
	/**
	 * Used for both the connect and the read, so a silent server fails after at most 30 s for
	 * each.
	 */
	private static final int TIMEOUT_MILLIS = 30000;
	private static NetworkRequestQueue queueInstance = null;

	/**
	 * One worker thread, so requests go out one at a time in the order submitted.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Handler mainHandler;
	/**
	 * Read only in submitServerRequest, on the caller's thread; null skips the test hooks.
	 */
	private UnitTestListener unitTestListener = null;

	private NetworkRequestQueue(Context context) {
		// There is one main looper per process, so the first context's looper serves every later
		// caller.
		mainHandler = new Handler(context.getMainLooper());
	}

	/**
	 * Synchronized so that two threads making the first call still create only one queue.
	 */
	public static synchronized NetworkRequestQueue getInstance(Context context) {
		if (queueInstance == null) {
			queueInstance = new NetworkRequestQueue(context);
		}
		return queueInstance;
	}

	public void setUnitTestListner(UnitTestListener unitTestListener) {
		this.unitTestListener = unitTestListener;
	}

	/**
	 * The request must have been built with createServerRequest. The unit test listener hears
	 * the URL and the JSON on the caller's thread; the request goes out on the queue's.
	 */
	public void submitServerRequest(ServerRequest request,
			NetworkRequestFinishedListener listener, Environment env) {
		String url = env.getUrl();
		// Both are read before queuing, so later changes to the URL property do not touch this
		// request; the field is null unless createServerRequest ran.
		JSONObject json = request.serverRequest;
		if (unitTestListener != null) {
			unitTestListener.utPostNetworkUrl(url);
			unitTestListener.utPostJSONRequest(json);
		}
		executor.execute(() -> {
			DMOInAppResponse resp = post(url, json);
			// Posting to the main handler moves the callback off the worker thread; the listener
			// never runs on the worker.
			mainHandler.post(() -> listener.onNetworkResponse(resp));
		});
	}

	/**
	 * Reads the server's answer {"code": int, "status": name, "message": text}. Whatever stops
	 * that gives a SERVER_REQUEST_FAILED response.
	 */
	private DMOInAppResponse post(String url, JSONObject json) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			connection.setDoOutput(true);
			// Closing this stream finishes the body before the answer is requested.
			try (OutputStream out = connection.getOutputStream()) {
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			}
			// getInputStream throws an IOException for an HTTP error status.
			try (InputStream in = connection.getInputStream();
					Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
				JSONObject answer = new JSONObject(scanner.next());
				// getInt and getString throw JSONException when a key is missing or mistyped,
				// which also ends in the failure response.
				return new DMOInAppResponse(answer.getInt("code"), answer.getString("status"),
						answer.getString("message"));
			}
		} catch (Exception e) {
			// The message appends the exception's toString, so the listener sees the cause's class
			// and text.
			return new DMOInAppResponse(InAppClientCodes.SERVER_REQUEST_FAILED_CODE,
					"SERVER_REQUEST_FAILED", "Receipt verification request failed: " + e);
		} finally {
			if (connection != null) {
				// Runs on success and on failure alike, releasing the connection in both cases.
				connection.disconnect();
			}
		}
	}
}
