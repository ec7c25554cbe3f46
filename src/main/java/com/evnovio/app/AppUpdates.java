/*
 * Checks a remote JSON release feed and tells the user when a newer compatible build exists.
 * Background callers (automatic, setEnabled) and the user-started manual path all go through
 * check, which runs perform on a worker thread. perform fetches the feed and validates it with
 * parse and newer, and for background checks posts a notification through notifyRelease. The
 * shared busy flag keeps one check in flight, and the app_updates preferences hold the enabled
 * switch, the last attempt time and the highest versionCode already notified.
 */
package com.evnovio.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class AppUpdates {

    static final String FEED = "https://downloads.example/downloads/netvoryn-update.json", PAGE = "https://downloads.example/ar/projects/netvoryn#download";
    /**
     * INTERVAL is six hours in milliseconds (21,600,000); a background check started sooner after
     * the last attempt is throttled.
     */
    static final long INTERVAL = 6L * 60 * 60 * 1000; static final int JOB = 912, NOTICE = 913;
    /**
     * Process-wide guard: set by perform before any work and cleared in its finally block, so
     * concurrent calls return busy instead of fetching twice.
     */
    private static final AtomicBoolean busy = new AtomicBoolean();
    record Release(long code, String version, int minSdk) {}
    static SharedPreferences prefs(Context c) { return c.getSharedPreferences("app_updates", Context.MODE_PRIVATE); }
    static boolean enabled(Context c) { return prefs(c).getBoolean("enabled", true); }
    /**
     * Returning Long.MAX_VALUE on failure means no release can compare as newer, so a failed
     * lookup ends as current.
     */
    static long installed(Context c) { try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).getLongVersionCode(); } catch (Exception e) { return Long.MAX_VALUE; } }
    static String version(Context c) { try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName; } catch (Exception e) { return ""; } }
    static Release parse(String s) throws Exception {
        // Missing or wrongly typed keys throw JSONException, and perform maps every exception from
        // here to error.
        JSONObject o = new JSONObject(s); if (o.getInt("schema") != 1 || !"com.evnovio.app".equals(o.getString("package"))) throw new IOException("Identity mismatch");
        long c = o.getLong("versionCode"); String v = o.getString("versionName"); int min = o.getInt("minSdk");
        // The versionName must be three dot-separated numbers, so "2.10.3" passes and "2.10" is
        // rejected.
        if (c <= 0 || min < 29 || !v.matches("[0-9]+\\.[0-9]+\\.[0-9]+")) throw new IOException("Invalid release"); return new Release(c, v, min);
    }
    /**
     * A release needs both a higher code and a supported SDK: code 15 against installed 14 with
     * minSdk 31 on SDK 30 gives false.
     */
    static boolean newer(Release r, long current, int sdk) { return r.code() > current && sdk >= r.minSdk(); }
    /**
     * Only cancels any pending job registered under JOB.
     */
    static void schedule(Context c) { c.getSystemService(JobScheduler.class).cancel(JOB); }

    static void automatic(Context c) { schedule(c); if (enabled(c)) check(c, null); }
    /**
     * Disabling also removes a posted update notice; enabling runs a background check, which the
     * throttle can still skip.
     */
    static void setEnabled(Context c, boolean on) { prefs(c).edit().putBoolean("enabled", on).apply(); schedule(c); if (!on) c.getSystemService(NotificationManager.class).cancel(NOTICE); else check(c, null); }
    static void manual(Activity a) {
        Toast.makeText(a, ar(a) ? "جارٍ البحث عن تحديث…" : "Checking for updates…", Toast.LENGTH_SHORT).show();
        check(a.getApplicationContext(), a);
    }
    static boolean ar(Context c) { return Preferences.wrap(c).getResources().getConfiguration().getLocales().get(0).getLanguage().equals("ar"); }
    static void check(Context c, Activity interactive) {
        new Thread(() -> {
            // A non-null activity makes the check forced, skipping the enabled switch and the
            // throttle; the cancel supplier never fires here.
            String result = perform(c, interactive != null, () -> false);
            // The result is shown on the main thread, and dropped if the activity is finishing or
            // destroyed by then.
            if (interactive == null) return; new Handler(Looper.getMainLooper()).post(() -> { if (interactive.isFinishing() || interactive.isDestroyed()) return;
                // Any result other than available or current, including busy, shows the failure
                // toast.
                if ("available".equals(result)) new AlertDialog.Builder(interactive).setTitle(ar(c)?"تحديث جديد متاح":"Update available").setMessage(ar(c)?"افتح الموقع الرسمي للاطلاع على الإصدار وتنزيله.":"Open the official website to review and download the release.").setPositiveButton(ar(c)?"فتح الموقع":"Open website",(d,w)-> open(interactive)).setNegativeButton(android.R.string.cancel,null).show();
                else Toast.makeText(interactive, "current".equals(result)?(ar(c)?"لديك أحدث إصدار متوافق":"You have the latest compatible version"):(ar(c)?"تعذّر إكمال الفحص. حاول لاحقًا.":"Could not complete the check. Try again later."), Toast.LENGTH_LONG).show(); });
        }, "release-check").start();
    }
    // Returns disabled, busy, throttled, cancelled, available, current or error.
    static String perform(Context c, boolean force, BooleanSupplier cancelled) {
        // The attempt time is not read until busy is taken, and every return below passes through
        // finally, which clears it.
        if (!force && !enabled(c)) return "disabled"; if (!busy.compareAndSet(false, true)) return "busy"; HttpURLConnection con = null;
        try {
            // The now >= last test lets a check run when the clock has moved behind the stored
            // attempt; a stored 0 always passes.
            long now = System.currentTimeMillis(), last = prefs(c).getLong("attempt", 0); if (!force && now >= last && now - last < INTERVAL) return "throttled"; prefs(c).edit().putLong("attempt", now).apply();
            // Redirects are not followed, so a 3xx reply fails the 200 check and yields error.
            con = (HttpURLConnection) new URL(prefs(c).getString("feed", FEED)).openConnection(); con.setConnectTimeout(10000); con.setReadTimeout(10000); con.setInstanceFollowRedirects(false); con.setUseCaches(false);
            con.setRequestProperty("Accept", "application/json"); con.setRequestProperty("User-Agent", "Netvoryn-UpdateChecker"); if (con.getResponseCode() != 200) throw new IOException("Response");
            // The body is capped at 8192 bytes, checked before each write: 8000 buffered plus a
            // 1024-byte read throws Too large.
            ByteArrayOutputStream out = new ByteArrayOutputStream(); try (InputStream in = con.getInputStream()) { byte[] buffer = new byte[1024]; int read; while ((read = in.read(buffer)) != -1) { if (cancelled.getAsBoolean() || Thread.currentThread().isInterrupted()) return "cancelled"; if (out.size() + read > 8192) throw new IOException("Too large"); out.write(buffer, 0, read); } }
            Release release = parse(out.toString(StandardCharsets.UTF_8.name()));
            if (cancelled.getAsBoolean() || Thread.currentThread().isInterrupted()) return "cancelled";
            // Only unforced checks with updates still enabled post a notification; a manual check
            // just returns available for the dialog.
            if (newer(release, installed(c), Build.VERSION.SDK_INT)) { if (!force && enabled(c)) notifyRelease(c, release); return "available"; }
            // A stale notice is removed once the installed build is current.
            c.getSystemService(NotificationManager.class).cancel(NOTICE); return "current";
        } catch (Exception ignored) { return "error"; } finally { if (con != null) con.disconnect(); busy.set(false); }
    }

    static boolean notifyRelease(Context c, Release r) {
        NotificationManager m = c.getSystemService(NotificationManager.class);
        m.createNotificationChannel(new NotificationChannel("updates", ar(c)?"تحديثات التطبيق":"App updates", NotificationManager.IMPORTANCE_DEFAULT));
        // Returns false when notifications are off, the channel is blocked, or this versionCode or
        // a higher one was already announced.
        if (!m.areNotificationsEnabled() || m.getNotificationChannel("updates").getImportance()==NotificationManager.IMPORTANCE_NONE || prefs(c).getLong("notified", 0) >= r.code()) return false;
        // FLAG_UPDATE_CURRENT makes a repeat notice reuse and refresh the same PendingIntent under
        // request code NOTICE.
        PendingIntent i = PendingIntent.getActivity(c, NOTICE, new Intent(Intent.ACTION_VIEW, Uri.parse(PAGE)), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        try { m.notify(NOTICE, new Notification.Builder(c, "updates").setSmallIcon(R.drawable.ic_shield).setContentTitle("Netvoryn " + r.version())
            .setContentText(ar(c)?"تحديث جديد متاح · اضغط لفتح الموقع":"An update is available · tap to open the website").setContentIntent(i).setAutoCancel(true).build());
            // The code is recorded only after notify succeeds, so a SecurityException leaves it
            // unrecorded and a later check can try again.
            prefs(c).edit().putLong("notified", r.code()).apply(); return true; } catch (SecurityException ignored) { return false; }
    }
    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context; without a handler for
     * the page a toast is shown instead.
     */
    static void open(Context c) { try { c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PAGE)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); } catch (ActivityNotFoundException ignored) { Toast.makeText(c, ar(c)?"يلزم متصفح لفتح الموقع":"A browser is needed", Toast.LENGTH_LONG).show(); } }
}
