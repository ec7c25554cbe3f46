/*
 * Drives the data-limit screen for one network through its tagged views and checks what each save
 * leaves in the Ledger. An invalid amount stores nothing, a valid one stores the limit with cutoff
 * and early warning, and counting from now clears the usage against it.
 */
package com.evnovio.app;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LimitsActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One ledger per test instance, reading the same store the screen writes, and closed after
     * each test.
     */
    private final Ledger ledger = new Ledger(context);

    @After public void reset() { ledger.close(); TrackingService.uiVisible = false; }

    @Test public void saveStoresTheLimitAndAWrongAmountNothing() {
        ledger.addAt("Home", 3_000_000, 1_000_000, System.currentTimeMillis());
        View root = Robolectric.buildActivity(LimitsActivity.class, new Intent(context, LimitsActivity.class).putExtra("ssid", "Home"))
                .setup().get().getWindow().getDecorView();
        EditText amount = root.findViewWithTag("limits-amount");
        ((Switch) root.findViewWithTag("limits-cutoff")).setChecked(true);
        ((Switch) root.findViewWithTag("limits-warning")).setChecked(true);

        amount.setText("-1");
        root.findViewWithTag("limits-save").performClick();
        assertNotNull(amount.getError());
        // A negative amount is refused with a field error; neither the limit nor the warning
        // choice is saved.
        assertEquals(0, ledger.quota("Home").amount());
        assertFalse(ledger.earlyWarningEnabled("Home"));

        // Keeping the baseline (none yet) counts all 4 MB against a 2.5 MB limit.
        amount.setText("2,5");
        root.findViewWithTag("limits-save").performClick();
        Ledger.Quota quota = ledger.quota("Home");
        assertEquals(2_500_000, quota.amount());
        assertTrue(quota.reached() && quota.cutoff() && ledger.earlyWarningEnabled("Home"));
        // The state label reports the overrun of 4 MB against 2.5 MB.
        assertTrue(((TextView) root.findViewWithTag("limits-state")).getText().toString().contains("exceeded"));

        // Counting from now leaves nothing used.
        ((Switch) root.findViewWithTag("limits-start-now")).setChecked(true);
        root.findViewWithTag("limits-save").performClick();
        assertFalse(ledger.quota("Home").reached());
    }
}
