/*
 * The screens' background: a plain fill in a dark or a light colour under a faint repeating
 * pattern of small dots, spaced by the display density.
 */
package com.evnovio.app;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

final class PatternBackground extends Drawable {
    private final boolean dark;
    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    PatternBackground(boolean dark, float density) { this.dark = dark; this.density = density; }

    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        canvas.drawColor(dark ? 0xFF07101C : 0xFFF6F9FE);
        paint.setColor(dark ? 0x14FFFFFF : 0x120F3C78);
        float spacing = 24 * density, radius = 1.2f * density;
        for (float y = bounds.top + spacing / 2; y < bounds.bottom; y += spacing)
            for (float x = bounds.left + spacing / 2; x < bounds.right; x += spacing)
                canvas.drawCircle(x, y, radius, paint);
    }

    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
    @Override public int getOpacity() { return PixelFormat.OPAQUE; }
}
