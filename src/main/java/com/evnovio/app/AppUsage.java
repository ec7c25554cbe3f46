/*
 * Sums per-uid received and sent bytes over a time window, kept apart for Wi-Fi and mobile, from
 * NetworkStatsManager summaries. permitted reports whether the usage-stats app op is allowed for
 * this app.
 */
package com.evnovio.app;

import android.app.AppOpsManager;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.ConnectivityManager;

import java.util.HashMap;
import java.util.Map;

final class AppUsage {
    record Bytes(long rx, long tx) { long total() { return rx + tx; } }

    static boolean permitted(Context c) {
        return c.getSystemService(AppOpsManager.class).unsafeCheckOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), c.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }


    /**
     * The two availability flags let callers tell a failed or null query apart from one that found
     * no traffic.
     */
    record Result(Map<Integer, Bytes> wifi, Map<Integer, Bytes> mobile, boolean wifiAvailable,
                  boolean mobileAvailable, long start, long end) {}

    static Result read(Context c, long start, long end) {
        Map<Integer, Bytes> wifi = new HashMap<>(), mobile = new HashMap<>();
        NetworkStatsManager m = c.getSystemService(NetworkStatsManager.class);
        boolean wifiAvailable = readNetwork(m, ConnectivityManager.TYPE_WIFI, start, end, wifi);
        boolean mobileAvailable = readNetwork(m, ConnectivityManager.TYPE_MOBILE, start, end, mobile);
        return new Result(wifi, mobile, wifiAvailable, mobileAvailable, start, end);
    }

    private static boolean readNetwork(NetworkStatsManager m, int type, long start, long end,
                                       Map<Integer, Bytes> totals) {
        // Passing null for the subscriber asks for the summary without naming a mobile
        // subscription.
        try (NetworkStats s = m.querySummary(type, null, start, end)) {
            if (s == null) return false;
            // One Bucket is reused for every row, so only its values are copied into totals.
            NetworkStats.Bucket b = new NetworkStats.Bucket();
            while (s.hasNextBucket()) if (s.getNextBucket(b)) add(totals, b.getUid(), b.getRxBytes(), b.getTxBytes());
            return true;
        } catch (Exception ignored) { totals.clear(); return false; }
    }

    static void add(Map<Integer, Bytes> totals, int uid, long rx, long tx) {
        // Rows with negative counts are skipped, and repeat uids are summed: (100, 50) then (20,
        // 5) give (120, 55).
        if (rx < 0 || tx < 0) return;
        Bytes old = totals.getOrDefault(uid, new Bytes(0, 0));
        totals.put(uid, new Bytes(old.rx() + rx, old.tx() + tx));
    }
}
