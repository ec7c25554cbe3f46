/*
 * A VPN service that cuts selected apps, or every app, off the network by routing their traffic
 * into a local tunnel whose packets are read and thrown away. onStartCommand builds the tunnel
 * from the rules for the current connection plus apps over their budgets. It runs again whenever
 * the network, the rules or a network quota changes. A main-thread quota check runs every second,
 * a background worker evaluates app budgets every five seconds, and a default-network callback
 * debounces changes. Static volatile fields expose running state, the last error and discard
 * counters; cleanup resets them on stop, revoke or destroy.
 */
package com.evnovio.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructPollfd;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class GuardService extends VpnService {
  /**
   * Set only after a successful start and cleared in cleanup, so quotaReached and budgetsChanged
   * only reach a running instance.
   */
  private static volatile GuardService activeService;
  public static volatile boolean running;
  public static volatile String lastError = "";
  /**
   * When true, the tunnel takes every app instead of the selected list; the quota check sets it,
   * and a RESUME intent or cleanup clears it.
   */
  public static volatile boolean cutoffAll;
  /**
   * Reset on each rebuild and incremented by the packet worker thread.
   */
  public static volatile long discardedPackets;
  public static volatile long discardedBytes;
  private ParcelFileDescriptor tunnel;
  private ExecutorService packetWorker;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Runs on the main looper about once a second while running: it first re-checks the connection,
   * then starts a full cutoff when the current network's quota calls for one.
   */
  private final Runnable budgetCheck = new Runnable() {
    public void run() {
      if (!running) return;
      connectionChanged.run();
      try {
        final var ssid = TrackingService.currentSsid;
        if (!cutoffAll && ssid != null) {
          final var quota = budgetLedger.quota(ssid);
          // Needs cutoff enabled, not yet notified and reached; quotaNotified is recorded only if
          // the rebuild left the service running.
          if (quota.cutoff() && !quota.notified() && quota.reached()) {
            cutoffAll = true;
            // Re-running onStartCommand with cutoffAll set rebuilds the tunnel to capture all
            // traffic; on failure it calls stopGuard, which clears running.
            onStartCommand(new Intent(GuardService.this, GuardService.class), 0, 0);
            if (running) {
              budgetLedger.quotaNotified(ssid);
              Diagnostics.event(GuardService.this, "quota_cutoff");
            }
          }
        }
      } catch (RuntimeException error) {
        Diagnostics.event(GuardService.this, "quota_check_error " + error.getClass().getSimpleName());
      }
      // Removing pending copies first keeps a single loop even when quotaReached has also posted
      // it.
      if (running) {
        main.removeCallbacks(this);
        main.postDelayed(this, 1_000);
      }
    }
  };
  private Ledger budgetLedger;
  private ConnectivityManager connectivity;
  private ConnectivityManager.NetworkCallback networkCallback;
  /**
   * Connection value the current tunnel was built for, compared with the live value to decide
   * whether to rebuild.
   */
  private int activeConnection = -1;
  /**
   * Rebuilds only when the connection or the effective blocked set differs from what was applied;
   * during a full cutoff the cutoff tunnel is kept.
   */
  private final Runnable connectionChanged = () -> {
    if (running && !cutoffAll && (BlockRules.connection(this) != activeConnection
      || !effectiveRules(BlockRules.connection(this)).equals(this.appliedRules)))
      onStartCommand(new Intent(this, GuardService.class), 0, 0);
  };
  private final ScheduledExecutorService appBudgetWorker = Executors.newSingleThreadScheduledExecutor();
  private boolean appBudgetWorkerStarted;
  private Set<String> appliedRules = new HashSet<>();

  /**
   * Forces an immediate quota check on the main thread instead of waiting for the next one-second
   * tick.
   */
  static void quotaReached() {
    final var service = activeService;
    if (service != null && running) {
      service.main.removeCallbacks(service.budgetCheck);
      service.main.post(service.budgetCheck);
    }
  }

  /**
   * Start failures are recorded in lastError and the log instead of being thrown.
   */
  static void ensureStarted(Context context) {
    try {
      context.startForegroundService(new Intent(context, GuardService.class));
    } catch (RuntimeException error) {
      lastError = error.getClass().getSimpleName();
      Diagnostics.event(context, "guard_launch_error " + lastError);
    }
  }

  private void watchConnection() {
    // Registers once per start; cleanup unregisters and nulls the callback, so the next start
    // registers again.
    if (networkCallback != null) return;
    connectivity = getSystemService(ConnectivityManager.class);
    networkCallback = new ConnectivityManager.NetworkCallback() {
      // Folds bursts of network callbacks into one connectionChanged run 80 ms after the last one.
      private void refresh() {
        main.removeCallbacks(connectionChanged);
        main.postDelayed(connectionChanged, 80);
      }

      public void onAvailable(Network network) { refresh(); }
      public void onLost(Network network) { refresh(); }
      public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) { refresh(); }
    };
    // Callbacks arrive on the main handler, the same thread that runs the posted Runnables.
    connectivity.registerDefaultNetworkCallback(networkCallback, main);
  }

  static void budgetsChanged() {
    final var service = activeService;
    if (service != null && running) service.main.post(() -> {
      if (running) service.connectionChanged.run();
    });
  }

  /**
   * Blocked packages for a connection: the rule list plus apps over budget, never this app, so the
   * service's own traffic stays outside the tunnel.
   */
  private Set<String> effectiveRules(int connection) {
    final var rules = BlockRules.forConnection(this, connection);
    rules.addAll(AppBudgets.blocked(this, connection));
    rules.remove(getPackageName());
    return rules;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // STOP comes from the notification action or requestStop and tears down without rebuilding.
    if (intent != null && "STOP".equals(intent.getAction())) {
      stopGuard();
      return START_NOT_STICKY;
    }
    // RESUME lifts a full cutoff; other intents, including a null one from a sticky restart, keep
    // the current mode.
    if (intent != null && "RESUME".equals(intent.getAction())) cutoffAll = false;
    try {
      var manager = getSystemService(NotificationManager.class);
      manager.createNotificationChannel(new NotificationChannel("guard", getString(R.string.app_name),
        NotificationManager.IMPORTANCE_LOW));
      manager.createNotificationChannel(new NotificationChannel("limits", getString(R.string.limit),
        NotificationManager.IMPORTANCE_DEFAULT));
      PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
        PendingIntent.FLAG_IMMUTABLE);
      PendingIntent stop = PendingIntent.getService(this, 1,
        new Intent(this, GuardService.class).setAction("STOP"), PendingIntent.FLAG_IMMUTABLE);
      Notification notification = new Notification.Builder(this, "guard")
        .setSmallIcon(R.drawable.ic_shield)
        .setContentTitle(cutoffAll
          ? (getResources().getConfiguration().getLocales().get(0).getLanguage().equals("ar")
          ? "الاتصال موقوف · تم بلوغ الحد" : "Internet paused · limit reached")
          : getString(R.string.active))
        .setContentText(getString(R.string.notification))
        .setContentIntent(open).setOngoing(true)
        .addAction(new Notification.Action.Builder(null, getString(R.string.stop), stop).build()).build();
      // From API 34 the special-use foreground type is passed; older versions use the two-argument
      // call.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
        startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
      else startForeground(1, notification);
      discardedPackets = 0;
      discardedBytes = 0;
      activeConnection = BlockRules.connection(this);
      var apps = effectiveRules(activeConnection);
      // Snapshot that connectionChanged later compares to detect rule changes.
      appliedRules = new HashSet<>(apps);
      apps.remove(getPackageName());
      // A tunnel is needed only for a full cutoff or at least one blocked app; otherwise any
      // existing one is closed below.
      if (cutoffAll || !apps.isEmpty()) {
        // The default IPv4 and IPv6 routes pull all traffic of the routed apps into the tunnel;
        // since packets are only discarded, DNS lookups to the tunnel's server go unanswered too.
        var builder = new Builder()
        .setSession(getString(R.string.app_name))
        .setMtu(1500)
        .addAddress("10.211.0.1", 32)
        .addAddress("fd66:211::1", 128)
        .addRoute("0.0.0.0", 0)
        .addRoute("::", 0)
        .addDnsServer("10.211.0.2")
        .setBlocking(false);
        // A full cutoff routes every app into the tunnel, so it counts as one allowed entry.
        int allowed = cutoffAll ? 1 : 0;
        // With no allowed application added, VpnService routes every app, which is how the cutoff
        // works; packages that aren't installed are skipped.
        for (var app : cutoffAll ? Collections.<String>emptySet() : apps) try {
          builder.addAllowedApplication(app);
          allowed++;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // If every listed package was missing, no tunnel is built, because an empty allowed list
        // would capture all apps.
        if (allowed > 0) {
          // establish returns null without VPN permission; the new tunnel is established before
          // the old one and its worker are closed.
          ParcelFileDescriptor next = builder.establish();
          if (next == null) throw new IOException("VPN permission revoked");
          closeTunnel();
          tunnel = next;
          FileDescriptor descriptor = tunnel.getFileDescriptor();
          packetWorker = Executors.newSingleThreadExecutor();
          // Drain and discard every packet routed into the tunnel.
          packetWorker.execute(() -> {
            var packet = new byte[32767];
            var poll = new StructPollfd();
            poll.fd = descriptor;
            poll.events = (short) OsConstants.POLLIN;
            while (!Thread.currentThread().isInterrupted()) try {
              // A timeout of 250 ms returns 0 and loops, so the interrupt flag is checked at least
              // that often.
              if (Os.poll(new StructPollfd[] { poll }, 250) <= 0) continue;
              // Any other event, such as an error or hangup, ends the worker.
              if ((poll.revents & OsConstants.POLLIN) == 0) break;
              int read = Os.read(descriptor, packet, 0, packet.length);
              if (read > 0) {
                discardedPackets++;
                discardedBytes += read;
              }
            } catch (ErrnoException error) {
              // EAGAIN on the non-blocking descriptor is retried; other errors end the loop.
              if (error.errno == OsConstants.EAGAIN) continue;
              break;
            } catch (InterruptedIOException ignored) {
              Thread.currentThread().interrupt();
              break;
            }
          });
        } else closeTunnel();
      }
      // Releases a tunnel left from earlier rules when nothing is blocked now.
      if (!cutoffAll && apps.isEmpty()) closeTunnel();
      // guard_requested follows the restore-after-restart choice.
      Preferences.get(this).edit()
        .putBoolean("vpn_revoked", false)
        .putBoolean("guard_requested", Preferences.restoreGuard(this))
        .apply();
      running = true;
      activeService = this;
      watchConnection();
      // The app budget evaluator is scheduled once per service object, not on each rebuild.
      if (!appBudgetWorkerStarted) {
        appBudgetWorkerStarted = true;
        appBudgetWorker.scheduleWithFixedDelay(() -> {
          try {
            if (running) AppBudgets.evaluate(this);
          } catch (RuntimeException error) {
            Diagnostics.event(this, "app_budget_read_error " + error.getClass().getSimpleName());
          }
        }, 0, 5, TimeUnit.SECONDS);
      }
      lastError = "";
      if (budgetLedger == null) budgetLedger = new Ledger(this);
      // Replacing any pending check keeps restarts from stacking quota loops.
      main.removeCallbacks(budgetCheck);
      main.postDelayed(budgetCheck, 1_000);
      Diagnostics.event(this, "service_started selected_count=" + apps.size() + " tunnel=" + (tunnel != null));
      return START_STICKY;
    } catch (Exception error) {
      lastError = error.getClass().getSimpleName() + ": " + error.getMessage();
      Diagnostics.event(this, "start_error " + error.getClass().getSimpleName());
      stopGuard();
      return START_NOT_STICKY;
    }
  }

  /**
   * shutdownNow interrupts the drain worker, whose loop checks the interrupt flag after each poll.
   */
  private synchronized void closeTunnel() {
    if (tunnel != null) try {
      tunnel.close();
    } catch (IOException ignored) {
    }
    tunnel = null;
    if (packetWorker != null) packetWorker.shutdownNow();
    packetWorker = null;
  }

  /**
   * onStartCommand handles this by clearing cutoffAll and rebuilding with the normal rules.
   */
  static void resumeConnection(Context context) {
    context.startService(new Intent(context, GuardService.class).setAction("RESUME"));
  }

  /**
   * Clears guard_requested at once, before the STOP intent reaches the service.
   */
  static void requestStop(Context context) {
    Preferences.get(context).edit().putBoolean("guard_requested", false).apply();
    context.startService(new Intent(context, GuardService.class).setAction("STOP"));
  }

  /**
   * cleanup runs before stopSelf so running is false and no pending callback rebuilds the tunnel.
   */
  private void stopGuard() {
    Preferences.get(this).edit().putBoolean("guard_requested", false).apply();
    Diagnostics.event(this, "service_stop_requested discarded_packets=" + discardedPackets);
    cleanup();
    stopForeground(STOP_FOREGROUND_REMOVE);
    stopSelf();
  }

  /**
   * Records vpn_revoked, which the next successful start resets, and clears vpn_revoked_told so
   * PermissionWatch tells this withdrawal too, then stops.
   */
  @Override
  public void onRevoke() {
    Preferences.get(this).edit()
      .putBoolean("guard_requested", false)
      .putBoolean("vpn_revoked", true)
      .putBoolean("vpn_revoked_told", false)
      .apply();
    Diagnostics.event(this, "vpn_revoked");
    stopGuard();
  }

  /**
   * Every step checks or nulls its field, so it can run from both stopGuard and onDestroy.
   */
  private void cleanup() {
    activeService = null;
    running = false;
    cutoffAll = false;
    main.removeCallbacks(budgetCheck);
    main.removeCallbacks(connectionChanged);
    if (networkCallback != null) {
      try {
        connectivity.unregisterNetworkCallback(networkCallback);
      } catch (IllegalArgumentException ignored) {
      }
      networkCallback = null;
    }
    closeTunnel();
  }

  @Override
  public void onDestroy() {
    Diagnostics.event(this, "service_destroyed");
    cleanup();
    appBudgetWorker.shutdownNow();
    if (budgetLedger != null) budgetLedger.close();
    super.onDestroy();
  }
}
