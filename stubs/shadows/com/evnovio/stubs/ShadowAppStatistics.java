/*
 * Stand-in for Android's per-app network statistics service (NetworkStatsManager), which
 * Robolectric does not provide: getSystemService returns null for it. A test records traffic rows
 * (network type, uid, time span, bytes); querySummary sums the rows that overlap the asked window
 * per uid, and queryDetails returns each overlapping row as its own bucket. ShadowStatsContext
 * hands the manager out and ShadowAppStatisticsResult iterates the buckets.
 */
package com.evnovio.stubs;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;

@Implements(NetworkStatsManager.class)
public class ShadowAppStatistics {
    record Row(int type, int uid, long start, long end, long rx, long tx) {}
    private static final List<Row> rows = new CopyOnWriteArrayList<>();
    private static NetworkStatsManager manager;

    /** Records traffic of one uid on ConnectivityManager.TYPE_WIFI or TYPE_MOBILE. */
    public static void add(int type, int uid, long start, long end, long rx, long tx) { rows.add(new Row(type, uid, start, end, rx, tx)); }

    static synchronized NetworkStatsManager manager() {
        if (manager == null) manager = Shadow.newInstanceOf(NetworkStatsManager.class);
        return manager;
    }

    private static List<Row> overlapping(int type, long start, long end) {
        List<Row> out = new ArrayList<>();
        for (Row row : rows) if (row.type() == type && row.start() < end && row.end() > start) out.add(row);
        return out;
    }

    @Implementation protected NetworkStats querySummary(int type, String subscriberId, long start, long end) {
        Map<Integer, Row> sums = new LinkedHashMap<>();
        for (Row row : overlapping(type, start, end))
            sums.merge(row.uid(), new Row(type, row.uid(), start, end, row.rx(), row.tx()),
                    (a, b) -> new Row(type, a.uid(), start, end, a.rx() + b.rx(), a.tx() + b.tx()));
        return ShadowAppStatisticsResult.of(new ArrayList<>(sums.values()));
    }

    @Implementation protected NetworkStats queryDetails(int type, String subscriberId, long start, long end) {
        return ShadowAppStatisticsResult.of(overlapping(type, start, end));
    }

    @Resetter public static void reset() { rows.clear(); }
}
