/*
 * A single-method interface, so callers and tests can pass a lambda or a method reference.
 */
package com.evtetec.dmo.ct.networking;

/**
 * Hears the answer to a request submitted to the NetworkRequestQueue, on the main thread.
 */
public interface NetworkRequestFinishedListener {
	void onNetworkResponse(DMOInAppResponse resp);
}
