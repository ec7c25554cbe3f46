/*
 * Shows a live health screen for measurement: whether the tracking service runs, how fresh the
 * last sample is, whether Wi-Fi names can be read, usage and notification access, Android
 * background restriction, and the size of the local database. onCreate builds cards of empty
 * labels, and refresh fills every label from service statics, preferences, system services and the
 * ledger. The tick runnable reruns refresh every two seconds on the main thread. It starts in
 * onResume and stops in onPause, and onDestroy clears every pending post before closing the
 * ledger.
 */
package com.evnovio.app;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public final class HealthActivity extends ScreenActivity {
    /**
     * Bound to the main looper, so refresh always runs on the UI thread that owns the labels.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Ledger ledger;
    /**
     * These are created empty in onCreate and only refresh gives them text.
     */
    private TextView tracking, lastSample, wifi, usage, notifications, battery, data;
    /**
     * After each refresh it posts itself again 2000 ms later, so a single post keeps the loop
     * running until removeCallbacks(tick).
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() { refresh(); handler.postDelayed(this, 2000L); }
    };

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The ledger is opened here, read by refresh for the row count and closed in onDestroy.
        ledger = new Ledger(this);
        screen(t("App health", "حالة التطبيق"));
        LinearLayout state = card(body);
        label(state, t("Measurement", "القياس"), 20, ink);
        tracking = label(state, "", 15, ink); tracking.setTag("health-tracking");
        lastSample = label(state, "", 14, muted);
        wifi = label(state, "", 14, muted);
        usage = label(state, "", 14, muted);
        button(state, t("Resume measurement", "استئناف القياس"), () -> {
            TrackingService.ensureStarted(this);
            // This one-off refresh gives the service 800 ms to start before its status is read. It
            // is not the tick, so onPause does not cancel it, but onDestroy does.
            handler.postDelayed(this::refresh, 800L);
        });

        LinearLayout system = card(body);
        label(system, t("Alerts & background", "التنبيهات والخلفية"), 20, ink);
        notifications = label(system, "", 14, ink);
        battery = label(system, "", 14, muted);
        button(system, t("System app settings", "إعدادات التطبيق في النظام"), () -> {
            try {
                startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName())));
            } catch (ActivityNotFoundException ignored) {
                // This runs when no activity on the device handles the details-settings intent, so
                // the tap does not crash.
                Toast.makeText(this,
                        t("Open this app's settings manually", "افتح إعدادات التطبيق من النظام"),
                        Toast.LENGTH_LONG).show();
            }
        });

        LinearLayout storage = card(body);
        label(storage, t("Your local records", "سجلاتك المحلية"), 20, ink);
        data = label(storage, "", 14, ink);
        data.setTag("health-data");
        label(storage, t("Hourly history and reset records: 90 days. Lifetime totals stay. " +
                        "System app statistics are held in memory.",
                "التاريخ الساعي وسجل التصفير: 90 يومًا. تبقى المجاميع الكلية. " +
                        "إحصاءات تطبيقات النظام في الذاكرة فقط."), 13, muted);
        label(storage, t("Clearing app data or uninstalling deletes local records. " +
                        "Automatic backup is disabled.",
                "مسح بيانات التطبيق أو حذفه يزيل السجلات المحلية. " +
                        "النسخ الاحتياطي التلقائي معطّل."), 13, muted);
        label(body, t("A running service does not guarantee continuous samples. Android and " +
                        "manufacturer power controls can interrupt tracking.",
                "عمل الخدمة لا يضمن قياسًا متواصلًا؛ قد توقف قيود Android وتوفير " +
                        "الطاقة التسجيل."), 12, muted);
    }

    /**
     * Calls setText only when the text changed, so the two-second tick leaves identical labels
     * alone.
     */
    private void update(TextView view, String text) {
        if (!view.getText().toString().equals(text)) view.setText(text);
    }

    private void refresh() {
        update(tracking, TrackingService.running ? t("Tracking service: running",
                "خدمة التتبع: تعمل") : t("Tracking service: stopped", "خدمة التتبع: متوقفة"));
        SharedPreferences prefs = Preferences.get(this);
        long last = prefs.getLong("tracking_last_sample", 0L);
        // A stored 0 means no sample was ever recorded. That case is checked first below, so the
        // Long.MAX_VALUE age is never compared.
        long age = last == 0L ? Long.MAX_VALUE : System.currentTimeMillis() - last;
        // The threshold is 120000 ms. A sample 3 minutes old (age 180000) reports a gap with its
        // relative time, while one 60 s old counts as current.
        update(lastSample, last == 0L ? t("No successful sample recorded yet",
                "لم تُسجل عينة ناجحة بعد") : age > 120000L ?
                t("Measurement gap detected · last sample ",
                        "توجد فجوة في القياس · آخر عينة ") +
                        DateUtils.getRelativeTimeSpanString(last) :
                t("Latest sample is current", "آخر عينة حديثة"));
        String wifiStatus;
        // The checks run in order (OS version, precise-location permission, device Location
        // switch), and only when all pass does the label reflect currentSsid. It shows only
        // whether a network is known, never its name.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            wifiStatus = t("Named Wi-Fi counters require Android 12 or later",
                    "عدادات أسماء الشبكات تتطلب Android 12 أو أحدث");
        } else if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            wifiStatus = t("Wi-Fi names: precise location permission missing",
                    "أسماء الشبكات: إذن الموقع الدقيق غير ممنوح");
        } else if (!getSystemService(LocationManager.class).isLocationEnabled()) {
            wifiStatus = t("Wi-Fi names: device Location is off",
                    "أسماء الشبكات: الموقع متوقف في النظام");
        } else {
            wifiStatus = TrackingService.currentSsid != null
                    ? t("Wi-Fi sampling: a network is identified", "قياس Wi-Fi: شبكة معرّفة")
                    : t("Wi-Fi sampling: no identified network now", "قياس Wi-Fi: لا توجد شبكة معرّفة الآن");
        }
        update(wifi, wifiStatus);
        update(usage, AppUsage.permitted(this)
                ? t("App statistics: usage access granted", "إحصاءات التطبيقات: إذن الاستخدام ممنوح")
                : t("App statistics: usage access missing", "إحصاءات التطبيقات: إذن الاستخدام غير ممنوح"));
        NotificationManager manager = getSystemService(NotificationManager.class);
        // The "limits" channel may not exist yet. A null channel counts as allowed as long as
        // app-level notifications are enabled, while importance NONE means the channel was
        // blocked.
        NotificationChannel channel = manager.getNotificationChannel("limits");
        boolean allowed = manager.areNotificationsEnabled()
                && (channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE);
        update(notifications, allowed ? t("Usage alerts: allowed by notification settings",
                "تنبيهات الاستهلاك: مسموحة بإعدادات الإشعارات") :
                t("Usage alerts: blocked in notification settings",
                        "تنبيهات الاستهلاك: محظورة بإعدادات الإشعارات"));
        // This reports only Android's own restriction, which is why the other wording still warns
        // about manufacturer limits.
        boolean restricted = getSystemService(ActivityManager.class).isBackgroundRestricted();
        update(battery, restricted ? t("Background activity: restricted by Android",
                "النشاط في الخلفية: مقيّد من Android") :
                t("No Android background restriction reported; manufacturer limits may still apply",
                "لا يظهر تقييد خلفية من Android؛ قد تبقى قيود الشركة المصنّعة"));
        // File.length returns 0 for a missing file, so absent sidecar files add nothing to the
        // total.
        long bytes = getDatabasePath("ledger.db").length();
        // SQLite keeps side files next to the main database file.
        for (String sidecar : new String[]{"-wal", "-shm", "-journal"}) {
            bytes += new File(getDatabasePath("ledger.db").getPath() + sidecar).length();
        }
        // The count is every row that ledger.rows() returns. It is recomputed on each tick along
        // with the file sizes.
        update(data, t("Recorded networks: ", "الشبكات المسجلة: ") + ledger.rows().size()
                + t("\nDatabase files: ", "\nملفات قاعدة البيانات: ") + bytes(bytes));
    }

    @Override protected void onResume() {
        super.onResume();
        // Removing the runnable before posting keeps repeated onResume calls from running two
        // loops at once.
        handler.removeCallbacks(tick); handler.post(tick);
    }

    @Override protected void onPause() {
        // Stopping the loop here means no polling happens while the screen is not visible.
        handler.removeCallbacks(tick); super.onPause();
    }

    @Override protected void onDestroy() {
        // Clearing all callbacks, the delayed 800 ms refresh included, before close keeps refresh
        // from querying a closed ledger.
        handler.removeCallbacksAndMessages(null); ledger.close(); super.onDestroy();
    }
}
