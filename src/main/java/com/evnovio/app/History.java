/*
 * Builds a time series of combined received and sent bytes for a set of UIDs from Android's
 * per-UID network statistics. app queries Wi-Fi, mobile or both, and hands every matching
 * statistics bucket to distribute. distribute spreads those bytes over fixed-width chart buckets
 * in proportion to their overlap. NaN marks buckets with no known data, and the available flag
 * tells callers whether any query failed.
 */
package com.evnovio.app;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.ConnectivityManager;

import java.util.Arrays;
import java.util.Set;

final class History {
    /**
     * values holds bytes per chart bucket. available is false when a queried network type returned
     * null or threw, and untouched buckets then stay NaN.
     */
    record Series(double[] values, boolean available) {}

    /**
     * Per-app traffic for the given UIDs, spread over fixed-width buckets.
     * networkType 1 limits the query to Wi-Fi, 2 to mobile; any other value queries both.
     */
    static Series app(Context context, Set<Integer> uids, int networkType,
                      long start, long end, long bucketMillis) {
        // This is ceiling division with a minimum of one bucket: a 25-hour range with 1-hour
        // buckets gives 25 buckets, and an empty or reversed range gives 1.
        int count = (int) Math.max(1, (end - start + bucketMillis - 1) / bucketMillis);
        double[] values = new double[count];
        Arrays.fill(values, Double.NaN);
        NetworkStatsManager manager = context.getSystemService(NetworkStatsManager.class);
        boolean available = true;
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            if (networkType == 1 && type != ConnectivityManager.TYPE_WIFI) continue;
            if (networkType == 2 && type != ConnectivityManager.TYPE_MOBILE) continue;
            // Try-with-resources closes the stats even when iteration throws. Any exception marks
            // the whole series unavailable, but bytes already added from the other network type
            // are kept.
            try (NetworkStats stats = manager.queryDetails(type, null, start, end)) {
                if (stats == null) { available = false; continue; }
                NetworkStats.Bucket bucket = new NetworkStats.Bucket();
                while (stats.hasNextBucket()) {
                    // A failed read or a UID outside the set skips that bucket.
                    if (!stats.getNextBucket(bucket) || !uids.contains(bucket.getUid())) continue;
                    distribute(values, start, end, bucketMillis, bucket.getStartTimeStamp(),
                            bucket.getEndTimeStamp(), bucket.getRxBytes() + bucket.getTxBytes());
                }
            } catch (Exception exception) {
                available = false;
            }
        }
        // Real quiet periods are measured zeroes. Missing permissions/Android
        // history availability must remain absent rather than look measured.
        if (available) {
            for (int i = 0; i < values.length; i++) {
                if (Double.isNaN(values[i])) values[i] = 0;
            }
        }
        return new Series(values, available);
    }

    static void distribute(double[] values, long chartStart, long chartEnd,
                           long bucketMillis, long bucketStart, long bucketEnd, long bytes) {
        // Zero-length or reversed buckets and negative byte counts are ignored, which also avoids
        // dividing by zero below.
        if (bucketEnd <= bucketStart || bytes < 0) return;
        for (int i = 0; i < values.length; i++) {
            // The overlap is clipped to the chart bucket and the chart end. With 1-hour chart
            // buckets from 0, a 30–90 minute bucket of 1000 bytes gives 500 to bucket 0 and 500 to
            // bucket 1.
            long start = Math.max(bucketStart, chartStart + i * bucketMillis);
            long end = Math.min(bucketEnd, Math.min(chartEnd, chartStart + (i + 1) * bucketMillis));
            if (end > start) {
                // A genuine bucket with zero bytes remains zero, but a bucket
                // without any Android statistics remains unknown.
                if (Double.isNaN(values[i])) values[i] = 0;
                // The share is computed in double, so small fractions of a byte are not truncated
                // away.
                values[i] += bytes * (double) (end - start) / (bucketEnd - bucketStart);
            }
        }
    }
}
