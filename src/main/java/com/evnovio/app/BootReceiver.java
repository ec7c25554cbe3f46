/*
 * Runs when the phone has finished starting. It starts the tracking service, which itself waits
 * for setup, and restores protection through GuardService when a session was requested
 * (guard_requested) and the VPN consent is still held.
 */
package com.evnovio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

public final class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
        TrackingService.ensureStarted(context);
        // prepare returns null only while this app holds the VPN consent.
        if (Preferences.get(context).getBoolean("guard_requested", false) && VpnService.prepare(context) == null) GuardService.ensureStarted(context);
    }
}
