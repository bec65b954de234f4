/*
 * Resolves each verification server to a URL; environments.properties is read once, when the enum
 * initializes, and an IOException there becomes ExceptionInInitializerError.
 */
package com.evtetec.dmo.ct.networking;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The receipt verification servers. Each one's URL is the system property dmo.iap.url.NAME, or
 * else the same key in environments.properties beside this class.
 */
public enum Environment {
	PROD, QA, DEV;

	private static final Properties URLS = new Properties();

	static {
		try (InputStream in = Environment.class.getResourceAsStream("environments.properties")) {
			URLS.load(in);
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public String getUrl() {
		String key = "dmo.iap.url." + name();
		// The system property is checked on every call, so one set after class loading still wins;
		// the result is null when neither source has the key.
		return System.getProperty(key, URLS.getProperty(key));
	}
}
