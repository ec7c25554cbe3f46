/*
 * Rate gate for background app-usage reads: it refuses while the UI is visible, permission is
 * missing or a read is busy; otherwise it allows one attempt per 30 seconds.
 */
package com.evnovio.app;

final class UsageCadence {
    static final long INTERVAL_MS = 30_000;

    private long lastAttempt = -1L;

    boolean claim(long now, boolean uiVisible, boolean permitted, boolean busy) {
        synchronized (this) {
            if (uiVisible || !permitted || busy) return false;
            long elapsed = now - lastAttempt;
            // A negative elapsed value, from an earlier timestamp, always allows the attempt.
            if (lastAttempt >= 0 && elapsed >= 0 && elapsed < INTERVAL_MS)
                return false;
            lastAttempt = now;
            return true;
        }
    }
}
