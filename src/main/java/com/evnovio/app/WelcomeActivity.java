package com.evnovio.app;

public final class WelcomeActivity extends ScreenActivity {
}
