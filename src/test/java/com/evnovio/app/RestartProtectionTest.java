/*
 * Checks two restart paths for protection through the shared preferences that the screens,
 * GuardService and the boot receiver read and write. The first is the notice that VPN permission
 * was withdrawn: the settings screen shows it only after setup, at most once per withdrawal. The
 * second is boot: the receiver starts TrackingService in each case tested, and starts GuardService
 * only when protection was requested and consent still holds.
 */
package com.evnovio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class RestartProtectionTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After public void reset() { TrackingService.uiVisible = false; GuardService.running = false; GuardService.lastError = ""; }

    private int toldAfterResume(ActivityController<?> screen) {
        // getShownDialogs accumulates over the test, so the count rises only when a new notice is
        // shown.
        screen.pause().resume(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return ShadowDialog.getShownDialogs().size();
    }

    @Test public void withdrawalIsToldOnceAfterSetupAndAgainAfterTheNextOne() {
        Preferences.get(app).edit().putBoolean("vpn_revoked", true).apply();
        ActivityController<SettingsDetailActivity> screen = Robolectric.buildActivity(SettingsDetailActivity.class).setup();
        // Before setup_complete the withdrawal is kept but not told.
        assertEquals(0, toldAfterResume(screen));
        Preferences.get(app).edit().putBoolean("setup_complete", true).apply();
        assertEquals(1, toldAfterResume(screen));
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().contains("withdrawn"));
        // Resuming again does not repeat the notice for the same withdrawal.
        assertEquals(1, toldAfterResume(screen));
        // A successful start, then a new withdrawal.
        ServiceController<GuardService> guard = Robolectric.buildService(GuardService.class).create().startCommand(0, 1);
        // A successful start clears vpn_revoked; onRevoke then sets it again, which leads to a
        // second notice.
        assertFalse(Preferences.get(app).getBoolean("vpn_revoked", true));
        guard.get().onRevoke(); guard.destroy();
        assertEquals(2, toldAfterResume(screen));
        assertEquals(2, toldAfterResume(screen));
    }

    private List<String> boot(boolean requested, Intent consent) {
        Preferences.get(app).edit().putBoolean("setup_complete", true).putBoolean("guard_requested", requested).apply();
        ShadowVpnService.setPrepareResult(consent);
        // Idling runs the boot receiver, and the loop drains the queue so each call sees only its
        // own starts.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); shadowOf(Looper.getMainLooper()).idle();
        List<String> started = new ArrayList<>(); Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) started.add(service.getComponent().getClassName());
        return started;
    }

    @Test public void bootRestoresProtectionOnlyWhenRequestedWithConsent() {
        String tracking = TrackingService.class.getName();
        // A null prepare result means consent still holds, so tracking and then protection start.
        // Needing consent again, or protection not requested, leaves only tracking.
        assertEquals(List.of(tracking, GuardService.class.getName()), boot(true, null));
        assertEquals(List.of(tracking), boot(true, new Intent()));
        assertEquals(List.of(tracking), boot(false, null));
    }
}
