/*
 * Stand-in for the system's service registry entry of NetworkStatsManager: every context hands
 * out the statistics stand-in of ShadowAppStatistics for "netstats", and the rest as Robolectric
 * does.
 */
package com.evnovio.stubs;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowStatsContext extends ShadowContextImpl {
    @Implementation @Override protected Object getSystemService(String name) {
        return Context.NETWORK_STATS_SERVICE.equals(name) ? ShadowAppStatistics.manager() : super.getSystemService(name);
    }
}
