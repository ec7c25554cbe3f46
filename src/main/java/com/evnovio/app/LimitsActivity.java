package com.evnovio.app;

public final class LimitsActivity extends ScreenActivity {
}
