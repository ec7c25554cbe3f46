/*
 * Stand-in for the result of a NetworkStatsManager query (see ShadowAppStatistics): it hands the
 * recorded rows out one bucket at a time.
 */
package com.evnovio.stubs;

import android.app.usage.NetworkStats;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@Implements(NetworkStats.class)
public class ShadowAppStatisticsResult {
    private List<ShadowAppStatistics.Row> buckets;
    private int next;

    static NetworkStats of(List<ShadowAppStatistics.Row> buckets) {
        NetworkStats stats = Shadow.newInstanceOf(NetworkStats.class);
        ((ShadowAppStatisticsResult) Shadow.extract(stats)).buckets = buckets;
        return stats;
    }

    @Implementation protected boolean hasNextBucket() { return next < buckets.size(); }

    /**
     * Fills only the uid, begin and end times and rx/tx bytes. Unlike Android, packet counts and
     * the other bucket fields keep whatever the bucket already held.
     */
    @Implementation protected boolean getNextBucket(NetworkStats.Bucket bucket) {
        if (!hasNextBucket()) return false;
        ShadowAppStatistics.Row row = buckets.get(next++);
        ReflectionHelpers.setField(bucket, "mUid", row.uid());
        ReflectionHelpers.setField(bucket, "mBeginTimeStamp", row.start());
        ReflectionHelpers.setField(bucket, "mEndTimeStamp", row.end());
        ReflectionHelpers.setField(bucket, "mRxBytes", row.rx());
        ReflectionHelpers.setField(bucket, "mTxBytes", row.tx());
        return true;
    }

    @Implementation protected void close() {}
}
