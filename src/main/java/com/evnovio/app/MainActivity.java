package com.evnovio.app;

import android.content.Intent;
import android.os.Bundle;

public final class MainActivity extends ScreenActivity {
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        if (!Preferences.get(this).getBoolean("setup_complete", false)) { startActivity(new Intent(this, WelcomeActivity.class)); finish(); return; }
    }
}
