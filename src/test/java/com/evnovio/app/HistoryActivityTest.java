/*
 * Runs the history screen and its helpers under Robolectric: network and app totals, the reset
 * list, per-app blocking through the running GuardService, chart windows that move on at midnight,
 * how History.distribute spreads traffic over buckets, and how BlockRules maps connections to
 * block sets. The screen loads on a worker and posts results to the main thread, so total and
 * chart poll the main looper until the expected value appears. connectionFor fakes the active
 * network's transports, and tearDown clears the static flags the services keep between tests.
 */
package com.evnovio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.evnovio.stubs.ShadowAppStatistics;
import com.evnovio.stubs.ShadowVpnBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {
    /**
     * Milliseconds in one hour; timestamps and bucket widths below are built from it.
     */
    private static final long HOUR = 3_600_000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
    /**
     * Set only by the test that starts protection, so tearDown destroys a service only when one
     * was built.
     */
    private ServiceController<GuardService> guard;

    @After public void tearDown() {
        if (guard != null) guard.destroy();
        // These statics outlive a test within the run, so the flags the screens and services set
        // are cleared here.
        TrackingService.uiVisible = false; GuardService.running = false; GuardService.cutoffAll = false;
    }

    private HistoryActivity open(Intent extras) {
        // setClass keeps the caller's extras and points the intent at the screen; setup() takes
        // the activity through create, start and resume, so any load it starts has begun.
        return Robolectric.buildActivity(HistoryActivity.class, extras.setClass(app, HistoryActivity.class)).setup().get();
    }

    private static List<View> views(View view) {
        // Pre-order walk: the view itself, then each child's subtree in child order, so list order
        // follows the view tree.
        List<View> all = new ArrayList<>(List.of(view));
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) all.addAll(views(group.getChildAt(i)));
        return all;
    }

    /** The total label once the worker's load has been posted back to the main thread. */
    private static String total(HistoryActivity history) throws InterruptedException {
        TextView total = ReflectionHelpers.getField(history, "total");
        // Polls up to 500 times, about five seconds, draining the main looper each round because
        // the load only posts its result; an empty label means nothing has been posted yet.
        for (int i = 0; i < 500 && total.getText().length() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10);
        }
        return total.getText().toString();
    }

    /** The chart's start and bucket count once the worker has drawn the window that starts at from. */
    private static List<Long> chart(HistoryActivity history, long from) throws InterruptedException {
        UsageChart chart = ReflectionHelpers.getField(history, "chart");
        // Waits for start to equal from rather than for any change, so a redraw of a different
        // window does not end the wait.
        for (int i = 0; i < 500 && (long) ReflectionHelpers.getField(chart, "start") != from; i++) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10);
        }
        // values has one slot per bucket, so its length is the bucket count.
        return List.of(ReflectionHelpers.getField(chart, "start"), (long) ((double[]) ReflectionHelpers.getField(chart, "values")).length);
    }

    private int connectionFor(int... transports) {
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        for (int transport : transports) shadowOf(caps).addTransportType(transport);
        // The active network gets exactly the given transports; the last test shows wifi alone
        // maps to 1, cellular to 2, ethernet to 3, and wifi plus cellular or a VPN to 0.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        return BlockRules.connection(app);
    }

    @Test public void networkHistoryTotalsItsHoursAndResetsViewListsClosedWindow() throws Exception {
        Ledger ledger = new Ledger(app);
        long now = System.currentTimeMillis();
        ledger.addAt("Home", 1000, 500, now);
        ledger.addAt("Home", 99, 0, now - 3 * 24 * HOUR);
        ledger.addAt("Cafe", 4000, 0, now);
        HistoryActivity history = open(new Intent().putExtra("ssid", "Home").putExtra("period", 0));
        // Period 0 counts only today for the named network: the 99 bytes three days back and
        // Cafe's 4000 are left out, giving 1000 + 500 = 1500.
        assertEquals(Formatter.formatShortFileSize(history, 1500), total(history));
        ledger.resetMeter("Home", now);
        ledger.close();
        StringBuilder shown = new StringBuilder();
        for (View view : views(open(new Intent().putExtra("resets", true).putExtra("ssid", "Home")).getWindow().getDecorView()))
            if (view instanceof TextView text) shown.append(text.getText()).append('\n');
        // The reset list shows the meter as measured at the reset, all of Home's traffic: 1000 +
        // 500 + 99 = 1599.
        assertTrue(shown.toString(), shown.toString().contains("First measurement\n")
                && shown.toString().contains(Formatter.formatShortFileSize(history, 1599) + "\n"));
    }

    @Test public void appHistoryChartsItsBucketsAndWifiSwitchBlocksItThroughProtection() throws Exception {
        TrackingServiceTest.install("com.example.video", 10_321);
        long hour = Ledger.hourStart(System.currentTimeMillis());
        ShadowAppStatistics.add(ConnectivityManager.TYPE_WIFI, 10_321, hour - 2 * HOUR, hour - HOUR, 600, 400);
        ShadowAppStatistics.add(ConnectivityManager.TYPE_MOBILE, 10_321, hour - 3 * HOUR, hour - 2 * HOUR, 200, 0);
        // Uid 10_999 has traffic in the same hour but is not in the uids extra, so it must not
        // reach the total.
        ShadowAppStatistics.add(ConnectivityManager.TYPE_WIFI, 10_999, hour - 2 * HOUR, hour - HOUR, 5000, 0);
        HistoryActivity history = open(new Intent().putExtra("package", "com.example.video")
                .putExtra("uids", new int[] {10_321}).putExtra("title", "Video").putExtra("period", 1));
        // Period 1 sums both transports for the listed uid: 600 + 400 + 200 = 1200.
        assertEquals(Formatter.formatShortFileSize(history, 1200), total(history));

        // Wifi is the current connection, which the per-app switch below writes to.
        assertEquals(1, connectionFor(NetworkCapabilities.TRANSPORT_WIFI));
        ShadowVpnBuilder.established = null;
        guard = Robolectric.buildService(GuardService.class).create().startCommand(0, 1);
        // With nothing blocked yet, starting protection establishes no tunnel.
        assertNull(ShadowVpnBuilder.established);
        List<Switch> switches = new ArrayList<>();
        for (View view : views(history.getWindow().getDecorView())) if (view instanceof Switch s) switches.add(s);
        // The first Switch in tree order writes only the wifi set, as the next assertion shows.
        switches.get(0).setChecked(true);
        assertEquals(List.of(Set.of("com.example.video"), Set.of()),
                List.of(BlockRules.read(app, BlockRules.WIFI), BlockRules.read(app, BlockRules.MOBILE)));
        // Checking the switch also started GuardService again; once that intent reaches the
        // running service, the tunnel allows the blocked app.
        guard.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertEquals(List.of("com.example.video"), ShadowVpnBuilder.established.allowed);
    }

    /** Today and 24 hours, opened four seconds before midnight and still open after it. */
    @Test public void liveWindowsMoveOnPastMidnight() throws Exception {
        // The first screen of a run takes seconds to open; this one takes that time out of the wait.
        open(new Intent().putExtra("resets", true).putExtra("ssid", "Home"));
        TimeZone zone = TimeZone.getDefault();
        long day = 24 * HOUR, now = System.currentTimeMillis(), midnight = now + 4000;
        // Chooses a fixed zone in which local midnight falls exactly at now + 4 s: if that instant
        // is 21:00 UTC, floorMod gives 3 h. Offsets above 12 h move to the negative side, so the
        // offset stays within ±12 h and fits in an int.
        long offset = Math.floorMod(-midnight, day);
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "Test"));
        try {
            HistoryActivity today = open(new Intent().putExtra("period", 0)), hours = open(new Intent().putExtra("period", 1));
            // Four seconds before midnight both windows cover the previous day in 24 hourly
            // buckets; the 24-hour one ends with the hour that began at 23:00.
            assertEquals(List.of(midnight - day, 24L), chart(today, midnight - day));
            assertEquals(List.of(midnight - day, 24L), chart(hours, midnight - day));
            while (System.currentTimeMillis() <= midnight) Thread.sleep(50);
            // Advances the looper's clock so whatever the screens scheduled for the day change
            // runs without waiting in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            // After midnight, today restarts with a single bucket and the 24-hour window slides
            // forward by one hour.
            assertEquals(List.of(midnight, 1L), chart(today, midnight));
            assertEquals(List.of(midnight - 23 * HOUR, 24L), chart(hours, midnight - 23 * HOUR));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test public void tapOnAnEmptyChartSelectsNothing() {
        List<String> details = new ArrayList<>();
        // With an empty values array a tap has no bucket to select, so the detail callback must
        // not fire.
        UsageChart chart = new UsageChart(app, new double[0], 0, HOUR, 0, 0, details::add);
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(List.of(), details);
    }

    @Test public void distributeSplitsByOverlapAndClipsToChartEnd() {
        double[] values = new double[4];
        Arrays.fill(values, Double.NaN);
        long end = 5 * HOUR / 2;
        // The chart spans 0 to 2.5 h in 1 h buckets; 1000 over 0.5–1.5 h splits evenly, 500 to
        // each bucket.
        History.distribute(values, 0, end, HOUR, HOUR / 2, 3 * HOUR / 2, 1000);
        // 800 over 2–4 h keeps only the half hour before the chart end, a quarter of its span: 200
        // in bucket 2. Bucket 3 lies past the end.
        History.distribute(values, 0, end, HOUR, 2 * HOUR, 4 * HOUR, 800);
        // A zero-length span and a negative amount add nothing, so buckets 0 and 1 stay at 500.
        History.distribute(values, 0, end, HOUR, HOUR, HOUR, 50);
        History.distribute(values, 0, end, HOUR, 0, HOUR, -5);
        // Buckets nothing reached keep their NaN; written ones hold their sum.
        assertArrayEquals(new double[] {500, 500, 200, Double.NaN}, values, 1e-9);
    }

    @Test public void blockRulesMigrateLegacySetAndFollowTheConnection() {
        Preferences.get(app).edit().putStringSet("blocked", Set.of("a")).commit();
        // Only the legacy single set exists and connection 2 reads it back, so the old blocked set
        // carries over.
        assertEquals(Set.of("a"), BlockRules.forConnection(app, 2));
        BlockRules.save(app, Set.of("w"), Set.of("m"));
        // After save, connection 1 reads the wifi set, 2 the mobile set, 3 neither, and 0 the
        // union of both.
        assertEquals(List.of(Set.of("w"), Set.of("m"), Set.of(), Set.of("w", "m")), List.of(BlockRules.forConnection(app, 1),
                BlockRules.forConnection(app, 2), BlockRules.forConnection(app, 3), BlockRules.forConnection(app, 0)));
        assertEquals(List.of(2, 0, 0, 3), List.of(connectionFor(NetworkCapabilities.TRANSPORT_CELLULAR),
                connectionFor(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_CELLULAR),
                connectionFor(NetworkCapabilities.TRANSPORT_VPN), connectionFor(NetworkCapabilities.TRANSPORT_ETHERNET)));
    }
}
