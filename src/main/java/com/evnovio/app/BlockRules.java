/*
 * Stores per-transport sets of blocked entries in the settings preferences and picks the set for
 * the active network. migrate first copies the single legacy blocked set into both transport keys
 * once, and read runs it before every load.
 */
package com.evnovio.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

final class BlockRules {
    static final String WIFI = "blocked_wifi", MOBILE = "blocked_mobile";
    static SharedPreferences prefs(Context c) { return c.getSharedPreferences("settings", Context.MODE_PRIVATE); }
    /**
     * Synchronized so concurrent callers in one process copy the legacy set at most once before
     * the transport_rules flag is set.
     */
    static synchronized void migrate(Context c) {
        SharedPreferences p = prefs(c); if (p.getBoolean("transport_rules", false)) return;
        Set<String> legacy = new HashSet<>(p.getStringSet("blocked", Collections.emptySet()));
        p.edit().putStringSet(WIFI, legacy).putStringSet(MOBILE, new HashSet<>(legacy)).putBoolean("transport_rules", true).apply();
    }
    /**
     * Returns a copy, because the set handed out by SharedPreferences must not be modified.
     */
    static Set<String> read(Context c, String key) { migrate(c); return new HashSet<>(prefs(c).getStringSet(key, Collections.emptySet())); }
    static void save(Context c, Set<String> wifi, Set<String> mobile) {
        Set<String> union = new HashSet<>(wifi); union.addAll(mobile);
        // The union is also written to the legacy blocked key, so it always holds every entry from
        // both sets.
        prefs(c).edit().putStringSet(WIFI, new HashSet<>(wifi)).putStringSet(MOBILE, new HashSet<>(mobile))
                .putStringSet("blocked", union).putBoolean("transport_rules", true).apply();
    }
    static Set<String> forConnection(Context c, int conn) {
        Set<String> wifi = read(c, WIFI), mobile = read(c, MOBILE);
        // Code 3 blocks nothing; code 0 blocks the union, so wifi {a} and mobile {b} give {a, b}.
        if (conn == 1) return wifi; if (conn == 2) return mobile; if (conn == 3) return new HashSet<>();
        wifi.addAll(mobile); return wifi;
    }
    // 0 = unknown, VPN or both transports, 1 = Wi-Fi, 2 = mobile, 3 = other.
    static int connection(Context c) {
        ConnectivityManager cm = c.getSystemService(ConnectivityManager.class);
        NetworkCapabilities cap = cm.getNetworkCapabilities(cm.getActiveNetwork());
        if (cap == null) return 0; boolean w = cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI), m = cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
        // The Wi-Fi-only and cellular-only tests come first, so a network also reporting VPN gives
        // 0 only when it has neither or both of them.
        return w && !m ? 1 : m && !w ? 2 : cap.hasTransport(NetworkCapabilities.TRANSPORT_VPN) || (w && m) ? 0 : 3;
    }

}
