/*
 * Base class for the app's screens: a subclass calls screen(title) once, which picks the colour
 * palette, builds a header with a back button above a scrolling column, and stores that column in
 * body. The subclass then fills body through label, card and button, which read the colours screen
 * set. Every visible screen also sets TrackingService.uiVisible, calls
 * TrackingService.ensureStarted when it resumes, and runs PermissionWatch.check 300 ms later.
 */
package com.evnovio.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

abstract class ScreenActivity extends Activity {
    protected boolean dark; protected int ink, muted, blue, surface; protected LinearLayout body;

    @Override protected void attachBaseContext(Context base) { super.attachBaseContext(Preferences.wrap(base)); }

    /**
     * Only the first locale of the resource configuration counts; a language code of exactly "ar"
     * gives the Arabic text and any other language gives the English one.
     */
    protected String t(String english, String arabic) {
        return getResources().getConfiguration().getLocales().get(0).getLanguage().equals("ar") ? arabic : english;
    }
    /**
     * Rounds to the nearest pixel; at density 2.75, dp(16) is 44.
     */
    protected int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    protected String bytes(long value) { return Formatter.formatShortFileSize(this, value); }

    /**
     * uiVisible is cleared before super.onPause and set after super.onResume, so it is true only
     * between the two.
     */
    @Override protected void onPause() { TrackingService.uiVisible = false; super.onPause(); }
    @Override protected void onResume() {
        super.onResume(); TrackingService.uiVisible = true; TrackingService.ensureStarted(this);
        // Posting on the decor view delays the check 300 ms and runs it on the UI thread.
        getWindow().getDecorView().postDelayed(() -> PermissionWatch.check(this), 300);
    }

    protected LinearLayout column() { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); return layout; }

    /**
     * Must run before card or button, because surface and blue stay 0 and body stays null until it
     * does.
     */
    protected void screen(String title) {
        // Night mode is read from the uiMode night bits, not from a stored preference.
        dark = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)==Configuration.UI_MODE_NIGHT_YES;
        ink = dark ? 0xFFF4F8FF : 0xFF102240; muted = dark ? 0xFFAEC1DD : 0xFF526783;
        blue = dark ? 0xFF8BBEFF : 0xFF155AC4; surface = dark ? 0xEE111C2E : 0xEEF0F5FF;
        LinearLayout root = column();
        root.setBackground(new PatternBackground(dark, getResources().getDisplayMetrics().density));
        // Pads the root by the system bars and, on API 30+, the keyboard too, so neither covers
        // the header or the list; the insets are returned unconsumed.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            } else {
                view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            return insets;
        });

        LinearLayout header=new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL); header.setPadding(dp(16),dp(8),dp(16),dp(8));
        Button back=new Button(this); back.setText("‹"); back.setTextSize(28); back.setTextColor(blue); back.setContentDescription(t("Back","رجوع")); back.setBackgroundColor(Color.TRANSPARENT);
        header.addView(back, new LinearLayout.LayoutParams(dp(52), dp(52))); back.setOnClickListener(view -> finish());
        TextView text=label(header,title,22,ink); text.setTypeface(null,Typeface.BOLD); root.addView(header);

        ScrollView scroll=new ScrollView(this); body=column(); body.setPadding(dp(20),dp(10),dp(20),dp(24)); scroll.addView(body);
        // Height 0 with weight 1 lets the scroll view take all the height left below the header.
        root.addView(scroll,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1)); setContentView(root);
    }

    /**
     * Returns the view so callers can restyle it, as screen does to make the title bold.
     */
    protected TextView label(LinearLayout parent,String text,int size,int color){TextView view=new TextView(this);view.setText(text);view.setTextSize(size);view.setTextColor(color);view.setPadding(0,dp(6),0,dp(6));parent.addView(view);return view;}
    /**
     * The panel fills the parent's width, wraps its content, and leaves a 14dp gap below; the
     * returned panel is where callers add rows.
     */
    protected LinearLayout card(LinearLayout parent){LinearLayout panel=column();panel.setPadding(dp(18),dp(16),dp(18),dp(16));panel.setBackground(VisualStyle.panel(dark,getResources().getDisplayMetrics().density));LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);params.bottomMargin=dp(14);parent.addView(panel,params);return panel;}
    /**
     * In a horizontal row each button gets width 0 and weight 1, so three buttons share the row
     * equally; in a column each fills the width.
     */
    protected Button button(LinearLayout parent,String text,Runnable action){Button button=new Button(this);button.setText(text);button.setAllCaps(false);button.setTextColor(blue);button.setTextSize(14);button.setMinHeight(dp(48));GradientDrawable fill=new GradientDrawable();fill.setColor(surface);fill.setCornerRadius(dp(14));button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x303B82F6),fill,null));LinearLayout.LayoutParams params=parent.getOrientation()==LinearLayout.HORIZONTAL?new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1):new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);params.setMargins(dp(3),dp(5),dp(3),dp(5));parent.addView(button,params);button.setOnClickListener(view->action.run());return button;}
}
