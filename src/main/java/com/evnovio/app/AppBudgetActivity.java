/*
 * Screen for setting one app's Wi-Fi and mobile data allowance, keyed by the app's Android UID,
 * and for watching how much of each allowance is left. onCreate builds the whole view tree in code
 * and fills the fields from the stored budget in AppBudgets. Saving turns the megabyte fields into
 * bytes and hands them, with the chosen renewal period, to AppBudgets.save. While the screen is
 * visible, a main-thread tick redraws the rings and status text every five seconds. When
 * GuardService is not running, the tick also runs AppBudgets.evaluate on a single worker thread.
 */
package com.evnovio.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.time.ZoneId;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AppBudgetActivity extends Activity {
    private String pkg;
    /**
     * UID of the target package; budgets and usage state are read and written by UID, so apps
     * sharing a UID share one allowance.
     */
    private int uid;
    private EditText wifi;
    private EditText mobile;
    private Spinner period;
    private TextView status;
    private LinearLayout body;
    /**
     * Set once in onCreate from the first configured locale; localize reads it to pick the English
     * or Arabic text.
     */
    private boolean arabic;
    private boolean dark;
    private int ink;
    private int muted;
    private int surface;
    private int accent;
    /**
     * Index 0 is always Wi-Fi and index 1 is mobile data, matching the order transportCard is
     * called in and the loop in refresh.
     */
    private final TextView[] totals = new TextView[2];
    private final Ring[] rings = new Ring[2];
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs every evaluate call in order, and the busy flag allows at most one
     * queued at a time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private boolean visible;
    /**
     * Only read and written on the main thread; the worker clears it by posting back to main.
     */
    private boolean busy;
    /**
     * Reschedules itself only while visible is true, so onPause stops the cycle even if a post is
     * already queued.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!visible) return;
            refresh();
            main.postDelayed(this, 5000);
        }
    };
    @Override
    protected void attachBaseContext(Context base) { super.attachBaseContext(Preferences.wrap(base)); }
    /**
     * Converts density-independent pixels to pixels, e.g. 48 at density 2.0 gives 96.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private String localize(String en, String ar) { return arabic ? ar : en; }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // The language check runs after attachBaseContext, so it sees the configuration that
        // Preferences.wrap returned.
        arabic = getResources().getConfiguration().getLocales().get(0).getLanguage().equals("ar");
        pkg = getIntent().getStringExtra("package");
        // Without a package extra there is nothing to budget, so the screen closes before building
        // any views.
        if (pkg == null) { finish(); return; }
        String label;
        try {
            ApplicationInfo app = getPackageManager().getApplicationInfo(pkg, 0);
            uid = app.uid;
            label = getPackageManager().getApplicationLabel(app).toString();
            // The app's own UID is refused; an unknown package also throws and closes the screen.
            if (uid == android.os.Process.myUid()) { finish(); return; }
        } catch (Exception ignored) { finish(); return; }

        dark = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        ink = dark ? 0xFFF1F6FF : 0xFF112744;
        muted = dark ? 0xFFADBED5 : 0xFF516783;
        surface = dark ? 0xFF101B2D : 0xFFF0F6FF;
        accent = dark ? 0xFF80BEFF : 0xFF155BC5;

        LinearLayout root = column();
        root.setBackground(new PatternBackground(dark, getResources().getDisplayMetrics().density));
        // Pads the root by the system bars so content stays clear of them; on API 30 and later the
        // keyboard inset is added too, so the fields stay reachable while typing.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets i = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
                v.setPadding(i.left, i.top, i.right, i.bottom);
            } else v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });

        ScrollView scroll = new ScrollView(this);
        body = column(); body.setPadding(dp(22), dp(12), dp(22), dp(28)); scroll.addView(body);
        root.addView(scroll); setContentView(root);

        LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL); body.addView(bar);
        Button back = new Button(this); back.setText(localize("‹ Back", "رجوع ›")); back.setAllCaps(false);
        back.setTextColor(accent); back.setBackgroundColor(Color.TRANSPARENT);
        back.setOnClickListener(v -> finish());
        bar.addView(back, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(48)));
        TextView title = label(body, localize("App allowance", "حصة التطبيق"), 28, ink);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);

        LinearLayout head = new LinearLayout(this); head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(0, dp(12), 0, dp(12)); body.addView(head);
        ImageView icon = new ImageView(this);
        try { icon.setImageDrawable(getPackageManager().getApplicationIcon(pkg)); }
        catch (Exception ignored) {}
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        head.addView(icon, new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView name = label(head, label, 19, ink); name.setPadding(dp(14), 0, dp(14), 0);
        name.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        // Lists every package with this UID because the allowance applies to all of them together.
        String[] shared = getPackageManager().getPackagesForUid(uid);
        if (shared != null && shared.length > 1) {
            label(body, localize("Shared allowance with apps using the same Android UID:",
                    "الحصة مشتركة مع التطبيقات ذات هوية Android نفسها:") + " " + String.join(", ", shared), 12, muted);
        }
        // Starts empty and gets its text from refresh on the first tick after onResume.
        status = label(body, "", 13, muted); status.setTag("app-budget-status");
        // A null budget means none is stored yet, so both fields start empty, which means no
        // limit.
        AppBudgets.Budget b = AppBudgets.get(this, uid);
        wifi = transportCard(0, "Wi-Fi", b == null ? 0 : b.wifi());
        mobile = transportCard(1, localize("Mobile data", "بيانات الهاتف"), b == null ? 0 : b.mobile());

        LinearLayout controls = card();
        label(controls, localize("Renew allowance", "تجديد الحصة"), 17, ink);
        period = new Spinner(this);
        period.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                new String[]{localize("Daily", "\u064a\u0648\u0645\u064a\u064b\u0627"), localize("Monthly", "\u0634\u0647\u0631\u064a\u064b\u0627"), localize("Manually", "\u064a\u062f\u0648\u064a\u064b\u0627")}));
        // Maps the stored period to the spinner order daily, monthly, manual; a null budget
        // defaults to daily, and any other stored value selects manual.
        period.setSelection(b == null || b.period().equals("daily") ? 0 : b.period().equals("monthly") ? 1 : 2);
        period.setTag("app-budget-period");
        controls.addView(period, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52)));
        label(controls, localize("Starts when saved. Daily/monthly renewal follows your device calendar. Leave a field empty for no limit.",
                "\u062a\u0628\u062f\u0623 \u0639\u0646\u062f \u0627\u0644\u062d\u0641\u0638. \u0627\u0644\u062a\u062c\u062f\u064a\u062f \u0627\u0644\u064a\u0648\u0645\u064a \u0648\u0627\u0644\u0634\u0647\u0631\u064a \u062d\u0633\u0628 \u062a\u0642\u0648\u064a\u0645 \u0627\u0644\u062c\u0647\u0627\u0632. \u0627\u062a\u0631\u0643 \u0627\u0644\u062d\u0642\u0644 \u0641\u0627\u0631\u063a\u064b\u0627 \u0644\u0625\u0644\u063a\u0627\u0621 \u062d\u062f\u0647."), 12, muted);

        // Saves without reset; the reset button below calls save(true) only after the dialog is
        // confirmed.
        button(body, localize("Save limits", "حفظ الحدود"), () -> save(false), true).setTag("app-budget-save");
        button(body, localize("Start a new allowance now", "بدء حصة جديدة الآن"), () -> new AlertDialog.Builder(this)
                .setTitle(localize("Reset allowance?", "بدء حصة جديدة؟"))
                .setMessage(localize("Starts counting now using the values entered. Manual blocking and usage history stay unchanged.",
                        "يبدأ الحساب الآن بالقيم المدخلة. تبقى قواعد الحجب اليدوي وسجل الاستهلاك محفوظة."))
                .setPositiveButton(localize("Start", "ابدأ"), (dialog, which) -> save(true))
                .setNegativeButton(localize("Cancel", "إلغاء"), null).show(), false).setTag("app-budget-reset");
        button(body, localize("Enable protection", "تفعيل الحماية"), () -> {
            // VpnService.prepare returns null when the VPN permission is already granted, so the
            // service starts at once; otherwise the system consent screen is launched with request
            // code 9.
            Intent prepare = VpnService.prepare(this);
            if (prepare == null) startProtection();
            else {
                // The disclosure flag is stored as soon as the dialog is shown, before the user
                // picks Continue or Cancel.
                Preferences.get(this).edit().putBoolean("vpn_disclosed", true).apply();
                new AlertDialog.Builder(this).setTitle(localize("Local protection", "الحماية المحلية"))
                        .setMessage(PolicyText.permission(4, arabic))
                        .setPositiveButton(localize("Continue", "متابعة"), (dialog, which) -> startActivityForResult(prepare, 9))
                        .setNegativeButton(localize("Cancel", "إلغاء"), null).show();
            }
        }, false);
        label(body, localize("Automatic blocking needs protection and usage access. Android statistics can arrive late, so some overrun is possible. A failed notification does not disable blocking.",
                "\u0627\u0644\u062d\u062c\u0628 \u0627\u0644\u062a\u0644\u0642\u0627\u0626\u064a \u064a\u062d\u062a\u0627\u062c \u0627\u0644\u062d\u0645\u0627\u064a\u0629 \u0648\u0627\u0644\u0648\u0635\u0648\u0644 \u0625\u0644\u0649 \u0627\u0644\u0627\u0633\u062a\u062e\u062f\u0627\u0645. \u0642\u062f \u062a\u062a\u0623\u062e\u0631 \u0625\u062d\u0635\u0627\u0621\u0627\u062a Android \u0648\u064a\u062d\u062f\u062b \u062a\u062c\u0627\u0648\u0632 \u0644\u0644\u062d\u062f. \u062a\u0639\u0630\u0651\u0631 \u0639\u0631\u0636 \u0627\u0644\u062a\u0646\u0628\u064a\u0647 \u0644\u0627 \u064a\u0648\u0642\u0641 \u0627\u0644\u062d\u062c\u0628."), 12, muted);
        // Restored text and period overwrite the stored budget values, so unsaved edits survive a
        // configuration change.
        if (state != null) { wifi.setText(state.getString("wifi")); mobile.setText(state.getString("mobile")); period.setSelection(state.getInt("period")); }
    }

    private void startProtection() {
        // Starts GuardService as a foreground service; refresh later reads its static running
        // flag.
        startForegroundService(new Intent(this, GuardService.class));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 9 with a granted result starts protection; a denied consent does
        // nothing.
        if (requestCode == 9 && resultCode == RESULT_OK) startProtection();
    }

    /**
     * Builds one card with a ring, a remaining-allowance label stored in totals[index], and a
     * megabyte field, and returns the field so save can read it.
     */
    private EditText transportCard(int index, String title, long value) {
        LinearLayout c = card();
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); c.addView(top);
        // Ring views are stored by index so refresh can update them later without searching the
        // view tree.
        rings[index] = new Ring(); top.addView(rings[index], new LinearLayout.LayoutParams(dp(88), dp(88)));
        LinearLayout copy = column(); copy.setPadding(dp(16), 0, dp(12), 0); top.addView(copy, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        label(copy, title, 19, ink); totals[index] = label(copy, localize("No limit", "بلا حد"), 12, muted);
        label(c, localize("Allowance · MB", "الحصة · ميغابايت"), 12, muted);
        EditText e = new EditText(this); e.setTextColor(ink); e.setHintTextColor(muted);
        e.setTextSize(24); e.setTypeface(Typeface.DEFAULT, Typeface.BOLD); e.setPadding(dp(14), 0, dp(14), 0);
        GradientDrawable input = new GradientDrawable(); input.setColor(dark ? 0xFF060E1A : Color.WHITE);
        input.setCornerRadius(dp(14)); input.setStroke(dp(1), dark ? 0xFF365577 : 0xFFB9D0EF); e.setBackground(input);
        e.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        e.setSingleLine(true); e.setHint(localize("Allowance in MB", "الحصة بالميغابايت"));
        e.setContentDescription(title + " MB"); e.setTag(index == 0 ? "app-budget-wifi" : "app-budget-mobile");
        // Stored bytes are shown as decimal megabytes: 2,500,000 bytes becomes 2.5, and 0 leaves
        // the field empty so the hint shows.
        e.setText(value == 0 ? "" : BigDecimal.valueOf(value).divide(BigDecimal.valueOf(1_000_000)).stripTrailingZeros().toPlainString());
        c.addView(e, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(60))); return e;
    }

    // Reads megabytes (decimal) and returns bytes; an empty field means no limit.
    static long parse(EditText e, String error) {
        // Accepts the Arabic decimal separator and a comma as the decimal point, so "1,5" reads as
        // 1.5.
        String raw = e.getText().toString().trim().replace('\u066b', '.').replace(',', '.');
        if (raw.isEmpty()) return 0;
        try {
            // longValueExact rejects fractional bytes and overflow, e.g. 0.0000001 MB is 0.1 bytes
            // and throws, while 1.5 gives 1,500,000 bytes.
            long value = new BigDecimal(raw).multiply(BigDecimal.valueOf(1_000_000)).longValueExact();
            // Zero and negative amounts are rejected through the same catch path, so they get the
            // same error message.
            if (value <= 0) throw new ArithmeticException();
            return value;
        } catch (RuntimeException ignored) {
            e.setError(error);
            // The exception is rethrown after marking the field so that save stops before storing
            // anything.
            throw ignored;
        }
    }

    private void save(boolean reset) {
        try {
            // Both fields are parsed before anything is stored, so one bad field leaves the whole
            // budget unchanged.
            String error = localize("Enter a positive amount", "أدخل قيمة موجبة");
            long wifiLimit = parse(wifi, error), mobileLimit = parse(mobile, error);
            AppBudgets.save(this, pkg, uid, wifiLimit, mobileLimit,
                    new String[]{"daily", "monthly", "manual"}[period.getSelectedItemPosition()], reset, System.currentTimeMillis());
            Toast.makeText(this, localize("Limits saved", "\u062d\u064f\u0641\u0638\u062a \u0627\u0644\u062d\u062f\u0648\u062f"), Toast.LENGTH_SHORT).show();
            refresh();
        } catch (RuntimeException ignored) {}
    }

    private void refresh() {
        AppBudgets.Budget budget = AppBudgets.get(this, uid);
        AppBudgets.State state = AppBudgets.state(this, uid);
        long now = System.currentTimeMillis();
        // Usage counts only apply when the stored state began at the start of the budget's current
        // period; after a daily or monthly rollover they do not match, and both rings wait for a
        // new measurement.
        boolean matched = budget != null && state.start() ==
                AppBudgets.start(budget, now, ZoneId.systemDefault());
        for (int i = 0; i < 2; i++) {
            long limit = budget == null ? 0 : i == 0 ? budget.wifi() : budget.mobile();
            long used = i == 0 ? state.wifi() : state.mobile();
            boolean ready = matched && (i == 0 ? state.wifiKnown() : state.mobileKnown());
            // Ring fill is used over limit, capped at 1: 300 MB used of a 1,200 MB limit draws
            // 0.25. A zero limit or an unready count shows an empty ring with a dash.
            rings[i].update(limit > 0 && ready ? Math.min(1f, used / (float) limit) : 0f, limit > 0 && ready);
            String value = limit == 0 ? localize("No limit", "بلا حد")
                    : !ready ? localize("Waiting for measurement", "بانتظار القياس")
                    : Formatter.formatShortFileSize(this, Math.max(0, limit - used)) + localize(" remaining", " متبقية");
            // Text is set only when it changed, so the five-second tick does not reset identical
            // labels.
            if (!totals[i].getText().toString().equals(value)) totals[i].setText(value);
        }
        // The missing usage permission is reported first because blocking also depends on it; the
        // protection state is reported only when the permission is granted.
        String message = !AppUsage.permitted(this)
                ? localize("Usage access is required · enable it in Android settings", "\u064a\u0644\u0632\u0645 \u0627\u0644\u0648\u0635\u0648\u0644 \u0625\u0644\u0649 \u0627\u0644\u0627\u0633\u062a\u062e\u062f\u0627\u0645 \u00b7 \u0641\u0639\u0651\u0644\u0647 \u0645\u0646 \u0625\u0639\u062f\u0627\u062f\u0627\u062a Android")
                : !GuardService.running ? localize("Protection is off · limits will not block apps", "\u0627\u0644\u062d\u0645\u0627\u064a\u0629 \u0645\u062a\u0648\u0642\u0641\u0629 \u00b7 \u0644\u0646 \u062a\u064f\u062d\u062c\u0628 \u0627\u0644\u062a\u0637\u0628\u064a\u0642\u0627\u062a \u0628\u0627\u0644\u062d\u062f\u0648\u062f")
                : localize("Automatic blocking is active · estimates may be delayed", "\u0627\u0644\u062d\u062c\u0628 \u0627\u0644\u062a\u0644\u0642\u0627\u0626\u064a \u0645\u0641\u0639\u0651\u0644 \u00b7 \u0642\u062f \u062a\u062a\u0623\u062e\u0631 \u0627\u0644\u062a\u0642\u062f\u064a\u0631\u0627\u062a");
        if (!status.getText().toString().equals(message)) status.setText(message);
        // With protection running no local evaluation is started here; otherwise at most one
        // evaluation is queued while busy is set.
        if (!busy && budget != null && !GuardService.running) {
            busy = true;
            worker.execute(() -> { try { AppBudgets.evaluate(this); }
            finally { main.post(() -> busy = false); } });
        }
    }

    @Override
    protected void onDestroy() {
        // Interrupts any running evaluation and drops queued ones; removing all main callbacks
        // stops both tick and pending busy resets.
        worker.shutdownNow();
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onPause() { visible = false; main.removeCallbacks(tick); super.onPause(); }

    @Override
    protected void onResume() { super.onResume(); visible = true; main.post(tick); }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putString("wifi", wifi.getText().toString());
        out.putString("mobile", mobile.getText().toString());
        out.putInt("period", period.getSelectedItemPosition());
    }

    /**
     * Progress ring whose value runs from 0 to 1 and whose hasLimit flag chooses between a
     * percentage and a dash.
     */
    private final class Ring extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final RectF box = new RectF();
        private float value;
        private boolean hasLimit;

        Ring() { super(AppBudgetActivity.this); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }

        @Override
        protected void onDraw(Canvas canvas) {
            // The 7 dp inset keeps the 5 dp round-capped stroke inside the view bounds.
            float inset = dp(7);
            box.set(inset, inset, getWidth() - inset, getHeight() - inset);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(5));
            paint.setStrokeCap(Paint.Cap.ROUND); paint.setColor(dark ? 0xFF233955 : 0xFFD6E5FA);
            canvas.drawOval(box, paint);
            // The arc changes colour once the allowance is fully used, which is value 1 because
            // refresh caps it there.
            paint.setColor(value >= 1 ? 0xFFEB8B68 : accent);
            // The arc starts at the top (-90 degrees) and sweeps clockwise; 0.25 sweeps 90
            // degrees.
            canvas.drawArc(box, -90, value * 360, false, paint);
            paint.setStyle(Paint.Style.FILL); paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(dp(16)); paint.setTypeface(Typeface.DEFAULT_BOLD);
            // Rounds to whole percent: 0.254 shows "25%".
            String text = !hasLimit ? "—" : Math.round(value * 100) + "%";
            // The baseline is moved by half of ascent plus descent, so the text is centred
            // vertically instead of resting on the middle line.
            canvas.drawText(text, getWidth() / 2f, getHeight() / 2f - (paint.ascent() + paint.descent()) / 2f, paint);
        }

        void update(float nextValue, boolean nextHasLimit) {
            // Skips invalidate when nothing changed, so the periodic tick does not redraw idle
            // rings.
            if (value == nextValue && hasLimit == nextHasLimit) return;
            value = nextValue; hasLimit = nextHasLimit; invalidate();
        }
    }

    /**
     * Every card is added to body as it is created, so the order of card() calls sets the order on
     * screen.
     */
    private LinearLayout card() {
        LinearLayout c = column(); c.setPadding(dp(18), dp(18), dp(18), dp(18));
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{surface, dark ? 0xFF08101C : Color.WHITE});
        background.setCornerRadius(dp(24)); background.setStroke(dp(1), dark ? 0xFF233955 : 0xFFD6E5FA);
        c.setBackground(background); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.topMargin = dp(18); body.addView(c, p); return c;
    }

    private LinearLayout column() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    private TextView label(LinearLayout parent, String text, int size, int color) {
        TextView t = new TextView(this); t.setText(text); t.setTextColor(color); t.setTextSize(size);
        t.setPadding(0, dp(4), 0, dp(4)); t.setLineSpacing(dp(2), 1); parent.addView(t); return t;
    }
    /**
     * Primary buttons get a white label on a solid blue fill; others use the accent colour on the
     * surface fill, both with a ripple on touch.
     */
    private Button button(LinearLayout parent, String text, Runnable action, boolean primary) {
        Button b = new Button(this); b.setText(text); b.setAllCaps(false); b.setTextColor(primary ? Color.WHITE : accent);
        GradientDrawable r = new GradientDrawable(); r.setColor(primary ? 0xFF155BC5 : surface); r.setCornerRadius(dp(16));
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x2280BEFF), r, null));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52)); p.topMargin = dp(16);
        parent.addView(b, p); b.setOnClickListener(v -> action.run()); return b;
    }
}
