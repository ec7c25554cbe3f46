/*
 * Builds a rounded panel background with a diagonal two-color gradient and a border at least one
 * pixel wide, using separate colors for dark and light themes.
 */
package com.evnovio.app;

import android.graphics.drawable.GradientDrawable;

final class VisualStyle {
    static GradientDrawable panel(boolean dark, float density) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                dark ? new int[]{0xf51b2d42, 0xfa080f19} : new int[]{0xfff9fcff, 0xffe8f1fb});
        drawable.setCornerRadius(20 * density);
        drawable.setStroke(Math.max(1, Math.round(density)), dark ? 0xff36516d : 0xffbfd3e9);
        return drawable;
    }
}
