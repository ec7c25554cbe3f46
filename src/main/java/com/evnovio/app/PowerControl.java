/*
 * Draws an animated power button that morphs between a thin spinning ring with a power glyph and a
 * raised shield with side panels and a badge. state() records whether protection is active or cut
 * off, updates the accessibility text, and animates the float assembly from 0 (ring) to 1
 * (shield). onDraw reads assembly and orbit to interpolate every shape and alpha. A second,
 * endless animator turns orbit only while the control is idle. Lifecycle and visibility callbacks
 * all go through syncVisibility, which snaps assembly to its final value whenever animation is
 * impossible, so the view never stays half-morphed.
 */
package com.evnovio.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;

final class PowerControl extends View {
    // Shield outline points the circular ring morphs into.
    private static final float[] SHIELD_X = {0f, 70f, 68f, 48f, 0f, -48f, -68f, -70f};
    /**
     * Eight vertices in the 245-unit design space used by onDraw, clockwise from the top in
     * 45-degree steps; index i must pair with the ring point at angle -90 + 45i degrees.
     */
    private static final float[] SHIELD_Y = {-84f, -59f, 18f, 63f, 96f, 63f, 18f, -59f};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Path shell = new Path(), panel = new Path();
    private final RectF oval = new RectF();
    /**
     * Read once from the night-mode bits at construction; later configuration changes do not
     * update this instance.
     */
    private final boolean dark;
    private Shader metal, armour, glow;
    private ValueAnimator transition, idle;
    /**
     * initialized stays false until the first state() call, which then sets the shape directly
     * without animating.
     */
    private boolean initialized, active, cutoff;
    /**
     * assembly is morph progress, 0 for the ring and 1 for the shield; orbit is the arc start
     * angle in degrees, kept within [0, 360).
     */
    private float assembly, orbit;

    PowerControl(Context context) {
        super(context);
        dark = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        // Clickable and focusable so accessibility services can activate and announce it; the tag
        // is a fixed marker for findViewWithTag lookups.
        setClickable(true);
        setFocusable(true);
        setTag("power-control");
    }

