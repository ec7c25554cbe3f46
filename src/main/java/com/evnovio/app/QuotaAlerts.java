/*
 * Posts limit notifications on the "limits" channel: reached() when a limit is hit and early() for
 * the near-limit warning. Both first require notifications to be enabled and the channel to exist
 * with nonzero importance, and both open LimitsActivity for the given SSID.
 */
package com.evnovio.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

final class QuotaAlerts {
    /**
     * Returns false without posting when notifications are off, the channel is missing or its
     * importance is none, so callers can tell whether the alert was shown.
     */
    static boolean reached(Context context, String ssid, boolean protectionOff) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = manager.getNotificationChannel("limits");
        if (!manager.areNotificationsEnabled() || channel == null
                || channel.getImportance() == NotificationManager.IMPORTANCE_NONE) return false;
        boolean ar = context.getResources().getConfiguration().getLocales()
                .get(0).getLanguage().equals("ar");
        // The per-SSID data URI makes the intents for different SSIDs unequal; with one request
        // code, FLAG_UPDATE_CURRENT would otherwise overwrite another SSID's pending intent, since
        // extras do not count in that comparison.
        Intent intent = new Intent(context, LimitsActivity.class).putExtra("ssid", ssid)
                .setData(Uri.parse("evnovio:limit/" + Uri.encode(ssid)));
        PendingIntent pending = PendingIntent.getActivity(context, 40, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Tag plus id 40 keeps one notification per SSID, and a repeat replaces it; the text shows
        // the SSID unless protection is off.
        manager.notify("reached:" + ssid, 40,
                new Notification.Builder(context, "limits")
                        .setSmallIcon(R.drawable.ic_shield)
                        .setContentTitle(context.getString(R.string.limit))
                        .setContentText(protectionOff
                                ? (ar ? "الحماية متوقفة · تم بلوغ الحد" : "Protection is off · limit reached")
                                : ssid)
                        .setVisibility(Notification.VISIBILITY_PRIVATE)
                        .setAutoCancel(true)
                        .setContentIntent(pending)
                        .build());
        return true;
    }

    static void early(Context context, Ledger ledger, String ssid) {
        // Nothing is posted unless the ledger reports the warning as due.
        if (!ledger.earlyWarningDue(ssid)) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = manager.getNotificationChannel("limits");
        if (!manager.areNotificationsEnabled() || channel == null
                || channel.getImportance() == NotificationManager.IMPORTANCE_NONE) return;
        boolean ar = context.getResources().getConfiguration().getLocales()
                .get(0).getLanguage().equals("ar");
        Intent intent = new Intent(context, LimitsActivity.class).putExtra("ssid", ssid)
                .setData(Uri.parse("evnovio:limit/" + Uri.encode(ssid)));
        // Request code 41 and the "early:" tag keep this warning apart from the reached
        // notification for the same SSID.
        PendingIntent pending = PendingIntent.getActivity(context, 41, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify("early:" + ssid, 41,
                new Notification.Builder(context, "limits")
                        .setSmallIcon(R.drawable.ic_shield)
                        .setContentTitle(ar ? "اقتربت من حد الباقة" : "Approaching your data limit")
                        .setContentText((ar ? "استهلكت 80٪ أو أكثر · " : "80% or more used · ") + ssid)
                        .setVisibility(Notification.VISIBILITY_PRIVATE)
                        .setAutoCancel(true)
                        .setContentIntent(pending)
                        .build());
        // Recorded only after posting; when notifications are blocked the method returns earlier,
        // so the ledger is not told the warning was sent.
        ledger.earlyWarningSent(ssid);
    }
}
