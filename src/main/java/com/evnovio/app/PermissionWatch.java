/*
 * Runs on every screen shortly after it resumes. Once setup is complete, it tells the user, once
 * per withdrawal, that protection stopped because the VPN consent was withdrawn (GuardService's
 * vpn_revoked) and that starting protection asks for it again. vpn_revoked_told records that the
 * current withdrawal was told; GuardService.onRevoke clears it for each new withdrawal.
 */
package com.evnovio.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;

final class PermissionWatch {
    static void check(Activity activity) {
        SharedPreferences prefs = Preferences.get(activity);
        // The check runs 300 ms after onResume, so the screen may be closing by then.
        if (activity.isFinishing() || activity.isDestroyed() || !prefs.getBoolean("setup_complete", false)
                || !prefs.getBoolean("vpn_revoked", false) || prefs.getBoolean("vpn_revoked_told", false)) return;
        // Same locale test as ScreenActivity.t.
        boolean ar = activity.getResources().getConfiguration().getLocales().get(0).getLanguage().equals("ar");
        new AlertDialog.Builder(activity).setTitle(ar ? "توقفت الحماية" : "Protection stopped")
            .setMessage(ar ? "توقفت الحماية لأن إذن VPN قد سُحب. عند تشغيل الحماية من جديد سيُطلب الإذن مرة أخرى." : "Protection stopped because the VPN permission was withdrawn. Starting protection again will ask for it again.")
            .setPositiveButton(android.R.string.ok, null).show();
        prefs.edit().putBoolean("vpn_revoked_told", true).apply();
    }
}
