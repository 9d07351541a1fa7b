/*
 * Keeps one partial wake lock in a static field shared by every caller, held from acquire until
 * release.
 */
package com.telvalio.app.utils;

import android.content.Context;
import android.os.PowerManager;

/**
 * One app-wide wake lock that keeps the CPU running between acquire and release.
 */
public abstract class WakeLocker {

    private static PowerManager.WakeLock wakeLock;

    public static void acquire(Context context) {
        // Acquiring again while the lock is held does nothing, so a single release frees it.
        if (wakeLock != null && wakeLock.isHeld())
            return;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "telvalio:WakeLock");
        wakeLock.acquire();
    }

    public static void release() {
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();
        // Cleared so that the next acquire creates a new lock.
        wakeLock = null;
    }
}
