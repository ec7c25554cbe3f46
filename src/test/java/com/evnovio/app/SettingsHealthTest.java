/*
 * Checks the health screen's status lines and the settings pages' choices and switches, reading
 * results back from the preferences the screens write. A choice button opens a list dialog;
 * picking an item saves it and recreates the page, and pick waits for that and returns the new
 * page. The restore-protection switch is checked on both the Startup page and the setup review,
 * which share one preference.
 */
package com.evnovio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsHealthTest {
    final Context ctx = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = Preferences.get(ctx);

    /**
     * These statics outlive a test within the run, so the flags set here are cleared.
     */
    @After public void reset() { TrackingService.running = false; TrackingService.uiVisible = false; GuardService.running = false; }

    /**
     * Unchecked cast to whatever the caller assigns; a wrong view type fails at that assignment.
     */
    private static <T> T tagged(Activity a, String tag) { return (T) a.getWindow().getDecorView().findViewWithTag(tag); }

    @Test public void healthShowsTrackingAndRecordedNetworks() {
        Ledger ledger = new Ledger(ctx); ledger.add("Home", 10, 20); ledger.add("Cafe", 5, 5); ledger.close();
        TrackingService.running = true;
        Activity a = Robolectric.buildActivity(HealthActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Tracking service: running", ((TextView) tagged(a, "health-tracking")).getText().toString());
        // Two recorded networks give the count on the first line of the data text.
        assertTrue(((TextView) tagged(a, "health-data")).getText().toString().startsWith("Recorded networks: 2\n"));
    }

    // Clicks choice button i on the experience page, picks item in the dialog and returns the recreated page.
    private SettingsDetailActivity pick(ActivityController<SettingsDetailActivity> c, int button, int item) {
        SettingsDetailActivity before = c.get();
        ((LinearLayout) before.body.getChildAt(0)).getChildAt(button).performClick();
        // The buttons are children of the first LinearLayout in body: 0 is appearance, 1 language
        // and 2 start page, as the tests below show.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // Idling lets the recreate that the choice posted run before the pages are compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(before, c.get());
        return c.get();
    }

    @Test public void experienceChoicesSaveAndRecreate() {
        ActivityController<SettingsDetailActivity> c = Robolectric.buildActivity(SettingsDetailActivity.class).setup();
        assertTrue(pick(c, 0, 2).dark);
        // Item 2 in the appearance list is dark and is stored as theme 2.
        assertEquals(2, prefs.getInt("theme", 0));
        SettingsDetailActivity page = pick(c, 2, 4);
        assertEquals(4, prefs.getInt("home_tab", 0));
        // The start-page button's label follows the saved tab: item 4 is My meters.
        assertEquals("Start page · My meters", ((Button) ((LinearLayout) page.body.getChildAt(0)).getChildAt(2)).getText().toString());
        page = pick(c, 1, 1);
        assertEquals("ar", prefs.getString("language", ""));
        // t returns its second argument once the language is Arabic.
        assertEquals("عربي", page.t("Arabic", "عربي"));
    }

    @Test public void switchesWritePreferences() {
        Activity updates = Robolectric.buildActivity(SettingsDetailActivity.class, new Intent().putExtra("section", "updates")).setup().get();
        Switch auto = tagged(updates, "settings-auto-updates");
        assertTrue(auto.isChecked());
        auto.performClick();
        // Automatic updates start on, and one click turns them off in AppUpdates.
        assertFalse(AppUpdates.enabled(ctx));

        Activity startup = Robolectric.buildActivity(SettingsDetailActivity.class, new Intent().putExtra("section", "startup")).setup().get();
        Switch restore = tagged(startup, "settings-restore-protection");
        restore.performClick();
        assertTrue(prefs.getBoolean("restore_guard_after_boot", false));
        // Turning restore on while protection is not running sets the boot choice but does not
        // mark protection as requested.
        assertFalse(prefs.getBoolean("guard_requested", true));
        restore.performClick();
        GuardService.running = true;
        // With GuardService running, turning restore back on also records guard_requested.
        restore.performClick();
        assertTrue(prefs.getBoolean("guard_requested", false));

        // Review shows and changes the same restore choice as the Startup page.
        Activity review = Robolectric.buildActivity(WelcomeActivity.class, new Intent().putExtra("review_setup", true)).setup().get();
        Switch same = tagged(review, "welcome-restore");
        // The review switch starts checked because it reads the restore choice left on above;
        // turning it off here also clears guard_requested.
        assertTrue(same.isChecked());
        same.performClick();
        assertFalse(prefs.getBoolean("restore_guard_after_boot", true));
        assertFalse(prefs.getBoolean("guard_requested", true));
    }
}
