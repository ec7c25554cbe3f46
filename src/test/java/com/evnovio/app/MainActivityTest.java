/*
 * Runs the main screen under Robolectric and checks its tabs: the first-run redirect, the network
 * and usage views that read the Ledger, the confirmed meter reset, the protection control that
 * asks for consent and starts or stops GuardService, the per-app list built from usage statistics,
 * and the recreate after settings change theme and language. Tests choose a tab by writing
 * home_tab before setup. They find views by tag or by shown text, advance the main looper's clock
 * for timed work, and read GuardService starts from the app's started-service queue.
 */
package com.evnovio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnovio.stubs.ShadowAppStatistics;
import com.evnovio.stubs.ShadowVpnBuilder;

import java.time.Duration;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After public void reset() {
        GuardService.running = GuardService.cutoffAll = false; GuardService.lastError = "";
        TrackingService.latestUsage = null; TrackingService.uiVisible = false; TrackingService.currentSsid = null; ShadowVpnBuilder.established = null; ShadowAppStatistics.reset();
    }

    private ActivityController<MainActivity> launch(int tab) {
        // setup_complete skips the redirect a fresh install gets; home_tab picks the tab the
        // screen opens on.
        Preferences.get(app).edit().putBoolean("setup_complete", true).putInt("home_tab", tab).commit();
        // The update check that opening runs goes to this machine, not to the publisher.
        AppUpdates.prefs(app).edit().putString("feed", "http://127.0.0.1:8000/netvoryn-update.json").commit();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }
    private MainActivity start(int tab) { return launch(tab).get(); }
    private static View find(View view, String text) {
        // isShown also needs every ancestor to be visible, so text on hidden tabs is skipped; the
        // first match in pre-order wins.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text); if (found != null) return found;
        }
        return null;
    }
    private static View tagged(Activity a, String tag) { return a.getWindow().getDecorView().findViewWithTag(tag); }
    /**
     * Moves the looper's clock forward by ms and runs everything due by then; 0 runs only what is
     * already due.
     */
    private static void idle(int ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }
    private Intent service(String action) {
        // Consumes the started-service queue until it finds a GuardService intent with the wanted
        // action, where null matches any. Other intents read on the way are dropped, and an empty
        // queue gives null.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (i.getComponent().getClassName().equals(GuardService.class.getName()) && (action == null || action.equals(i.getAction()))) return i;
        return null;
    }
    private void install(String pkg, int uid) {
        PackageInfo info = new PackageInfo(); info.packageName = pkg; info.applicationInfo = new ApplicationInfo();
        // The uid keys usage statistics to this package, and the label "Video" is the title the
        // apps tab shows.
        info.applicationInfo.packageName = pkg; info.applicationInfo.uid = uid; info.applicationInfo.nonLocalizedLabel = "Video";
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test public void networksTabListsRecordedNetworkAndOpensItsHistory() {
        MainActivity fresh = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without setup_complete the screen finishes at once and opens WelcomeActivity.
        assertTrue(fresh.isFinishing());
        assertEquals(WelcomeActivity.class.getName(), shadowOf(fresh).getNextStartedActivity().getComponent().getClassName());

        Ledger ledger = new Ledger(app); ledger.addAt("Home", 700, 300, System.currentTimeMillis()); ledger.close();
        MainActivity main = start(0);
        tagged(main, "tab-1").performClick();
        View root = main.getWindow().getDecorView();
        // 700 + 300 bytes shows as 1.0 kB.
        assertNotNull(find(root, "Home")); assertNotNull(find(root, "1.0 kB"));
        tagged(main, "network-history").performClick();
        Intent history = shadowOf(main).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), history.getComponent().getClassName());
        assertEquals("Home", history.getStringExtra("ssid"));
    }

    @Test public void usageTabFollowsTheLedgerWhileShown() {
        Ledger ledger = new Ledger(app); ledger.addAt("Home", 700, 300, System.currentTimeMillis());
        TrackingService.currentSsid = "Home";
        MainActivity main = start(0);
        View root = main.getWindow().getDecorView();
        assertNotNull(find(root, "1.0 kB"));
        // The ledger stays open, and 1200 more bytes appear within a second while the tab is
        // shown: 1000 + 1200 = 2.2 kB.
        ledger.addAt("Home", 1000, 200, System.currentTimeMillis()); idle(1000);
        assertNotNull(find(root, "2.2 kB"));
        ledger.close();
    }

    @Test public void meterResetsOnlyAfterConfirmation() {
        Ledger ledger = new Ledger(app); ledger.addAt("Home", 700, 300, System.currentTimeMillis());
        MainActivity main = start(4);
        View root = main.getWindow().getDecorView();
        find(root, "Reset").performClick();
        // The first click only opens the dialog; nothing is recorded until its positive button.
        assertTrue(ledger.resets("Home").isEmpty());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle(0);
        // The reset records the meter's 1000 bytes, after which the meter shows 0 B.
        assertEquals(1000, ledger.resets("Home").get(0).rx() + ledger.resets("Home").get(0).tx());
        assertNotNull(find(root, "0 B"));
        find(root, "Reset log").performClick();
        Intent log = shadowOf(main).getNextStartedActivity();
        assertTrue(log.getBooleanExtra("resets", false)); assertEquals("Home", log.getStringExtra("ssid"));
        ledger.close();
    }

    @Test public void protectionTabStartsAndStopsTheTunnelForTheBlockedApp() {
        install("com.example.video", 10123);
        BlockRules.save(app, Set.of("com.example.video"), Set.of("com.example.video"));
        // A null prepare result means consent is already given, so no consent screen opens.
        ShadowVpnService.setPrepareResult(null);
        MainActivity main = start(5);
        // Eight seconds lets the protection scene get ready before the tap; protectionAsksConsent
        // shows that an earlier start fails.
        idle(8000);
        tagged(main, "power-control").performClick(); idle(2000);
        // The intent MainActivity started is fed to a real GuardService, whose tunnel then allows
        // only the blocked app.
        ServiceController<GuardService> guard = Robolectric.buildService(GuardService.class, service(null)).create().startCommand(0, 1);
        assertTrue(GuardService.running);
        assertEquals(List.of("com.example.video"), ShadowVpnBuilder.established.allowed);
        idle(1000);
        assertEquals("Protection is on. Tap to stop.", ((TextView) tagged(main, "shield-state")).getText().toString());
        tagged(main, "power-control").performClick();
        // A second tap while running sends STOP, and the service clears running when it handles
        // it.
        guard.get().onStartCommand(service("STOP"), 0, 2);
        assertFalse(GuardService.running);
        guard.destroy();
    }

    @Test public void tapStartsProtectionOnceTheMorphEnds() {
        ShadowVpnService.setPrepareResult(null);
        ActivityController<MainActivity> c = launch(5);
        // As on a phone: the window is visible and focused, so PowerControl animates its morph.
        c.windowFocusChanged(true);
        ReflectionHelpers.setField(ReflectionHelpers.getField(c.get().getWindow().getDecorView(), "mAttachInfo"), "mWindowVisibility", View.VISIBLE);
        idle(8000);
        // Taps land on the scene's top layer; a second one during the morph leaves the run alone.
        ViewGroup scene = (ViewGroup) tagged(c.get(), "power-control");
        View capture = scene.getChildAt(scene.getChildCount() - 1);
        capture.performClick();
        // generation identifies the current morph run; a tap during the run must leave it
        // unchanged.
        int run = ReflectionHelpers.getField(scene, "generation");
        capture.performClick();
        assertEquals(run, (int) ReflectionHelpers.getField(scene, "generation"));
        // GuardService is started only when the morph ends, not at the tap.
        assertNull(service(null));
        idle(2000);
        assertNotNull(service(null));
    }

    @Test public void protectionAsksConsentAndWaitsForTheScene() {
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        MainActivity main = start(5);
        tagged(main, "power-control").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The disclosure dialog comes before the system consent screen, and showing it records
        // vpn_disclosed.
        assertEquals(PolicyText.permission(4, false), shadowOf(dialog).getMessage().toString());
        assertTrue(Preferences.get(app).getBoolean("vpn_disclosed", false));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle(0);
        ShadowActivity.IntentForResult consent = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("consent", consent.intent.getAction());
        // Granted before the scene is ready: the assembly fails and nothing starts.
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, null); idle(2000);
        assertNull(service(null));
        // The failed start is reported with a toast.
        assertEquals("Protection did not start. Try again.", ShadowToast.getTextOfLatestToast());
        idle(8000);
        // A refusal after the scene is ready starts nothing; only the later RESULT_OK starts
        // GuardService.
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_CANCELED, null); idle(2000);
        assertNull(service(null));
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, null); idle(2000);
        assertNotNull(service(null));

        // With running and cutoffAll set and an error recorded, the next refresh shows the error
        // line and a tap asks the service to RESUME.
        GuardService.running = GuardService.cutoffAll = true; GuardService.lastError = "IOException: boom"; idle(1000);
        assertNotNull(find(main.getWindow().getDecorView(), "Last error: IOException: boom"));
        tagged(main, "power-control").performClick();
        assertNotNull(service("RESUME"));
    }

    @Test public void appsTabReadsTodayPerUidAndNeedsUsageAccess() throws Exception {
        install("com.example.video", 10123);
        long now = System.currentTimeMillis();
        ShadowAppStatistics.add(ConnectivityManager.TYPE_WIFI, 10123, now - 1000, now, 1000, 500);
        ShadowAppStatistics.add(ConnectivityManager.TYPE_MOBILE, 10123, now - 1000, now, 400, 100);
        MainActivity main = start(2);
        View row = null;
        // The list loads off the main thread, so this polls up to 100 times, sleeping 20 ms and
        // draining the looper. 2.0 kB counts both transports: 1000 + 500 + 400 + 100.
        for (int i = 0; i < 100 && row == null; i++) { Thread.sleep(20); idle(0); row = find(main.getWindow().getDecorView(), "Video · 2.0 kB"); }
        assertNotNull(row); assertNotNull(TrackingService.latestUsage);
        row.performClick();
        Intent history = shadowOf(main).getNextStartedActivity();
        assertEquals("com.example.video", history.getStringExtra("package"));
        assertArrayEquals(new int[]{10123}, history.getIntArrayExtra("uids"));
        assertEquals("Video", history.getStringExtra("title"));
        // Transport 0 is the combined view the tab opens with; apps-transport-1 narrows the list
        // to wifi's 1500 bytes and passes 1 on to history.
        assertEquals(0, history.getIntExtra("transport", -1));
        tagged(main, "apps-transport-1").performClick();
        find(main.getWindow().getDecorView(), "Video · 1.5 kB").performClick();
        assertEquals(1, shadowOf(main).getNextStartedActivity().getIntExtra("transport", -1));

        // Setting the usage-stats app op to ignored withdraws usage access; reopening the tab then
        // offers the settings link.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        tagged(main, "tab-2").performClick();
        find(main.getWindow().getDecorView(), "Open usage access settings").performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test public void returningFromSettingsShowsTheNewThemeAndLanguage() {
        ActivityController<MainActivity> c = launch(3);
        MainActivity before = c.get();
        find(before.getWindow().getDecorView(), "Your experience").performClick();
        // The settings page is built from the intent the main screen started, and the main screen
        // is stopped as if the user had left it.
        ActivityController<SettingsDetailActivity> settings = Robolectric.buildActivity(SettingsDetailActivity.class, shadowOf(before).getNextStartedActivity()).setup();
        c.pause().stop();
        // Appearance → Dark, then Language → Arabic; each choice recreates the settings page.
        for (int[] choice : new int[][]{{0, 2}, {1, 1}}) {
            ((LinearLayout) settings.get().body.getChildAt(0)).getChildAt(choice[0]).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice[1]); idle(0);
        }
        // Coming back recreates the main screen, which now has the dark theme, shows the Arabic
        // label and lays out right to left.
        c.restart().start().resume(); idle(0);
        MainActivity after = c.get();
        assertNotSame(before, after);
        assertTrue(after.dark);
        assertNotNull(find(after.getWindow().getDecorView(), "الاستهلاك"));
        assertEquals(View.LAYOUT_DIRECTION_RTL, after.getWindow().getDecorView().getLayoutDirection());
    }
}
