/*
 * Shows data usage either as a list of past reset intervals or as a chart over a chosen period,
 * for one network, all saved networks or a set of app uids taken from the intent. The period
 * sources (period, setDay, custom and a drilled-in day) all set from, to and live and then call
 * changed, which picks hour or day buckets and calls load. load does its reading on one worker
 * thread and posts the result back to the main thread. busy and revision together keep only one
 * load running and rerun it when the period changed meanwhile. While the screen is resumed, a
 * ticker repeats load every five seconds, and works a live period out again once the hour has
 * moved on since it was chosen.
 */
package com.evnovio.app;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.LongConsumer;

/** Historical detail for one saved network or for the whole ledger. */
public final class HistoryActivity extends ScreenActivity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs ledger reads and the final close in submission order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private Ledger ledger;
    private Button periodButton;
    private TextView dates;
    private TextView point;
    private TextView total;
    private UsageChart chart;
    /**
     * from and to are epoch milliseconds bounding the shown window, and step is the bucket width
     * chosen by changed.
     */
    private long from;
    private long to;
    private long step;
    /**
     * When true, each load ends the window at the current time rather than at to.
     */
    private boolean live;
    /**
     * The period menu entry that set a live window, so the ticker can work it out again.
     */
    private int choice;
    private boolean resumed;
    /**
     * busy is true while a worker load is pending; revision counts period changes so a finished
     * load can tell whether its result is stale.
     */
    private boolean busy;
    private int revision;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        ledger = new Ledger(this);
        String heading = getIntent().getStringExtra("title");
        screen(heading != null ? heading : t("History", "التاريخ"));
        // The resets view only lists intervals and returns early, so chart stays null and load
        // returns at once.
        if (getIntent().getBooleanExtra("resets", false)) {
            String ssid = getIntent().getStringExtra("ssid");
            for (Ledger.Reset reset : ledger.resets(ssid)) {
                LinearLayout row = card(body);
                // A reset whose start is zero has no earlier boundary.
                label(row, reset.start() == 0 ? t("First measurement", "القياس الأول") : date(reset.start()),
                    14, muted);
                label(row, "→ " + date(reset.end()), 14, muted);
                label(row, bytes(reset.rx() + reset.tx()), 27, ink);
            }
            // The empty message appears only when the loop added no cards.
            if (body.getChildCount() == 0) label(body,
                t("No previous measurements", "لا توجد قياسات سابقة"), 16, muted);
            return;
        }
        String[] labels = {
            t("Today", "اليوم"),
            t("24 hours", "24 ساعة"),
            t("7 days", "7 أيام"),
            t("This month", "هذا الشهر"),
            t("Last month", "الشهر الماضي"),
            t("Choose a date", "اختيار تاريخ"),
            t("Custom period", "فترة مخصصة")
        };
        // The extra is clamped to 0..4, so it can never preselect the date or custom entries; the
        // default 3 is "This month".
        int index = Math.min(4, Math.max(0, getIntent().getIntExtra("period", 3)));
        // The click action is set further down, once the labels and period are ready.
        periodButton = button(body, labels[index] + "  ▾", () -> {});
        periodButton.setTag("history-period");
        LinearLayout summary = card(body);
        dates = label(summary, "", 14, muted);
        point = label(summary, "", 14, blue);
        // The chart starts with one NaN value and hourly buckets until the first load replaces
        // them.
        chart = new UsageChart(this, new double[] { Double.NaN }, 0, 3_600_000L,
            blue, muted, point::setText);
        chart.setTag("history-chart");
        summary.addView(chart, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(260)));
        total = label(summary, "", 30, ink);
        // Drill-down works only on daily buckets: it opens a new copy of this screen with the same
        // extras, plus from at the tapped day and to one calendar day later.
        chart.setOnTimeSelected(selected -> {
            if (step >= 86_400_000L) {
                Intent next = new Intent(getIntent());
                next.setClass(this, HistoryActivity.class);
                next.putExtra("from", selected);
                Calendar end = Calendar.getInstance();
                end.setTimeInMillis(selected);
                end.add(Calendar.DAY_OF_YEAR, 1);
                next.putExtra("to", end.getTimeInMillis());
                startActivity(next);
            }
        });
        // A from extra means this screen was opened by drill-down, so the window is fixed and not
        // live.
        if (getIntent().hasExtra("from")) {
            from = getIntent().getLongExtra("from", 0);
            to = getIntent().getLongExtra("to", 0);
            live = false;
            periodButton.setText(t("Selected day", "اليوم المحدد") + "  ▾");
            changed();
        } else period(index);
        periodButton.setOnClickListener(view -> {
            PopupMenu menu = new PopupMenu(this, periodButton);
            for (int item = 0; item < labels.length; item++)
                menu.getMenu().add(0, item, item, labels[item]);
            menu.setOnMenuItemClickListener(item -> {
                int choice = item.getItemId();
                // The date choice changes the label only after a day is actually picked.
                if (choice == 5) pickDay(System.currentTimeMillis(), selected -> {
                    setDay(selected);
                    periodButton.setText(labels[choice] + "  ▾");
                });
                else if (choice == 6) custom();
                else {
                    period(choice);
                    periodButton.setText(labels[choice] + "  ▾");
                }
                return true;
            });
            menu.show();
        });
        // The block switches and allowance button appear only when a package is given.
        String appPackage = getIntent().getStringExtra("package");
        if (appPackage != null) {
            LinearLayout controls = card(body);
            label(controls, t("App connections", "اتصال التطبيق"), 18, ink);
            for (String rule : new String[] { "blocked_wifi", "blocked_mobile" }) {
                Switch block = new Switch(this);
                block.setText(rule.equals("blocked_wifi")
                    ? t("Block Wi-Fi", "حجب Wi-Fi")
                    : t("Block mobile data", "حجب بيانات الهاتف"));
                block.setTextColor(ink);
                block.setMinHeight(dp(48));
                block.setChecked(BlockRules.read(this, rule).contains(appPackage));
                controls.addView(block);
                block.setOnCheckedChangeListener((ignored, enabled) -> {
                    // Both sets are read fresh and saved together, because save takes the Wi-Fi
                    // and mobile sets at once.
                    Set<String> wifi = BlockRules.read(this, "blocked_wifi");
                    Set<String> mobile = BlockRules.read(this, "blocked_mobile");
                    Set<String> selected = rule.equals("blocked_wifi") ? wifi : mobile;
                    if (enabled) selected.add(appPackage); else selected.remove(appPackage);
                    BlockRules.save(this, wifi, mobile);
                    // A running service is started again so it picks up the new rules.
                    if (GuardService.running) startForegroundService(new Intent(this, GuardService.class));
                });
            }
            button(controls, t("Allowance", "الحصة"), () -> startActivity(new Intent(this,
                AppBudgetActivity.class).putExtra("package", appPackage)));
        }
    }

    private String date(long unix) {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
            .format(new Date(unix));
    }

    /**
     * Choices: 0 is midnight today to now, 1 is 23 hours before the current hour start to now, 2
     * is midnight six days back (seven days with today), 3 is the first of this month, and 4 is
     * the whole previous month. Only choice 4 is not live.
     */
    private void period(int choice) {
        this.choice = choice;
        Calendar calendar = Calendar.getInstance();
        long now = System.currentTimeMillis();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        live = choice != 4;
        // Setting the time here replaces the midnight values set above.
        if (choice == 1) calendar.setTimeInMillis(Ledger.hourStart(now) - 23 * 3_600_000L);
        if (choice == 2) calendar.add(Calendar.DAY_OF_YEAR, -6);
        if (choice >= 3) {
            calendar.set(Calendar.DATE, 1);
            if (choice == 4) calendar.add(Calendar.MONTH, -1);
        }
        from = calendar.getTimeInMillis();
        // For last month, to becomes the first of the current month, so the window covers that
        // month exactly.
        if (choice == 4) calendar.add(Calendar.MONTH, 1);
        to = choice == 4 ? calendar.getTimeInMillis() : now;
        changed();
    }

    private void changed() {
        revision++;
        // Windows of up to 24 hours use hourly buckets, and longer ones use daily buckets. For
        // example, "24 hours" spans 23 hours plus the minutes into the current hour, so it is
        // hourly, while "7 days" is daily.
        step = to - from <= 86_400_000L ? 3_600_000L : 86_400_000L;
        point.setText("");
        dates.setText(String.format(Locale.getDefault(), "%s — %s", date(from), date(to)));
        load();
    }

    private void setDay(long day) {
        from = day;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(day);
        // Adding a calendar day instead of a fixed 24 hours keeps day ends on midnight when the
        // clock shifts.
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        to = calendar.getTimeInMillis();
        live = false;
        changed();
    }

    /**
     * The callback gets local midnight of the picked day, and days after today cannot be chosen.
     */
    private void pickDay(long current, LongConsumer chosen) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(current);
        DatePickerDialog picker = new DatePickerDialog(this, (view, year, month, day) -> {
            Calendar selected = Calendar.getInstance();
            selected.set(year, month, day, 0, 0, 0);
            selected.set(Calendar.MILLISECOND, 0);
            chosen.accept(selected.getTimeInMillis());
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
        picker.getDatePicker().setMaxDate(System.currentTimeMillis());
        picker.show();
    }

    /**
     * The start picker opens at the current from and the end picker opens at today. The end day is
     * inclusive, so picking the same day twice gives a one-day window.
     */
    private void custom() {
        pickDay(from, start -> pickDay(System.currentTimeMillis(), end -> {
            Calendar next = Calendar.getInstance();
            next.setTimeInMillis(end);
            next.add(Calendar.DAY_OF_YEAR, 1);
            long endMillis = next.getTimeInMillis();
            // Rejected windows leave the current period unchanged.
            if (endMillis <= start || endMillis - start > 90L * 86_400_000L) {
                Toast.makeText(this, t("Choose up to 90 days", "اختر فترة حتى 90 يومًا"),
                    Toast.LENGTH_SHORT).show();
                return;
            }
            from = start;
            to = endMillis;
            live = false;
            periodButton.setText(t("Custom period", "فترة مخصصة") + "  ▾");
            changed();
        }));
    }

    private void load() {
        // While a load is busy, further calls are dropped. The revision check in the result
        // handler reruns load if the period changed.
        if (busy || chart == null || from <= 0 || to <= from || worker.isShutdown()) return;
        busy = true;
        // Fields are copied into locals so the worker never reads state that the main thread may
        // change.
        int request = revision;
        long start = from;
        long end = live ? System.currentTimeMillis() : to;
        long bucket = step;
        worker.execute(() -> {
            double[] values;
            boolean measured;
            try {
                int[] uids = getIntent().getIntArrayExtra("uids");
                if (uids == null) {
                    // The bucket count is the span divided by the bucket width, rounded up, with
                    // at least one bucket. NaN marks a bucket with no data.
                    values = new double[(int) Math.max(1, Math.ceil(
                        (end - start) / (double) bucket))];
                    Arrays.fill(values, Double.NaN);
                    String ssid = getIntent().getStringExtra("ssid");
                    List<String> networks = new ArrayList<>();
                    // Without an ssid, the hourly values of every ledger row are summed.
                    if (ssid != null) networks.add(ssid);
                    else for (Ledger.Row row : ledger.rows()) networks.add(row.ssid());
                    for (String network : networks) {
                        double[] hours = ledger.hourly(network, start,
                            (int) Math.max(1, Math.ceil((end - start) / 3_600_000.0)));
                        for (int hour = 0; hour < hours.length; hour++) {
                            if (Double.isNaN(hours[hour])) continue;
                            // Hours map into buckets by offset from start. With daily buckets,
                            // hour 30 falls in bucket 1 (30 × 3,600,000 / 86,400,000, truncated).
                            int target = (int) (hour * 3_600_000L / bucket);
                            // The first real value turns a NaN bucket into zero so that later
                            // hours add to it.
                            if (Double.isNaN(values[target])) values[target] = 0;
                            values[target] += hours[hour];
                        }
                    }
                    measured = true;
                } else {
                    Set<Integer> packageUids = new HashSet<>();
                    for (int uid : uids) packageUids.add(uid);
                    History.Series series = History.app(this, packageUids,
                        getIntent().getIntExtra("transport", 0), start,
                        Math.min(end, System.currentTimeMillis()), bucket);
                    values = series.values();
                    measured = series.available();
                }
            } catch (RuntimeException ignored) {
                values = new double[] { Double.NaN };
                measured = false;
            }
            double[] shown = values;
            boolean available = measured;
            handler.post(() -> {
                // busy is cleared before the destroyed check so a later load is not blocked.
                busy = false;
                if (isDestroyed()) return;
                // A stale result is discarded and load runs again for the newer window.
                if (request != revision) {
                    load();
                    return;
                }
                chart.update(shown, start, bucket);
                long totalBytes = 0;
                boolean hasData = false;
                for (double value : shown) {
                    if (Double.isNaN(value)) continue;
                    // Each bucket is truncated to whole bytes before it is added to the total.
                    totalBytes += (long) value;
                    hasData = true;
                }
                total.setText(!available || !hasData
                    ? t("No data", "لا توجد بيانات")
                    : bytes(totalBytes));
            });
        });
    }

    /**
     * The ticker reposts itself every five seconds and stops once onPause clears resumed and
     * removes it. A live window chosen in an earlier hour is chosen again, so that "24 hours" keeps
     * to 24 hours and "Today" starts at the latest midnight.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (!resumed) return;
            if (live && Ledger.hourStart(System.currentTimeMillis()) != Ledger.hourStart(to)) period(choice);
            else load();
            handler.postDelayed(this, 5000);
        }
    };

    @Override
    protected void onDestroy() {
        // Removing all callbacks stops both the ticker and any pending result posts.
        handler.removeCallbacksAndMessages(null);
        // close is queued behind any running load, so the ledger is not closed during a read.
        // Shutting down afterwards lets that queued work finish while load refuses new work.
        worker.execute(ledger::close);
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        resumed = false;
        handler.removeCallbacks(ticker);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        handler.post(ticker);
    }
}
