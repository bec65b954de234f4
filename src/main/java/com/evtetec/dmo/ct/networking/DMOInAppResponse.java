/*
 * Wraps one DMOInAppStatus built from a code, status name and message, which the queue hands to
 * its listener.
 */
package com.evtetec.dmo.ct.networking;

/**
 * A response of the library or of the server, carrying its status.
 */
public class DMOInAppResponse {
	private final DMOInAppStatus status;

	public DMOInAppResponse(int code, String status, String message) {
		this.status = new DMOInAppStatus(code, status, message);
	}

	public DMOInAppStatus getStatus() {
		return status;
	}
}
