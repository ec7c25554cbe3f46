/*
 * Data limit of one network, named by the "ssid" extra: shows the quota's state, and saves its
 * amount in decimal MB, whether counting starts now, the cutoff choice and the 80% warning. The
 * ledger is opened in onCreate and closed in onDestroy.
 */
package com.evnovio.app;

import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;

public final class LimitsActivity extends ScreenActivity {
    /**
     * startNow is never seeded from storage, so each visit starts with it off and counting
     * restarts only when the user turns it on for that save.
     */
    private Ledger ledger; private String ssid; private TextView state; private EditText amount; private Switch startNow, cutoff, warning;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        ledger = new Ledger(this); ssid = getIntent().getStringExtra("ssid");
        // The title is the network name from Sampler.display, with the Arabic flag set when the
        // first locale's language is "ar".
        screen(Sampler.display(ssid, getResources().getConfiguration().getLocales().get(0).getLanguage().equals("ar")));
        // The quota is read once here only to seed the fields; refresh reads it again after every
        // save.
        Ledger.Quota quota = ledger.quota(ssid);
        LinearLayout card = card(body);
        label(card, t("Data limit", "حد البيانات"), 20, ink);
        // The tags let tests find these views with findViewWithTag, as AppAllowanceTest does on
        // the app budget screen.
        state = label(card, "", 15, ink); state.setTag("limits-state");
        label(card, t("Limit · MB", "الحد · ميغابايت"), 12, muted);
        amount = new EditText(this); amount.setTextColor(ink); amount.setHintTextColor(muted); amount.setSingleLine(true);
        // Without TYPE_NUMBER_FLAG_SIGNED the keyboard offers no minus sign, while the decimal
        // flag allows amounts such as 1.5.
        amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); amount.setHint(t("Empty for no limit", "فارغ بلا حد")); amount.setTag("limits-amount");
        // Stored bytes are shown as decimal MB; no limit leaves the field empty.
        amount.setText(quota.amount() == 0 ? "" : BigDecimal.valueOf(quota.amount()).divide(BigDecimal.valueOf(1_000_000)).stripTrailingZeros().toPlainString());
        // Dividing by 1,000,000 always ends exactly, so divide cannot throw; 2,500,000 bytes shows
        // 2.5, and toPlainString keeps 10,000,000 bytes as 10 rather than 1E+1.
        card.addView(amount);
        startNow = toggle(card, t("Count from now", "العد من الآن"), false, "limits-start-now");
        label(card, t("Off keeps the current starting point of this limit.", "عند الإيقاف تبقى نقطة بدء الحد الحالية."), 13, muted);
        // The cutoff and warning switches start from what is stored for this network.
        cutoff = toggle(card, t("Cut off the connection when reached", "قطع الاتصال عند بلوغ الحد"), quota.cutoff(), "limits-cutoff");
        label(card, t("Cutoff works only when switched on here and while protection is running.", "يعمل القطع فقط عند تفعيله هنا وأثناء تشغيل الحماية."), 13, muted);
        warning = toggle(card, t("Warn at 80%", "تنبيه عند ٨٠٪"), ledger.earlyWarningEnabled(ssid), "limits-warning");
        button(body, t("Save limit", "حفظ الحد"), this::save).setTag("limits-save");
        refresh();
    }

    /**
     * The switch is returned so that save can read its checked state later.
     */
    private Switch toggle(LinearLayout parent, String text, boolean on, String tag) {
        Switch view = new Switch(this); view.setText(text); view.setTextColor(ink); view.setMinHeight(dp(56)); view.setChecked(on); view.setTag(tag); parent.addView(view); return view;
    }

    private void refresh() {
        // BudgetStatus derives used, remaining and exceeded from the stored amount and usage.
        Ledger.Quota quota = ledger.quota(ssid); BudgetStatus status = BudgetStatus.of(quota.amount(), quota.used());
        // An amount of 0 counts as no limit; otherwise the text shows the overrun when exceeded is
        // above zero, else what remains.
        state.setText(!status.configured() ? t("No limit set", "لا يوجد حد")
                : t("Used ", "المستخدم ") + bytes(status.used()) + t(" of ", " من ") + bytes(quota.amount()) + " · "
                + (status.exceeded() > 0 ? t("exceeded by ", "تجاوز بمقدار ") + bytes(status.exceeded()) : bytes(status.remaining()) + t(" remaining", " متبقية")));
    }

    private void save() {
        long bytes;
        // A wrong amount is marked on the field by parse and nothing is stored; empty clears the limit.
        try { bytes = AppBudgetActivity.parse(amount, t("Enter a positive amount", "أدخل قيمة موجبة")); } catch (RuntimeException ignored) { return; }
        // With startNow on, saveQuota is called with true; otherwise changeQuota keeps the limit's
        // current starting point, as the label under the switch says.
        if (startNow.isChecked()) ledger.saveQuota(ssid, bytes, true, cutoff.isChecked()); else ledger.changeQuota(ssid, bytes, cutoff.isChecked());
        ledger.setEarlyWarning(ssid, warning.isChecked(), false);
        // Calling refresh at this point shows the new amount against the usage at once.
        Toast.makeText(this, t("Limit saved", "حُفظ الحد"), Toast.LENGTH_SHORT).show(); refresh();
    }

    @Override protected void onDestroy() { ledger.close(); super.onDestroy(); }
}
