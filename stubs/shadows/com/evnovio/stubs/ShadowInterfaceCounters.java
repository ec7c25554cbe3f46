/*
 * Stand-in for the device's per-interface byte counters, which Robolectric does not keep
 * (TrafficStats.getRxBytes/getTxBytes(iface) throw "TrafficStats not initialized" under it). A
 * test sets an interface's received and sent totals; an unknown interface reports -1, Android's
 * "unsupported".
 */
package com.evnovio.stubs;

import android.net.TrafficStats;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowTrafficStats;

@Implements(TrafficStats.class)
public class ShadowInterfaceCounters extends ShadowTrafficStats {
    private static final Map<String, long[]> counters = new ConcurrentHashMap<>();

    public static void set(String iface, long rx, long tx) { counters.put(iface, new long[]{rx, tx}); }

    @Implementation protected static long getRxBytes(String iface) { long[] c = counters.get(iface); return c == null ? -1 : c[0]; }
    @Implementation protected static long getTxBytes(String iface) { long[] c = counters.get(iface); return c == null ? -1 : c[1]; }

    @Resetter public static void clear() { counters.clear(); }
}