    void state(boolean active, boolean cutoff) {
        // A repeated call with unchanged flags returns here, so a running transition is not
        // restarted.
        boolean changed = !initialized || this.active != active || this.cutoff != cutoff;
        if (!changed) return;
        boolean firstState = !initialized;
        initialized = true;
        this.active = active;
        this.cutoff = cutoff;
        // Only the first locale's language is checked; any language other than Arabic gets the
        // English strings.
        boolean arabic = getResources().getConfiguration().getLocales()
                .get(0).getLanguage().equals("ar");
        setContentDescription(cutoff
                ? (arabic ? "استئناف الاتصال" : "Resume connection")
                : active ? (arabic ? "إيقاف الحماية" : "Stop protection")
                : (arabic ? "تشغيل الحماية" : "Start protection"));
        // setStateDescription exists only from API 30, so older releases get only the content
        // description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            setStateDescription(cutoff
                    ? (arabic ? "الاتصال محجوب" : "Connection paused")
                    : active ? (arabic ? "الحماية مفعّلة" : "Protection active")
                    : (arabic ? "الحماية متوقفة" : "Protection off"));
        }
        // A running morph is cancelled first; the new animator starts from the current assembly,
        // so a reversal mid-way continues from the shape on screen instead of jumping.
        if (transition != null) {
            transition.cancel();
            transition = null;
        }
        // cutoff also maps to 1, so the shield shows whether protection is on or paused; only the
        // fully off state shows the ring.
        float target = active || cutoff ? 1f : 0f;
        // The first state, a view that cannot animate, or a value already at target sets assembly
        // directly and leaves transition null, which assemble() uses to decide whether to wait.
        if (!firstState && canAnimate() && assembly != target) {
            transition = ValueAnimator.ofFloat(assembly, target);
            // Moving to active takes 850 ms; everything else, including cutoff and the return to
            // the ring, takes 1100 ms.
            transition.setDuration(active ? 850 : 1100);
            transition.setInterpolator(new AccelerateDecelerateInterpolator());
            transition.addUpdateListener(animation -> {
                assembly = (float) animation.getAnimatedValue();
                invalidate();
            });
            transition.start();
        } else {
            assembly = target;
        }
        updateIdle();
        invalidate();
    }

    /**
     * Runs done at once when no morph is running, otherwise when it ends. cancel() also fires
     * onAnimationEnd, so the cancelled flag keeps done from running when a later state() call,
     * syncVisibility or detach cancels this transition; done is then never run.
     */
    void assemble(Runnable done) {
        state(true, false);
        if (transition == null || !transition.isRunning()) {
            done.run();
            return;
        }
        transition.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) done.run();
            }
        });
    }

    /**
     * All five must hold: attached, shown through the hierarchy, window visible, window focused,
     * and system animations enabled; losing window focus alone stops animation.
     */
    private boolean canAnimate() {
        return isAttachedToWindow() && isShown() && getWindowVisibility() == VISIBLE
                && hasWindowFocus() && ValueAnimator.areAnimatorsEnabled();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // Shaders use the fixed design coordinates centred on the origin, so they follow the
        // canvas scale in onDraw rather than the pixel size; the glow's first stop is stronger in
        // dark mode.
        glow = new RadialGradient(0, 0, 118, new int[]{
                dark ? 0x503B82F6 : 0x303B82F6, 0x122052A4, 0x002052A4},
                new float[]{0, .62f, 1}, Shader.TileMode.CLAMP);
        metal = new LinearGradient(-65, -85, 65, 90, new int[]{
                0xFF5984AD, 0xFF1C4266, 0xFF071322}, null, Shader.TileMode.CLAMP);
        armour = new LinearGradient(-60, -60, 50, 60, new int[]{
                0xFF8AB3D1, 0xFF355E80, 0xFF102B45}, new float[]{0, .4f, 1}, Shader.TileMode.CLAMP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // The origin moves to the centre and 245 design units span the shorter side; a 490×600
        // view gives scale 2, so the glow radius 118 reaches 236 px, inside the 245 px half-width.
        canvas.translate(getWidth() / 2f, getHeight() / 2f);
        float scale = Math.min(getWidth(), getHeight()) / 245f;
        canvas.scale(scale, scale);
        int accent = cutoff ? 0xFFFFBD73 : 0xFF81CEFF;
        float t = assembly;
        // expand is zero at both ends of the morph and peaks at t = 0.5, so the side panels spread
        // mid-transition and close again; t = 0.5 while not active gives 20 units.
        float expand = (float) Math.sin(t * Math.PI) * (active ? 12 : 20);

        paint.setStyle(Paint.Style.FILL);
        paint.setShader(glow);
        // The shared paint keeps the alpha left by the previous frame, and that alpha also scales
        // shader output, so it is reset first.
        paint.setAlpha(255);
        canvas.drawCircle(0, 0, 118, paint);
        paint.setShader(null);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(dark ? 0xFF41617E : 0xFF7595B5);
        // Ring, arcs and ticks fade out as 1 - t and are fully transparent at t = 1.
        paint.setAlpha(Math.round(170 * (1f - t)));
        canvas.drawCircle(0, 0, 98, paint);
        oval.set(-106, -106, 106, 106);
        paint.setStrokeWidth(2.3f);
        paint.setColor(dark ? 0xFF86CAFF : 0xFF1762AD);
        paint.setAlpha(Math.round(255 * (1f - t)));
        // Two arcs 180 degrees apart, 72 and 32 degrees long, turn with orbit.
        canvas.drawArc(oval, orbit, 72, false, paint);
        canvas.drawArc(oval, orbit + 180, 32, false, paint);
        for (int i = 0; i < 12; i++) {
            canvas.save();
            canvas.rotate(i * 30);
            // Ticks sit every 30 degrees; every third one (0, 90, 180, 270) uses 180 instead of 60
            // before the fade.
            paint.setAlpha(Math.round((i % 3 == 0 ? 180 : 60) * (1f - t)));
            canvas.drawLine(0, -112, 0, -115, paint);
            canvas.restore();
        }
        paint.setAlpha(255);

        // Rebuilt every frame: point i starts on a radius-75 circle at -90 + 45i degrees and moves
        // linearly toward (SHIELD_X[i], SHIELD_Y[i]) as t grows; for i = 0 at t = 0.5 it sits at
        // (0, -79.5), halfway between (0, -75) and (0, -84).
        shell.reset();
        for (int i = 0; i < 8; i++) {
            double a = -Math.PI / 2 + i * Math.PI / 4;
            float ringX = (float) Math.cos(a) * 75, ringY = (float) Math.sin(a) * 75;
            float x = ringX + (SHIELD_X[i] - ringX) * t, y = ringY + (SHIELD_Y[i] - ringY) * t;
            if (i == 0) shell.moveTo(x, y);

            int next = (i + 1) % 8;
            a += Math.PI / 4;
            float nextRingX = (float) Math.cos(a) * 75, nextRingY = (float) Math.sin(a) * 75;
            float nextX = nextRingX + (SHIELD_X[next] - nextRingX) * t,
                    nextY = nextRingY + (SHIELD_Y[next] - nextRingY) * t;
            // Bezier handle factor approximating a circle in 45-degree segments
            float tension = .2652165f * (1f - t);
            shell.cubicTo(x - ringY * tension, y + ringX * tension,
                    nextX + nextRingY * tension, nextY - nextRingX * tension, nextX, nextY);
        }
        shell.close();

        canvas.save();
        scale = 1f + .12f * t;
        canvas.scale(scale, scale);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(10);
        paint.setColor(0x16000000);
        canvas.save();
        // Shadow: a wide translucent stroke shifted down and right, undone by restore before the
        // body is drawn.
        canvas.translate(2, 7);
        canvas.drawPath(shell, paint);
        canvas.restore();

        paint.setStyle(Paint.Style.FILL);
        // Seven copies shifted by (0.28i, i) build a thickness edge; drawing from i = 7 down to 1
        // lets nearer layers cover farther ones, and the three farthest use the darker colour.
        for (int i=7; i>0; i--) {
            canvas.save();
            canvas.translate(.28f * i, i);
            paint.setColor(i > 4 ? 0xFF040B13 : 0xFF23405B);
            canvas.drawPath(shell, paint);
            canvas.restore();
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(metal);
        canvas.drawPath(shell, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.7f);
        paint.setColor(accent);
        canvas.drawPath(shell, paint);
        canvas.save();
        canvas.scale(.89f, .89f);
        paint.setColor(0xFF40658A);
        paint.setStrokeWidth(.8f);
        canvas.drawPath(shell, paint);
        canvas.restore();

        // side = -1 draws the left panel and +1 mirrors every x for the right; each panel tilts by
        // 0.7 × expand degrees about its own outer top corner (side × 45, -48).
        for (int side = -1; side <= 1; side += 2) {
            canvas.save();
            canvas.translate(side * expand, -expand * .25f);
            canvas.rotate(side * expand * .7f, side * 45, -48);
            panel.reset();
            panel.moveTo(side * 9, -65);
            panel.lineTo(side * 55, -45);
            panel.lineTo(side * 49, 15);
            panel.lineTo(side * 12, 62);
            panel.lineTo(side * 20, 5);
            panel.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(armour);
            // Panel fill and outline fade in with t, so they are invisible over the ring.
            paint.setAlpha(Math.round(240 * t));
            canvas.drawPath(panel, paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(accent);
            paint.setAlpha(Math.round(155 * t));
            paint.setStrokeWidth(1);
            canvas.drawPath(panel, paint);
            canvas.restore();
        }

        paint.setStrokeWidth(2);
        paint.setColor(0xFFDEEFFA);
        paint.setAlpha(Math.round(185 * t));
        canvas.drawLine(-62, -55, -3, -76, paint);
        canvas.drawLine(3, -76, 62, -55, paint);
        paint.setAlpha(255);

        // Round caps are set here and set back to BUTT at the end because the shared paint would
        // otherwise round the next frame's ring strokes.
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(0xFFFFFFFF);
        paint.setAlpha(Math.round(255 * (1f - t)));
        oval.set(-25, -25, 25, 25);
        canvas.drawArc(oval, -45, 270, false, paint);
        canvas.drawLine(0, -34, 0, -4, paint);

        // The badge is drawn into an offscreen layer with alpha 255 × t, fading fill, outline and
        // glyph together while it grows from 65 percent to full size.
        canvas.saveLayerAlpha(-45, -45, 45, 45, Math.round(255 * t));
        scale = .65f + .35f * t;
        canvas.scale(scale, scale);
        paint.setAlpha(255);
        paint.setColor(accent);
        paint.setStrokeWidth(2);
        panel.reset();
        panel.moveTo(0, -32);
        panel.lineTo(26, -17);
        panel.lineTo(26, 15);
        panel.lineTo(0, 36);
        panel.lineTo(-26, 15);
        panel.lineTo(-26, -17);
        panel.close();
        // The outline is stroked before the fill, so the fill covers its inner half.
        canvas.drawPath(panel, paint);
        paint.setColor(0xFF123F65);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(panel, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(accent);
        paint.setStrokeWidth(4);
        // cutoff shows two vertical pause bars; otherwise a check mark is drawn.
        if (cutoff) {
            canvas.drawLine(-7, -8, -7, 12, paint);
            canvas.drawLine(7, -8, 7, 12, paint);
        } else {
            canvas.drawLine(-12, 1, -3, 10, paint);
            canvas.drawLine(-3, 10, 13, -9, paint);
        }
        // These three restores close the layer, the shield scale and the first
        // translate-and-scale; every save above must stay matched or later drawing is misplaced.
        canvas.restore();
        paint.setAlpha(255);
        paint.setStrokeCap(Paint.Cap.BUTT);
        canvas.restore();
        canvas.restore();
    }

    /**
     * Any spin is cancelled first; a new one runs only while the view can animate and is neither
     * active nor cut off.
     */
    private void updateIdle() {
        if (idle != null) {
            idle.cancel();
            idle = null;
        }
        if (!canAnimate() || active || cutoff) return;
        // Starting at the current orbit resumes the spin where it stopped, one turn per 11 s; the
        // modulo keeps orbit in range, so an animated value of 500 becomes 140.
        idle = ValueAnimator.ofFloat(orbit, orbit + 360);
        idle.setDuration(11000);
        idle.setRepeatCount(ValueAnimator.INFINITE);
        idle.setInterpolator(new LinearInterpolator());
        idle.addUpdateListener(animation -> {
            orbit = ((float) animation.getAnimatedValue()) % 360f;
            invalidate();
        });
        idle.start();
    }

    /**
     * When animation is impossible the morph is dropped and assembly jumps to its final value;
     * updateIdle then starts or stops the spin to match.
     */
    private void syncVisibility() {
        if (!canAnimate()) {
            if (transition != null) {
                transition.cancel();
                transition = null;
            }
            assembly = active || cutoff ? 1f : 0f;
        }
        updateIdle();
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        syncVisibility();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        syncVisibility();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        syncVisibility();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        syncVisibility();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Both animators are cancelled and cleared so their listeners stop invalidating a view
        // that has left its window; a cancelled morph leaves assembly at its final value.
        if (transition != null) {
            transition.cancel();
            transition = null;
            assembly = active || cutoff ? 1f : 0f;
        }
        if (idle != null) {
            idle.cancel();
            idle = null;
        }
        super.onDetachedFromWindow();
    }
}
