/*
 * Drives TrackingService, GuardService, Sampler and Ledger together, feeding them Wi-Fi traffic in
 * two ways. ShadowInterfaceCounters supplies the wlan0 byte totals, and a made-up Wi-Fi network is
 * handed straight to every callback registered with the ConnectivityManager. TrackingService runs
 * real ticks, so its tests poll with await and sleep. GuardService is driven by advancing the main
 * looper, and the VPN builder stub records which apps it allowed. The services' flags are static
 * fields, so tearDown resets them after every test, besides destroying started services and
 * closing the ledger.
 */
package com.evnovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.evnovio.stubs.ShadowInterfaceCounters;
import com.evnovio.stubs.ShadowVpnBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest {
    private static final long DAY = 86_400_000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private final Ledger ledger = new Ledger(app);
    private ServiceController<TrackingService> tracking;
    private ServiceController<GuardService> guard;

    @Before public void setUp() {
        // With location granted and enabled, the SSID can be named. The sampler test denies it
        // again to get the unnamed row.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        // The last established VPN builder is static. Without this reset, a builder from an
        // earlier test could satisfy this test's checks.
        ShadowVpnBuilder.established = null;
    }

    @After public void tearDown() {
        TrackingService.uiVisible = false; TrackingService.currentSsid = null;
        if (tracking != null) tracking.destroy();
        if (guard != null) guard.destroy();
        ledger.close();
        TrackingService.running = false; GuardService.running = false; GuardService.cutoffAll = false;
    }

    /**
     * Gives the package a uid. The VPN builder stub looks the package up and accepts it as an
     * allowed app only once it is installed.
     */
    static void install(String pkg, int uid) {
        PackageInfo info = new PackageInfo(); info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo(); info.applicationInfo.packageName = pkg; info.applicationInfo.uid = uid;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Starts tracking as the app does (UI visible: 1 s ticks), then joins Wi-Fi ssid on wlan0. */
    private void track(String ssid, long rx, long tx) {
        TrackingService.uiVisible = true;
        // The counters are set before the service starts, so its first reading is the baseline and
        // counts no traffic.
        ShadowInterfaceCounters.set("wlan0", rx, tx);
        tracking = Robolectric.buildService(TrackingService.class).create().startCommand(0, 1);
        join(ssid);
    }

    private void join(String ssid) {
        Network network = ShadowNetwork.newInstance(7);
        LinkProperties link = new LinkProperties(); link.setInterfaceName("wlan0");
        shadowOf(cm).setLinkProperties(network, link);
        WifiInfo info = ShadowWifiInfo.newInstance(); shadowOf(info).setSSID(ssid);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI); shadowOf(caps).setTransportInfo(info);
        // Every registered callback receives the Wi-Fi capabilities, with the SSID carried in the
        // transport info, as if the system had reported them.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks())
            callback.onCapabilitiesChanged(network, caps);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for at most 500 rounds, about five seconds. It then asserts once more,
        // so a timeout fails the test.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }

    private List<String> limitTags() {
        List<String> tags = new ArrayList<>();
        for (StatusBarNotification posted : notifications.getActiveNotifications())
            if ("limits".equals(posted.getNotification().getChannelId())) tags.add(posted.getTag());
        return tags;
    }

    @Test public void tickRecordsWifiGrowthUnderSsidAndHour() throws Exception {
        track("Home", 1000, 500);
        // Waits for the SSID before the counters change, so the growth below is recorded under
        // Home and after the baseline.
        await(() -> "Home".equals(TrackingService.currentSsid));
        ShadowInterfaceCounters.set("wlan0", 1500, 800);
        await(() -> ledger.rows().equals(List.of(new Ledger.Row("Home", 500, 300, 0, false))));
        // The first hour of history holds 800: the 500 received plus the 300 sent.
        assertEquals(800, ledger.hourly("Home", Ledger.hourStart(System.currentTimeMillis()), 1)[0], 0);
        // A restart right after a stop: the stopped instance's pending tick must not count again.
        tracking.destroy();
        // The 1000 bytes received while stopped must not show up. After more than one 1 s tick the
        // rows still hold 500/300, so the new instance took 2500 as its baseline.
        ShadowInterfaceCounters.set("wlan0", 2500, 800);
        tracking = Robolectric.buildService(TrackingService.class).create().startCommand(0, 1);
        Thread.sleep(1500);
        assertEquals(List.of(new Ledger.Row("Home", 500, 300, 0, false)), ledger.rows());
    }

    @Test public void ticksPostEarlyWarningThenReachedAlertOnce() throws Exception {
        // With false as the third saveQuota argument, the 900 already recorded counts: 90% of the
        // 1000 quota, so the first tick warns early. The next 200 bytes take usage to 1100, and
        // the quota is reached.
        ledger.addAt("Home", 900, 0, System.currentTimeMillis());
        ledger.saveQuota("Home", 1000, false, false);
        ledger.setEarlyWarning("Home", true, false);
        track("Home", 0, 0);
        await(() -> limitTags().equals(List.of("early:Home")));
        notifications.cancelAll();
        ShadowInterfaceCounters.set("wlan0", 200, 0);
        await(() -> limitTags().equals(List.of("reached:Home")));
        notifications.cancelAll();
        // More than two ticks pass with no repeated alert, and the quota stays marked notified.
        Thread.sleep(2500);
        assertEquals(List.of(), limitTags());
        assertTrue(ledger.quota("Home").notified());
    }

    /**
     * An armed cutoff (last saveQuota argument true) and 2000 bytes against a 1000 quota let
     * GuardService go from allowing only the blocked app to allowing none. A VPN with no allowed
     * apps carries every app's traffic.
     */
    @Test public void reachedCutoffRoutesEveryAppUntilResume() {
        install("com.example.video", 10_200);
        BlockRules.save(app, Set.of("com.example.video"), Set.of("com.example.video"));
        ledger.addAt("Home", 2000, 0, System.currentTimeMillis());
        ledger.saveQuota("Home", 1000, false, true);
        guard = Robolectric.buildService(GuardService.class).create().startCommand(0, 1);
        assertEquals(List.of("com.example.video"), ShadowVpnBuilder.established.allowed);
        // The SSID is set directly, without starting TrackingService. Advancing the main looper by
        // one second runs GuardService's pending check.
        TrackingService.currentSsid = "Home";
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(GuardService.cutoffAll);
        assertEquals(List.of(), ShadowVpnBuilder.established.allowed);
        // RESUME clears the cutoff, and two looper seconds later the builder again allows only the
        // blocked app.
        guard.withIntent(new Intent(app, GuardService.class).setAction("RESUME")).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(GuardService.cutoffAll);
        assertEquals(List.of("com.example.video"), ShadowVpnBuilder.established.allowed);
    }

    /**
     * Without location, traffic is counted under Sampler.UNNAMED even though Home was joined. For
     * rx the first sample is the baseline, and 5000 to 5100 adds 100. The drop to 10 becomes a new
     * baseline and adds nothing, and 10 to 30 adds 20, for 120 in all. tx works the same way: 50 +
     * 10 = 60.
     */
    @Test public void samplerWithoutLocationCountsUnnamedAndRebaselinesAfterCounterDrop() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Sampler sampler = new Sampler(app, ledger);
        ShadowInterfaceCounters.set("wlan0", 5000, 5000);
        join("Home");
        sampler.sample();
        ShadowInterfaceCounters.set("wlan0", 5100, 5050);
        sampler.sample();
        ShadowInterfaceCounters.set("wlan0", 10, 10);
        sampler.sample();
        ShadowInterfaceCounters.set("wlan0", 30, 20);
        sampler.sample();
        sampler.close();
        assertEquals(List.of(new Ledger.Row(Sampler.UNNAMED, 120, 60, 0, false)), ledger.rows());
    }

    @Test public void quotaCountsFromBaselineAndWarnsFromEightyPercent() {
        long now = System.currentTimeMillis();
        ledger.addAt("Cafe", 3000, 2000, now);
        // The true third argument sets the baseline at the 5000 bytes already recorded (3000 +
        // 2000), so usage starts at 0. Then 799 is under 80% of 1000, and 800 reaches it.
        ledger.saveQuota("Cafe", 1000, true, false);
        ledger.setEarlyWarning("Cafe", true, false);
        ledger.addAt("Cafe", 799, 0, now);
        assertFalse(ledger.earlyWarningDue("Cafe"));
        ledger.addAt("Cafe", 1, 0, now);
        assertTrue(ledger.earlyWarningDue("Cafe"));
        // Once sent, the early warning stays off when enabled again with false, and is due again
        // with true as the last argument.
        ledger.earlyWarningSent("Cafe");
        ledger.setEarlyWarning("Cafe", true, false);
        assertFalse(ledger.earlyWarningDue("Cafe"));
        ledger.setEarlyWarning("Cafe", true, true);
        assertTrue(ledger.earlyWarningDue("Cafe"));
        // Usage of 1000 reaches the quota, and a reached quota no longer calls for an early
        // warning.
        ledger.addAt("Cafe", 200, 0, now);
        assertTrue(ledger.quota("Cafe").reached());
        assertFalse(ledger.earlyWarningDue("Cafe"));
        ledger.quotaNotified("Cafe");
        // Raising the amount to 2000 keeps baseline 5000 and usage 1000, clears notified and
        // leaves a cutoff armed. An amount of 0 afterwards is never reached and arms nothing.
        ledger.changeQuota("Cafe", 2000, true);
        Ledger.Quota quota = ledger.quota("Cafe");
        assertEquals(List.of(5000L, 1000L, false, true),
                List.of(quota.baseline(), quota.used(), quota.notified(), ledger.hasArmedCutoff()));
        ledger.saveQuota("Cafe", 0, false, true);
        assertFalse(ledger.quota("Cafe").reached() || ledger.hasArmedCutoff());
    }

    @Test public void resetsLogClosedWindowsAndHistoryKeepsNinetyDays() {
        long now = System.currentTimeMillis();
        ledger.addAt("Home", 900, 100, now - 2 * DAY);
        // Each resetMeter call logs the window since the previous reset (starting from 0 for the
        // first) with its traffic. The log lists the newest window first, and the meter restarts
        // at zero from the reset time.
        ledger.resetMeter("Home", now - DAY);
        ledger.addAt("Home", 300, 50, now);
        ledger.resetMeter("Home", now);
        assertEquals(List.of(new Ledger.Reset(now - DAY, now, 300, 50), new Ledger.Reset(0, now - DAY, 900, 100)),
                ledger.resets("Home"));
        assertEquals(List.of(new Ledger.Meter("Home", 0, 0, now)), ledger.meters());
        // Traffic older than 90 days drops out of the hourly history (NaN) and out of the reset
        // log. The running total still counts 7 + 8 + 1 = 16.
        ledger.addAt("Old", 7, 0, now - 91 * DAY);
        ledger.resetMeter("Old", now - 91 * DAY);
        ledger.addAt("Old", 8, 0, now - 89 * DAY);
        ledger.addAt("Old", 1, 0, now);
        assertTrue(Double.isNaN(ledger.hourly("Old", Ledger.hourStart(now - 91 * DAY), 1)[0]));
        assertEquals(8, ledger.hourly("Old", Ledger.hourStart(now - 89 * DAY), 1)[0], 0);
        assertEquals(List.of(), ledger.resets("Old"));
        assertEquals(new Ledger.Row("Old", 16, 0, 0, false), ledger.rows().get(1));
    }
}
