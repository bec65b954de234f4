/*
 * Callback that delivers each verification status to the caller.
 */
package com.evtetec.dmo.ct.iap.api;

import com.evtetec.dmo.ct.networking.DMOInAppStatus;

public interface DMOInAppReceiptVerificationCompletionListener {
		void dmoInAppReceiptVerificationStatus(DMOInAppStatus dmoInappStatus);
	}
