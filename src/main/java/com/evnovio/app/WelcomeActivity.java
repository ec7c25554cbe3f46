/*
 * First-run setup, reached from MainActivity while setup_complete is false: the notice and terms
 * from PolicyText, the four skippable permission steps, the optional restore-after-restart choice,
 * then Accept or Decline. Settings reopens it with review_setup (permission steps and restore
 * choice only) or policy_only (the notice sections only).
 */
package com.evnovio.app;

import android.Manifest;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.Toast;

public final class WelcomeActivity extends ScreenActivity {
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        boolean review = getIntent().getBooleanExtra("review_setup", false), policy = getIntent().getBooleanExtra("policy_only", false);
        // The same locale test as t(): columns 0/2 hold English, 1/3 Arabic.
        int column = getResources().getConfiguration().getLocales().get(0).getLanguage().equals("ar") ? 1 : 0;
        screen(policy ? t("Privacy & terms", "الخصوصية وشروط الاستخدام") : review ? t("Permissions & setup", "الأذونات والإعداد") : t("Welcome", "مرحبًا"));
        if (!review) for (String[] section : PolicyText.sections()) {
            LinearLayout card = card(body); label(card, section[column], 18, ink); label(card, section[column + 2], 14, muted);
        }
        if (policy) return;

        label(body, t("Each step is optional and can be skipped.", "كل خطوة اختيارية ويمكن تخطيها."), 14, muted);
        step(column, 1, t("Precise location", "الموقع الدقيق"), t("Allow location", "السماح بالموقع"),
                () -> requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1));
        // Notifications need a runtime permission only on Android 13 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) step(column, 2, t("Notifications", "الإشعارات"), t("Allow notifications", "السماح بالإشعارات"),
                () -> requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 2));
        step(column, 3, t("Usage access", "الوصول إلى الاستخدام"), t("Open usage access settings", "فتح إعدادات الوصول إلى الاستخدام"),
                () -> startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)));
        step(column, 4, t("VPN consent", "إذن VPN"), t("Give VPN consent", "منح إذن VPN"), () -> {
            // prepare returns null when consent is already held.
            Intent prepare = VpnService.prepare(this);
            if (prepare != null) startActivityForResult(prepare, 4);
            else Toast.makeText(this, t("VPN consent already given", "إذن VPN ممنوح"), Toast.LENGTH_SHORT).show();
        });

        LinearLayout card = card(body);
        Switch restore = new Switch(this); restore.setText(t("Restore protection after restart", "استعادة الحماية بعد إعادة التشغيل")); restore.setTextColor(ink); restore.setMinHeight(dp(56));
        restore.setChecked(Preferences.restoreGuard(this)); restore.setTag("welcome-restore"); card.addView(restore);
        label(card, t("Optional. Restores an active protection session after the phone restarts; revoking VPN consent prevents it.",
                "اختياري. يستعيد جلسة الحماية النشطة بعد إعادة تشغيل الهاتف؛ ويمنع سحب إذن VPN ذلك."), 14, muted);
        // In review the choice is stored at once, as the Startup page stores it; on first run it is
        // stored only with Accept.
        if (review) { restore.setOnCheckedChangeListener((view, on) -> Preferences.setRestoreGuard(this, on)); return; }

        LinearLayout row = new LinearLayout(this); body.addView(row);
        button(row, t("Decline", "رفض"), this::finish).setTag("welcome-decline");
        button(row, t("Accept", "موافقة"), () -> {
            // The agreement's version is the notice version in PolicyText's first section.
            Preferences.get(this).edit().putBoolean("setup_complete", true).putInt("agreement_version", 9)
                    .putLong("agreement_time", System.currentTimeMillis()).putBoolean("persistent_guard_disclosed", restore.isChecked()).apply();
            TrackingService.ensureStarted(this); startActivity(new Intent(this, MainActivity.class)); finish();
        }).setTag("welcome-accept");
    }

    /** One permission step: its heading, PolicyText.permission(row) in the chosen language and the button that asks for it. */
    private void step(int column, int row, String title, String action, Runnable ask) {
        LinearLayout card = card(body); label(card, title, 18, ink); label(card, PolicyText.permission(row, column == 1), 14, muted);
        button(card, action, ask).setTag("welcome-permission-" + row);
    }
}
