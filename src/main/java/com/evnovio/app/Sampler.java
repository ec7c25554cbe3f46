package com.evnovio.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.SystemClock;

import java.util.concurrent.ConcurrentHashMap;

final class Sampler {
    static final String UNNAMED = "__unidentified_wifi__";
    volatile String currentSsid;

    static String display(String name, boolean arabic) {
        if (UNNAMED.equals(name)) return arabic ? "Wi-Fi دون اسم" : "Unnamed Wi-Fi";
        return name;
    }

    private final Context context;
    private final Ledger ledger;
    private final ConnectivityManager manager;
    private final ConnectivityManager.NetworkCallback callback;
    private final ConcurrentHashMap<Network, NetworkCapabilities> wifi = new ConcurrentHashMap<>();
    private String previousKey; private long rx=-1, tx=-1, previousWall, previousElapsed; private String status="starting"; private long lastReport;

    Sampler(Context context, Ledger ledger) {
        this.context=context; this.ledger=ledger; manager=context.getSystemService(ConnectivityManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) callback = new ConnectivityManager.NetworkCallback(ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO) {
            public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities){ wifi.put(network, capabilities); }
            public void onLost(Network network){ wifi.remove(network); }
        };
        else callback = new ConnectivityManager.NetworkCallback() {
            public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities){ wifi.put(network, capabilities); }
            public void onLost(Network network){ wifi.remove(network); }
        };
        manager.registerNetworkCallback(new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(), callback);
    }
    void close(){ manager.unregisterNetworkCallback(callback); }

    void sample() {
        sampleCounters();
        long now=SystemClock.elapsedRealtime();
        if (now-lastReport<60_000 && lastReport!=0) return;
        Diagnostics.event(context, "sampler "+status); lastReport=now;
    }

    private void sampleCounters() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) { status="per_interface_counters_require_android_12"; reset(); return; }
        String key=null, iface=null, ssidName=null;
        for (Network network : wifi.keySet()) {
            NetworkCapabilities capabilities = wifi.get(network);
            if (capabilities==null || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue;
            WifiInfo info = capabilities.getTransportInfo() instanceof WifiInfo ? (WifiInfo)capabilities.getTransportInfo() : null;
            String ssid = context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED && context.getSystemService(LocationManager.class).isLocationEnabled() && info!=null ? info.getSSID() : null;
            LinkProperties props=manager.getLinkProperties(network);
            if (props==null || props.getInterfaceName()==null) continue;
            boolean blankSsid = ssid == null || ssid.equals("<unknown ssid>") || ssid.isEmpty();
            if (blankSsid) ssid = UNNAMED;
            if (key!=null) {
                status = "multiple_wifi_interfaces";
                reset();
                return;
            }
            if (ssid.startsWith("\"") && ssid.endsWith("\"")) ssid = ssid.substring(1, ssid.length()-1);
            ssidName=ssid; iface=props.getInterfaceName(); key=ssid+"\u0000"+iface+"\u0000"+network.toString();
        }
        if (key==null) { status="no_identifiable_wifi_or_unsupported_api"; reset(); return; }
        long currentRx=TrafficStats.getRxBytes(iface), currentTx=TrafficStats.getTxBytes(iface);
        if (currentRx<0 || currentTx<0) { status="counters_unavailable"; reset(); return; }
        status="tracking"; currentSsid = ssidName;
        long wall=System.currentTimeMillis(), nowElapsed=SystemClock.elapsedRealtime();
        if (key.equals(previousKey) && currentRx>=rx && currentTx>=tx) {
            boolean contiguous = nowElapsed-previousElapsed<=45_000
                && wall>=previousWall && wall-previousWall<=45_000 && Ledger.hourStart(wall)==Ledger.hourStart(previousWall);
            ledger.addAt(ssidName, currentRx-rx, currentTx-tx, wall, contiguous);
        }
        previousWall=wall; previousElapsed=nowElapsed; previousKey=key; rx=currentRx; tx=currentTx;
    }
    private void reset(){ previousKey=null; currentSsid=null; rx=-1; tx=-1; }
}
