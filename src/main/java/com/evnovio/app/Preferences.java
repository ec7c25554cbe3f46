/*
 * Builds a context whose configuration applies the theme and language saved in the private
 * "settings" preferences, keeping system values where nothing is saved.
 */
package com.evnovio.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.Locale;

final class Preferences {
    static SharedPreferences get(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /**
     * The restore-after-restart choice: restore_guard_after_boot, or the first-run choice
     * persistent_guard_disclosed until that is saved, or false.
     */
    static boolean restoreGuard(Context context) {
        return get(context).getBoolean("restore_guard_after_boot", get(context).getBoolean("persistent_guard_disclosed", false));
    }

    /**
     * Saves the choice; guard_requested is true only when it is on and GuardService.running is
     * true, so turning it on while no session runs stores false.
     */
    static void setRestoreGuard(Context context, boolean on) {
        get(context).edit().putBoolean("restore_guard_after_boot", on).putBoolean("guard_requested", on && GuardService.running).apply();
    }

    static Context wrap(Context context) {
        // The configuration is copied so the context's own configuration object is left unchanged.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        int theme = get(context).getInt("theme", 0);
        // Theme 0 keeps the system night mode; 2 forces night and any other nonzero value forces
        // day.
        if (theme != 0) {
            configuration.uiMode = (configuration.uiMode & ~Configuration.UI_MODE_NIGHT_MASK)
                    | (theme == 2 ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO);
        }
        String language = get(context).getString("language", "");
        // An empty language keeps the system locale; layout direction follows the chosen locale,
        // so right-to-left languages mirror the layout.
        if (!language.isEmpty()) {
            Locale locale = Locale.forLanguageTag(language);
            configuration.setLocale(locale);
            configuration.setLayoutDirection(locale);
        }
        return context.createConfigurationContext(configuration);
    }
}
