/*
 * Robolectric tests of per-app allowances, driven both through AppBudgetActivity's Wi-Fi field and
 * through AppBudgets directly. Setup installs one package under a fixed uid, so the screen can
 * resolve the package, and sets GuardService.running. The tests cover saving, an evaluation that
 * blocks the app and notifies once, rejection of bad input, the start of each period type, and the
 * discarding of a reading taken before the latest edit.
 */
package com.evnovio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.evnovio.stubs.ShadowAppStatistics;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppAllowanceTest {
    /**
     * The package and uid are linked by the install below, and budgets are then looked up by the
     * uid.
     */
    static final String PKG = "org.example.video"; static final int UID = 10_123;
    final Context ctx = RuntimeEnvironment.getApplication();

    @Before public void install() {
        PackageInfo p = new PackageInfo(); p.packageName = PKG;
        p.applicationInfo = new ApplicationInfo(); p.applicationInfo.packageName = PKG; p.applicationInfo.uid = UID;
        shadowOf(ctx.getPackageManager()).installPackage(p);
        // Keeps the screen from starting its own background evaluation while the test evaluates.
        GuardService.running = true;
    }
    /**
     * Static flags outlive a test, so they are cleared after each one.
     */
    @After public void reset() { GuardService.running = false; TrackingService.uiVisible = false; }

    /**
     * Opens the budget screen for PKG, types the amount into the Wi-Fi field, presses save and
     * returns the activity.
     */
    private Activity saveWifi(String mb) {
        Activity a = Robolectric.buildActivity(AppBudgetActivity.class, new Intent().putExtra("package", PKG)).setup().get();
        ((EditText) a.getWindow().getDecorView().findViewWithTag("app-budget-wifi")).setText(mb);
        a.getWindow().getDecorView().findViewWithTag("app-budget-save").performClick();
        return a;
    }

    /**
     * Typing 5 stores 5,000,000 bytes. The recorded 4,000,000 and 1,500,000 bytes together pass
     * that allowance, so evaluation blocks the app.
     */
    @Test public void savedAllowanceBlocksAppOverItAndNotifiesOnce() {
        long now = System.currentTimeMillis();
        saveWifi("5");
        assertEquals(5_000_000, AppBudgets.get(ctx, UID).wifi());
        ShadowAppStatistics.add(ConnectivityManager.TYPE_WIFI, UID, now - 1000, now + 3_600_000, 4_000_000, 1_500_000);
        AppBudgets.evaluate(ctx);
        assertEquals(Set.of(PKG), AppBudgets.blocked(ctx, 1));
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        assertEquals("app_limits", shadowOf(nm).getAllNotifications().get(0).getChannelId());
        // Dismissed, so a repeat post (same tag and id would replace it) shows up.
        nm.cancelAll();
        AppBudgets.evaluate(ctx);
        // A second evaluation over the same reading posts nothing, so the app is notified once.
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    @Test public void badFieldStoresNothing() {
        // The amounts -2, abc and 0 are each refused, and the bad value names any assertion that
        // fails.
        for (String bad : new String[]{"-2", "abc", "0"}) {
            saveWifi(bad);
            assertNull(bad, AppBudgets.get(ctx, UID));
        }
    }

    /**
     * UTC fixes the zone, and now is 10:00 on 15 March. A daily budget anchored before today
     * starts at today's midnight, but one anchored at 08:00 today starts at its anchor. A monthly
     * budget starts on 1 March or at its later anchor, and a manual one always starts at its
     * anchor.
     */
    @Test public void periodStartFollowsTypeAndAnchor() {
        ZoneId z = ZoneId.of("UTC");
        long now = ZonedDateTime.of(2024, 3, 15, 10, 0, 0, 0, z).toInstant().toEpochMilli();
        long midnight = ZonedDateTime.of(2024, 3, 15, 0, 0, 0, 0, z).toInstant().toEpochMilli();
        long first = ZonedDateTime.of(2024, 3, 1, 0, 0, 0, 0, z).toInstant().toEpochMilli();
        long earlier = first - 86_400_000L, today8 = midnight + 8 * 3_600_000L;
        assertEquals(midnight, AppBudgets.start(budget("daily", earlier), now, z));
        assertEquals(today8, AppBudgets.start(budget("daily", today8), now, z));
        assertEquals(first, AppBudgets.start(budget("monthly", earlier), now, z));
        assertEquals(today8, AppBudgets.start(budget("monthly", today8), now, z));
        assertEquals(earlier, AppBudgets.start(budget("manual", earlier), now, z));
    }
    /**
     * Only the period and the anchor vary between these budgets; every other field is fixed.
     */
    private static AppBudgets.Budget budget(String period, long anchor) { return new AppBudgets.Budget(PKG, UID, 1, 0, period, anchor, "r"); }

    /**
     * The allowance is saved at 1,000 and then edited to 1,500 at now. Accepting the reading
     * against the budget from before the edit returns false and leaves the stored Wi-Fi usage at
     * 0, while the current budget accepts it and blocks the app.
     */
    @Test public void readingBeforeEditIsDiscardedAndTransportPicksMedium() {
        long anchor = System.currentTimeMillis() - 60_000, now = anchor + 60_000;
        AppBudgets.save(ctx, PKG, UID, 1_000, 0, "manual", false, anchor);
        AppBudgets.Budget before = AppBudgets.get(ctx, UID);
        AppBudgets.save(ctx, PKG, UID, 1_500, 0, "manual", false, now);
        AppUsage.Result r = new AppUsage.Result(Map.of(UID, new AppUsage.Bytes(1_500, 500)), Map.of(), true, true, anchor, now);
        assertFalse(AppBudgets.accept(ctx, before, r, now));
        assertEquals(0, AppBudgets.state(ctx, UID).wifi());
        assertTrue(AppBudgets.accept(ctx, AppBudgets.get(ctx, UID), r, now));
        assertEquals(Set.of(PKG), AppBudgets.blocked(ctx, 1));
        assertEquals(Set.of(), AppBudgets.blocked(ctx, 2));
        assertEquals(Set.of(), AppBudgets.blocked(ctx, 3));
    }
}
