/*
 * Foreground service that samples per-network usage into a Ledger on one scheduled thread, then
 * checks the current network's quota. A reached quota is handed to GuardService when it is running
 * with a cutoff; otherwise it raises an alert through QuotaAlerts. Each tick also asks
 * UsageCadence whether to refresh app usage on a separate worker, at most every 30 seconds and
 * only while the UI is hidden. Ticks reschedule themselves every 1 or 30 seconds. The static
 * volatile fields publish running state, errors and the latest results to other components. A STOP
 * intent, sent by the notification action, stops the service.
 */
package com.evnovio.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TrackingService extends Service {
    /**
     * These static volatile fields are written by the service threads and read elsewhere without
     * locking.
     */
    public static volatile boolean running;
    public static volatile boolean uiVisible;
    public static volatile String lastError = "";
    public static volatile long cycles;
    public static volatile String currentSsid;
    static volatile AppUsage.Result latestUsage;

    /**
     * Usage reads run on their own thread so a slow read never delays the sampling tick.
     */
    private final ExecutorService usageWorker =
            Executors.newSingleThreadExecutor();
    private final UsageCadence usageCadence = new UsageCadence();
    /**
     * Set before work is submitted, and cleared in the worker's finally block or when submission
     * is rejected, so at most one read is in flight.
     */
    private final AtomicBoolean usageBusy = new AtomicBoolean();

    private Ledger ledger;
    private Sampler sampler;
    private ScheduledExecutorService executor;
    private long lastErrorAt;
    private boolean locationActive;
    /**
     * Key of the last quota warning shown, so the same quota is not announced again on every tick.
     */
    private String lastQuotaWarning = "";
    private volatile boolean stopping;

    static void ensureStarted(Context context) {
        // Does nothing until the setup_complete preference is true.
        if (!Preferences.get(context).getBoolean("setup_complete", false)) return;
        try { context.startForegroundService(new Intent(context, TrackingService.class)); }
        catch (RuntimeException error) {
            lastError = error.getClass().getSimpleName();
            Diagnostics.event(context, "tracking_launch_error " + lastError);
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        if (intent != null && "STOP".equals(intent.getAction())) { stopSelf(); return START_NOT_STICKY; }
        try {
            // Channel names and notification texts are picked by checking for "ar" in the first
            // configured locale.
            boolean arabic = getResources().getConfiguration()
                    .getLocales().get(0).getLanguage().equals("ar");
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel("tracking",
                    arabic ? "عدادات الشبكات" : "Network counters",
                    NotificationManager.IMPORTANCE_LOW));
            manager.createNotificationChannel(new NotificationChannel("limits",
                    getString(R.string.limit),
                    NotificationManager.IMPORTANCE_DEFAULT));
            PendingIntent open = PendingIntent.getActivity(this, 0,
                    new Intent(this, MainActivity.class),
                    PendingIntent.FLAG_IMMUTABLE);
            PendingIntent stop = PendingIntent.getService(this, 20,
                    new Intent(this, TrackingService.class).setAction("STOP"),
                    PendingIntent.FLAG_IMMUTABLE);
            // The location flag is true only when fine location is granted and location is
            // switched on in the system.
            boolean location = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    && getSystemService(LocationManager.class).isLocationEnabled();

            int type = 0;
            // On API 34 and above the service starts with the special-use type; earlier versions
            // use the untyped overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) type = ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE;

            Notification note = new Notification.Builder(this, "tracking")
                    .setSmallIcon(R.drawable.ic_shield)
                    .setContentTitle(arabic ? "تسجيل استهلاك الشبكات" : "Network usage tracking")
                    .setContentText(arabic
                            ? "مستقل عن الحماية · يتابع في الخلفية"
                            : "Independent of firewall · continues in background")
                    .setContentIntent(open).setOngoing(true)
                    .addAction(new Notification.Action.Builder(null,
                            arabic ? "إيقاف التتبع" : "Stop tracking", stop).build()).build();
            if (type != 0) startForeground(20, note, type);
            else startForeground(20, note);

            // The first start builds the ledger, sampler and executor. Later start commands only
            // rebuild the sampler when location availability has changed. That rebuild runs on the
            // executor, so it cannot overlap a tick using the old sampler.
            if (executor == null) {
                ledger = new Ledger(this); sampler = new Sampler(this, ledger);
                locationActive = location;
                executor = Executors.newSingleThreadScheduledExecutor();
                // The first tick runs immediately; each tick schedules the next in its finally
                // block.
                running = true; executor.schedule(this::tick, 0, TimeUnit.SECONDS);
                Diagnostics.event(this, "tracking_started");
            } else if (location != locationActive) {
                executor.execute(() -> {
                    sampler.close();
                    sampler = new Sampler(this, ledger);
                });
                locationActive = location;
            }
            lastError = "";
            return START_STICKY;
        } catch (Exception error) {
            lastError = error.getClass().getSimpleName();
            Diagnostics.event(this, "tracking_start_error " + lastError);
            stopSelf(); return START_NOT_STICKY;
        }
    }

    private void tick() {
        try {
            if (!running || stopping) return;
            sampler.sample(); currentSsid = sampler.currentSsid; cycles++;
            Preferences.get(this).edit().putLong("tracking_last_sample",
                    System.currentTimeMillis()).apply();
            if (currentSsid != null) {
                Ledger.Quota quota = ledger.quota(currentSsid);
                // A reached cutoff quota that is not yet notified goes to GuardService, but only
                // while GuardService is running.
                if (quota.cutoff() && quota.reached() && !quota.notified() &&
                        GuardService.running) {
                    GuardService.quotaReached();
                }
                // The key combines ssid, amount and baseline, so changing the quota amount or
                // resetting its baseline produces a new key and allows a new warning.
                String key = quota.ssid() + ":" + quota.amount() +
                        ":" + quota.baseline();
                // A warning is shown only when the quota is reached and not notified, GuardService
                // is not handling it as a cutoff, the key is new, and QuotaAlerts.reached returns
                // true.
                if (quota.reached() && !quota.notified() && !(quota.cutoff()
                        && GuardService.running) && !key.equals(lastQuotaWarning)
                        && QuotaAlerts.reached(this, currentSsid, quota.cutoff())) {
                    // Only non-cutoff quotas are marked notified in the ledger. Cutoff quotas rely
                    // on the in-memory key alone.
                    lastQuotaWarning = key; if (!quota.cutoff())
                        ledger.quotaNotified(currentSsid);
                }
            }
            if (currentSsid != null) QuotaAlerts.early(this, ledger, currentSsid);
            refreshBackgroundUsage();
        } catch (RuntimeException error) {
            long now = SystemClock.elapsedRealtime();
            // Sampling errors are logged at most once per 60 seconds; lastErrorAt of 0 lets the
            // first one through.
            if (now - lastErrorAt > 60_000 || lastErrorAt == 0) {
                Diagnostics.event(this, "tracking_sample_error "
                        + error.getClass().getSimpleName());
                lastErrorAt = now;
            }
        } finally {
            // Runs even after an error, so one failed sample does not stop tracking. Rejection
            // from a shutdown executor is ignored.
            if (running && executor != null && !executor.isShutdown())
                try {
                    // Ticks every 1 second while the UI is visible, or while GuardService runs and
                    // the ledger has an armed cutoff; otherwise every 30 seconds.
                    long delay = uiVisible || (GuardService.running &&
                            ledger.hasArmedCutoff()) ? 1 : 30;
                    executor.schedule(this::tick, delay, TimeUnit.SECONDS);
                } catch (RejectedExecutionException ignored) { }
        }
    }

    private void refreshBackgroundUsage() {
        boolean permitted = AppUsage.permitted(this);
        // Losing usage permission clears the published result before the cadence check, even when
        // no read is started.
        if (!permitted) latestUsage = null;
        if (stopping || !usageCadence.claim(SystemClock.elapsedRealtime(), uiVisible,
                permitted, usageBusy.get())) return;
        usageBusy.set(true);
        try {
            usageWorker.execute(() -> {
                try {
                    // The read covers local midnight today up to now.
                    Calendar day = Calendar.getInstance();
                    day.set(Calendar.HOUR_OF_DAY, 0); day.set(Calendar.MINUTE, 0);
                    day.set(Calendar.SECOND, 0); day.set(Calendar.MILLISECOND, 0);
                    AppUsage.Result result = AppUsage.read(this,
                            day.getTimeInMillis(), System.currentTimeMillis());
                    if (!stopping)
                        latestUsage = AppUsage.permitted(this) ? result : null;
                    // App budgets are evaluated here only while GuardService is not running.
                    if (!stopping && !GuardService.running) AppBudgets.evaluate(this);
                } finally { usageBusy.set(false); }
            });
        } catch (RejectedExecutionException rejected) { usageBusy.set(false); }
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onDestroy() {
        stopping = true; running = false; currentSsid = null; latestUsage = null;
        // shutdownNow interrupts a usage read in progress; stopping stops it from publishing.
        usageWorker.shutdownNow();
        if (executor != null) {
            // Closing runs on the executor after any tick already executing. Delayed ticks may
            // still run after shutdown, but stopping is set, so they return without touching the
            // sampler and do not reschedule, even when a new instance has set running again.
            executor.execute(() -> { if (sampler != null) sampler.close(); if (ledger != null) ledger.close(); });
            executor.shutdown();
        }
        Diagnostics.event(this, "tracking_stopped");
        super.onDestroy();
    }
}
