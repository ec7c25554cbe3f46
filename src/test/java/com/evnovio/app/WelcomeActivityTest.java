/*
 * Exercises the first start: MainActivity finishes and opens WelcomeActivity, whose body begins
 * with the first policy section title. Declining only finishes the screen. Accepting stores
 * setup_complete and agreement version 9, starts TrackingService and reopens MainActivity. Both
 * runs share one application, so the second firstStart relies on the decline having stored
 * nothing.
 */
package com.evnovio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * uiVisible is static and outlives the test, so it is cleared after each one.
     */
    @After public void reset() { TrackingService.uiVisible = false; }

    // MainActivity sends a first start to the notice; returns the welcome screen it opened.
    private WelcomeActivity firstStart() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertTrue(main.isFinishing());
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
        // The title is the first child of the first row in the body layout.
        assertEquals(PolicyText.sections()[0][0], ((TextView) ((LinearLayout) welcome.body.getChildAt(0)).getChildAt(0)).getText().toString());
        return welcome;
    }

    @Test public void declineLeavesSetupOpenAndAcceptStartsTracking() {
        WelcomeActivity declined = firstStart();
        // The buttons are found by tag, so the test depends on neither their text nor their
        // position.
        declined.getWindow().getDecorView().findViewWithTag("welcome-decline").performClick();
        assertTrue(declined.isFinishing());
        assertFalse(Preferences.get(app).getBoolean("setup_complete", false));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(declined).getNextStartedActivity());

        WelcomeActivity accepted = firstStart();
        accepted.getWindow().getDecorView().findViewWithTag("welcome-accept").performClick();
        assertTrue(Preferences.get(app).getBoolean("setup_complete", false));
        assertEquals(9, Preferences.get(app).getInt("agreement_version", 0));
        assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(accepted).getNextStartedActivity().getComponent().getClassName());
        assertTrue(accepted.isFinishing());
    }
}
