/*
 * Immutable holder of a code, status name and message; the constructor is package-private, so
 * outside this package instances come only from DMOInAppResponse.
 */
package com.evtetec.dmo.ct.networking;

/**
 * What the completion listener hears: a code, the status name and a message.
 */
public class DMOInAppStatus {
	private final int code;
	private final String status;
	private final String message;

	DMOInAppStatus(int code, String status, String message) {
		this.code = code;
		this.status = status;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}
}
