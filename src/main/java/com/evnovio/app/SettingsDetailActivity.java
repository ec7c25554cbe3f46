/*
 * Builds one of four settings pages from the "section" extra: update alerts, data and privacy
 * links, startup restore, or (for any other value, or none) appearance, language and start page.
 * Each switch and choice writes its value to preferences at once. The appearance, language and
 * start-page choices then recreate the activity, so the page is built again with the new value.
 */
package com.evnovio.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.Switch;

import java.util.function.IntConsumer;

public final class SettingsDetailActivity extends ScreenActivity {
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // A missing or unknown section falls through to the experience page at the end.
        String section=getIntent().getStringExtra("section");
        if ("updates".equals(section)) {
            screen(t("Updates","التحديثات")); LinearLayout card=card(body);
            Switch auto=new Switch(this); auto.setText(t("Automatic update alerts","تنبيهات التحديث التلقائية")); auto.setTextColor(ink); auto.setMinHeight(dp(56)); auto.setChecked(AppUpdates.enabled(this)); auto.setTag("settings-auto-updates");
            // The listener is attached after setChecked, so setting the starting state writes
            // nothing.
            auto.setOnCheckedChangeListener((view,on)->AppUpdates.setEnabled(this,on)); card.addView(auto);
            label(card,t("Checks when the app opens, at most about once every 6 hours. Downloads and installation stay manual.","يفحص عند فتح التطبيق، وبحد أقصى مرة كل ٦ ساعات تقريبًا. يبقى التنزيل والتثبيت يدويين."),14,muted);
            button(body,t("Check now","البحث عن تحديث الآن"),()->AppUpdates.manual(this));
            return;
        }
        if ("privacy".equals(section)) {
            screen(t("Data & privacy","البيانات والخصوصية")); LinearLayout card=card(body);
            label(card,t("Stored on your device","محفوظة على جهازك"),20,ink);
            label(card,t("No advertising or analytics SDK. Network history and reset records: 90 days; lifetime totals remain.","دون حزم إعلانات أو تحليلات. تاريخ الشبكات وسجل التصفير: ٩٠ يومًا، وتبقى المجاميع الكلية."),15,muted);
            button(body,t("Review permissions & setup","مراجعة الأذونات والإعداد"),()->startActivity(new Intent(this,WelcomeActivity.class).putExtra("review_setup",true)));
            button(body,t("Privacy & terms","الخصوصية وشروط الاستخدام"),()->startActivity(new Intent(this,WelcomeActivity.class).putExtra("policy_only",true)));
            button(body,t("Storage & app health","التخزين وحالة التطبيق"),()->startActivity(new Intent(this,HealthActivity.class)));
            return;
        }
        if ("startup".equals(section)) {
            screen(t("Startup behavior","إعدادات البدء")); LinearLayout card=card(body);
            Switch restore=new Switch(this); restore.setText(t("Restore protection after restart","استعادة الحماية بعد إعادة التشغيل")); restore.setTextColor(ink); restore.setMinHeight(dp(56));
            restore.setChecked(Preferences.restoreGuard(this));
            restore.setTag("settings-restore-protection"); restore.setOnCheckedChangeListener((view,on)->Preferences.setRestoreGuard(this,on));
            card.addView(restore);
            label(card,t("Optional. When enabled, Netvoryn restores an active protection session after the phone restarts. Turning it off does not stop the current session; use the Protection tab to stop it.","اختياري. عند تفعيله يستعيد Netvoryn جلسة الحماية النشطة بعد إعادة تشغيل الهاتف. إيقاف الخيار لا يوقف الجلسة الحالية؛ أوقفها من تبويب الحماية."),14,muted);
            return;
        }
        screen(t("Your experience","تجربة الاستخدام"));
        LinearLayout card=card(body);
        String[] themes={t("Follow system","اتباع النظام"),t("Light","فاتح"),t("Dark","داكن")};
        // The stored index must be 0 to 2 to index themes; choose only ever writes a position from
        // that list.
        int theme=Preferences.get(this).getInt("theme",0);
        button(card,t("Appearance · ","المظهر · ")+themes[theme],()->choose(t("Appearance","المظهر"),themes,theme,selected->{Preferences.get(this).edit().putInt("theme",selected).apply();recreate();}));
        String[] languages={t("Follow system","اتباع النظام"),"العربية","English"};
        String languageTag=Preferences.get(this).getString("language","");
        // "ar" maps to 1 and "en" to 2; anything else, including the empty value, maps to 0, which
        // is saved back as "".
        int language=languageTag.equals("ar")?1:languageTag.equals("en")?2:0;
        button(card,t("Language · ","اللغة · ")+languages[language],()->choose(t("Language","اللغة"),languages,language,selected->{Preferences.get(this).edit().putString("language",selected==1?"ar":selected==2?"en":"").apply();recreate();}));
        String[] tabs={t("Usage","الاستهلاك"),t("Networks","الشبكات"),t("Apps","التطبيقات"),t("Settings","الإعدادات"),t("My meters","عداداتي"),t("Protection","الحماية")};
        // Indexes the six tab labels, so the stored value must lie between 0 and 5.
        int tab=Preferences.get(this).getInt("home_tab",0);
        button(card,t("Start page · ","صفحة البداية · ")+tabs[tab],()->choose(t("Start page","صفحة البداية"),tabs,tab,selected->{Preferences.get(this).edit().putInt("home_tab",selected).apply();recreate();}));
    }
    /**
     * Picking an item closes the dialog, then passes the item's position to the consumer; Cancel
     * closes it without calling the consumer.
     */
    private void choose(String title,String[] options,int selected,IntConsumer consumer){new AlertDialog.Builder(this).setTitle(title).setSingleChoiceItems(options,selected,(dialog,which)->{dialog.dismiss();consumer.accept(which);}).setNegativeButton(android.R.string.cancel,null).show();}
}
