package com.beldanix.amsip;

import android.content.Context;
import android.os.PowerManager;

/**
 * A partial wake lock held for a limited time so that a SIP transaction can finish while the
 * device sleeps.
 */
public class AmsipWakeLock {
	private static PowerManager.WakeLock mOutgoingWakeLock;

	public static void configureAmsipWakeLock(Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		mOutgoingWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "amsip:outgoing");
		// Not reference counted: each acquire replaces the previous timeout.
		mOutgoingWakeLock.setReferenceCounted(false);
	}

	/**
	 * Keeps the CPU awake for the given number of milliseconds.
	 */
	public static void acquireOutgoingWakeLock(int millis) {
		if (mOutgoingWakeLock == null)
			return;
		mOutgoingWakeLock.acquire(millis);
	}
}
