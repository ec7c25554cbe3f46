/*
 * The launcher screen. Until setup is complete it hands over to WelcomeActivity; otherwise it runs
 * the automatic update check and shows six tabs picked from a bar of buttons, the first one from
 * the home_tab preference: usage on the current network, all networks, today's usage per app, the
 * settings pages, the meters with their resets, and protection through a ShieldScene. Each tab
 * rebuilds the page column below the bar. While the Apps tab is shown and the screen resumed, a
 * tick reads app usage on one worker every 30 s; on the Usage tab it refreshes the card every
 * second, and on the Protection tab the scene and its text. Coming back after the saved theme or
 * language changed recreates the screen.
 */
package com.evnovio.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends ScreenActivity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Button[] tabs = new Button[6];
    private Ledger ledger;
    private LinearLayout page, usageCard;
    private ShieldScene scene;
    private TextView shieldState, shieldError, shieldCount;
    /**
     * tab is -1 until the first tab is shown; transport is the Apps tab's pick (0 all, 1 Wi-Fi,
     * 2 mobile); reading is true while a usage read is queued or running, and only the main thread
     * touches it. look is the saved theme and language this screen was built with.
     */
    private int tab = -1, transport;
    private String look;
    private boolean arabic, resumed, reading;
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (tab == 5) refreshShield(); else if (tab == 0) drawUsage(); else readUsage();
            handler.postDelayed(this, tab == 2 ? UsageCadence.INTERVAL_MS : 1000);
        }
    };

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        if (!Preferences.get(this).getBoolean("setup_complete", false)) { startActivity(new Intent(this, WelcomeActivity.class)); finish(); return; }
        AppUpdates.automatic(this); look=look();
        arabic = getResources().getConfiguration().getLocales().get(0).getLanguage().equals("ar");
        ledger = new Ledger(this);
        screen(getString(R.string.app_name));
        String[] names={t("Usage","الاستهلاك"),t("Networks","الشبكات"),t("Apps","التطبيقات"),t("Settings","الإعدادات"),t("My meters","عداداتي"),t("Protection","الحماية")};
        LinearLayout bar=null;
        // Two rows of three, so each tab button gets a third of the width.
        for (int i=0;i<6;i++) { if (i%3==0) { bar=new LinearLayout(this); body.addView(bar); } int index=i; tabs[i]=button(bar,names[i],()->show(index)); tabs[i].setTag("tab-"+i); }
        page=column(); body.addView(page);
        show(Preferences.get(this).getInt("home_tab",0));
    }

    private void show(int index) { live(false); tab=index; for (int i=0;i<6;i++) tabs[i].setTypeface(null,i==index?Typeface.BOLD:Typeface.NORMAL); draw(); live(resumed); }

    /**
     * Starts or stops the tick and the scene's page; only the Usage, Apps and Protection tabs tick.
     */
    private void live(boolean on) {
        handler.removeCallbacks(tick);
        if (scene!=null) scene.sceneVisible(on&&tab==5);
        if (on&&(tab==0||tab==2||tab==5)) handler.post(tick);
    }

    private void draw() {
        page.removeAllViews();
        if (tab==0) {
            usageCard=card(page); drawUsage();
            button(page,t("History of all networks","تاريخ كل الشبكات"),()->startActivity(new Intent(this,HistoryActivity.class)));
        } else if (tab==1) {
            List<Ledger.Row> rows=ledger.rows();
            if (rows.isEmpty()) label(page,t("No networks recorded yet","لم تُسجَّل أي شبكة بعد"),16,muted);
            for (Ledger.Row row:rows) {
                LinearLayout card=card(page); String name=Sampler.display(row.ssid(),arabic);
                label(card,name,18,ink); label(card,bytes(row.rx()+row.tx()),24,ink);
                LinearLayout actions=new LinearLayout(this); card.addView(actions);
                button(actions,t("History","التاريخ"),()->startActivity(new Intent(this,HistoryActivity.class).putExtra("ssid",row.ssid()).putExtra("title",name))).setTag("network-history");
                button(actions,t("Limit","الحد"),()->startActivity(new Intent(this,LimitsActivity.class).putExtra("ssid",row.ssid()))).setTag("network-limit");
            }
        } else if (tab==2) {
            AppUsage.Result usage=TrackingService.latestUsage;
            if (!AppUsage.permitted(this)) {
                label(page,t("Usage access is off, so each app's usage cannot be shown.","الوصول إلى الاستخدام متوقف، لذا لا يظهر استهلاك كل تطبيق."),16,muted);
                button(page,t("Open usage access settings","فتح إعدادات الوصول إلى الاستخدام"),()->startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)));
            } else if (usage==null) label(page,t("Reading today's usage…","جارٍ قراءة استهلاك اليوم…"),16,muted);
            else {
                // The pick row chooses whose bytes the list shows and sorts, and which history a row opens.
                LinearLayout picker=new LinearLayout(this); page.addView(picker); int kind=transport;
                String[] kinds={t("All","الكل"),"Wi-Fi",t("Mobile data","بيانات الهاتف")};
                for (int i=0;i<3;i++) { int index=i; Button pick=button(picker,kinds[i],()->{transport=index;draw();}); pick.setTag("apps-transport-"+i); pick.setTypeface(null,i==kind?Typeface.BOLD:Typeface.NORMAL); }
                Map<Integer,Long> totals=new HashMap<>();
                for (Map<Integer,AppUsage.Bytes> map:kind==1?List.of(usage.wifi()):kind==2?List.of(usage.mobile()):List.of(usage.wifi(),usage.mobile())) map.forEach((uid,value)->totals.merge(uid,value.total(),Long::sum));
                List<Integer> uids=new ArrayList<>(totals.keySet()); uids.sort((a,b)->Long.compare(totals.get(b),totals.get(a)));
                if (uids.isEmpty()) label(page,t("No app traffic today","لا استهلاك للتطبيقات اليوم"),16,muted);
                PackageManager manager=getPackageManager();
                for (int uid:uids) {
                    // A uid without an installed package keeps its number as its name and opens
                    // history without app controls.
                    String[] packages=manager.getPackagesForUid(uid); String pkg=packages==null||packages.length==0?null:packages[0], name="UID "+uid;
                    if (pkg!=null) try { name=manager.getApplicationLabel(manager.getApplicationInfo(pkg,0)).toString(); } catch (PackageManager.NameNotFoundException ignored) {}
                    String title=name;
                    button(page,name+" · "+bytes(totals.get(uid)),()->startActivity(new Intent(this,HistoryActivity.class).putExtra("package",pkg).putExtra("uids",new int[]{uid}).putExtra("title",title).putExtra("transport",kind)));
                }
            }
        } else if (tab==3) {
            String[][] pages={{null,t("Your experience","تجربة الاستخدام")},{"updates",t("Updates","التحديثات")},{"privacy",t("Data & privacy","البيانات والخصوصية")},{"startup",t("Startup behavior","إعدادات البدء")}};
            for (String[] item:pages) button(page,item[1],()->startActivity(new Intent(this,SettingsDetailActivity.class).putExtra("section",item[0])));
        } else if (tab==4) {
            List<Ledger.Meter> meters=ledger.meters();
            if (meters.isEmpty()) label(page,t("No meters yet","لا توجد عدادات بعد"),16,muted);
            for (Ledger.Meter meter:meters) {
                LinearLayout card=card(page); String name=Sampler.display(meter.ssid(),arabic);
                label(card,name,18,ink);
                label(card,meter.since()==0?t("Since tracking began","منذ بدء التتبع"):t("Since ","منذ ")+DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT).format(new Date(meter.since())),14,muted);
                label(card,bytes(meter.rx()+meter.tx()),26,ink);
                LinearLayout actions=new LinearLayout(this); card.addView(actions);
                button(actions,t("Reset","تصفير"),()->new AlertDialog.Builder(this).setTitle(t("Reset this meter?","تصفير هذا العداد؟")).setMessage(name)
                    .setPositiveButton(t("Reset","تصفير"),(dialog,which)->{ledger.resetMeter(meter.ssid(),System.currentTimeMillis());draw();}).setNegativeButton(t("Cancel","إلغاء"),null).show());
                button(actions,t("Reset log","سجل التصفير"),()->startActivity(new Intent(this,HistoryActivity.class).putExtra("resets",true).putExtra("ssid",meter.ssid()).putExtra("title",name)));
            }
        } else if (tab==5) {
            // One scene serves the activity; it leaves the page with the tab and comes back with it.
            if (scene==null) { scene=new ShieldScene(this); scene.setOnClickListener(view->toggle()); }
            page.addView(scene,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(280)));
            LinearLayout card=card(page);
            shieldState=label(card,"",18,ink); shieldState.setTag("shield-state"); shieldError=label(card,"",14,muted); shieldCount=label(card,"",14,muted);
            refreshShield();
        }
    }

    /** The Usage tab's card: the current network, its total and its limit state. */
    private void drawUsage() {
        String ssid=TrackingService.currentSsid; LinearLayout card=usageCard; card.removeAllViews();
        if (ssid==null) label(card,t("No identified Wi-Fi network right now","لا توجد شبكة Wi-Fi معروفة الآن"),16,muted);
        else {
            long total=0; for (Ledger.Row row:ledger.rows()) if (row.ssid().equals(ssid)) total=row.rx()+row.tx();
            label(card,Sampler.display(ssid,arabic),20,ink); label(card,bytes(total),30,ink);
            Ledger.Quota quota=ledger.quota(ssid); BudgetStatus status=BudgetStatus.of(quota.amount(),quota.used());
            if (status.configured()) label(card,t("Used ","المستخدم ")+bytes(status.used())+" · "+(status.exceeded()>0?t("exceeded by ","تجاوز بمقدار ")+bytes(status.exceeded()):t("remaining ","المتبقي ")+bytes(status.remaining())),15,muted);
        }
    }

    private void refreshShield() {
        boolean on=GuardService.running, cutoff=GuardService.cutoffAll; String error=GuardService.lastError;
        // While an assembly is pending the scene is disabled; a state pushed then would cancel its morph.
        if (scene.isEnabled()) scene.state(on,cutoff);
        shieldState.setText(cutoff?t("Internet paused · limit reached. Tap to resume.","الاتصال موقوف · تم بلوغ الحد. اضغط للاستئناف.")
            :on?t("Protection is on. Tap to stop.","الحماية مفعّلة. اضغط للإيقاف."):t("Protection is off. Tap to start.","الحماية متوقفة. اضغط للتشغيل."));
        shieldError.setText(t("Last error: ","آخر خطأ: ")+error); shieldError.setVisibility(error.isEmpty()?View.GONE:View.VISIBLE);
        shieldCount.setText(t("Discarded: ","المُسقَط: ")+GuardService.discardedPackets+t(" packets · "," حزمة · ")+bytes(GuardService.discardedBytes)); shieldCount.setVisibility(on?View.VISIBLE:View.GONE);
    }

    private void toggle() {
        if (GuardService.cutoffAll) GuardService.resumeConnection(this);
        else if (GuardService.running) GuardService.requestStop(this);
        else {
            // As in AppBudgetActivity: null means consent is held; otherwise the disclosure comes
            // first and the system consent screen answers through onActivityResult.
            Intent prepare=VpnService.prepare(this);
            if (prepare==null) assemble();
            else {
                Preferences.get(this).edit().putBoolean("vpn_disclosed",true).apply();
                new AlertDialog.Builder(this).setTitle(t("Local protection","الحماية المحلية")).setMessage(PolicyText.permission(4,arabic))
                    .setPositiveButton(t("Continue","متابعة"),(dialog,which)->startActivityForResult(prepare,9)).setNegativeButton(t("Cancel","إلغاء"),null).show();
            }
        }
        refreshShield();
    }

    /**
     * The service starts only once the scene has finished assembling; a failed or cancelled
     * assembly leaves protection off, and a failed one says so.
     */
    private void assemble() { scene.assemble(()->GuardService.ensureStarted(this),()->Toast.makeText(this,t("Protection did not start. Try again.","لم تبدأ الحماية. حاول مرة أخرى."),Toast.LENGTH_SHORT).show()); }

    @Override protected void onActivityResult(int requestCode,int resultCode,Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        if (requestCode==9&&resultCode==RESULT_OK&&scene!=null) assemble();
    }

    /**
     * Reads today's usage from local midnight on the worker, publishes it as TrackingService does,
     * which reads only while no screen is visible, and redraws the Apps tab.
     */
    private void readUsage() {
        if (reading) return; reading=true;
        worker.execute(()->{
            try {
                Calendar day=Calendar.getInstance(); day.set(Calendar.HOUR_OF_DAY,0); day.set(Calendar.MINUTE,0); day.set(Calendar.SECOND,0); day.set(Calendar.MILLISECOND,0);
                AppUsage.Result result=AppUsage.read(this,day.getTimeInMillis(),System.currentTimeMillis());
                TrackingService.latestUsage=AppUsage.permitted(this)?result:null;
            } finally { handler.post(()->{ reading=false; if (tab==2&&!isDestroyed()) draw(); }); }
        });
    }

    private String look() { SharedPreferences settings=Preferences.get(this); return settings.getInt("theme",0)+settings.getString("language",""); }

    // Coming back from another screen recreates it if the theme or language changed, otherwise
    // redraws the tab, since the ledger may have changed.
    @Override protected void onRestart() { super.onRestart(); if (!look.equals(look())) recreate(); else if (tab!=5) draw(); }
    @Override protected void onResume() { super.onResume(); resumed=true; live(true); }
    @Override protected void onPause() { resumed=false; live(false); super.onPause(); }
    @Override protected void onDestroy() {
        handler.removeCallbacksAndMessages(null); worker.shutdownNow();
        if (scene!=null) scene.release();
        if (ledger!=null) ledger.close();
        super.onDestroy();
    }
}
