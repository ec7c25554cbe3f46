package com.evnovio.app;

import android.app.Activity;

final class PermissionWatch {
    static void check(Activity activity) {}
}
