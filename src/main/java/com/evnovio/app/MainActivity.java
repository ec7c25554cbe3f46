package com.evnovio.app;

public final class MainActivity extends ScreenActivity {
}
