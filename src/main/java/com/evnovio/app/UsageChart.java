/*
 * Draws a list of timed usage samples as a smoothed, filled line chart, with a byte-size label for
 * the peak and date or time labels for the first and last sample. update() copies the samples,
 * computes the scale and labels, and can start a short animation whose blend factor onDraw uses to
 * move each point and the scale from the old series to the new one. A tap picks the nearest sample
 * index, which goes to the selected callback as a text line and, through performClick, to the time
 * listener as a timestamp. Missing samples are NaN: they plot as zero and are described as having
 * no sample.
 */
package com.evnovio.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Shader;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.LongConsumer;

final class UsageChart extends View {
    /**
     * Private copy of the shown samples; previous holds the old copy only while a same-length,
     * same-timing series is animating, otherwise null.
     */
    private double[] values;
    private double[] previous;
    /**
     * Peak sample, never below 1 so the y scale never divides by zero; previousMax is the peak
     * before the latest update, used while animating.
     */
    private double max = 1, previousMax = 1;
    private long start, step;
    private final int color, ink;
    /**
     * Animation progress from 0 (old series) to 1 (new series); it stays 1 when no animation runs.
     */
    private float blend = 1f;
    private ValueAnimator animator;
    private String maximum, first, last;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Path path = new Path(), fillPath = new Path();
    private final Consumer<String> selected;
    private LongConsumer timeSelected;
    /**
     * Index of the tapped sample, or -1 when nothing is selected.
     */
    private int selectedIndex = -1;
    public UsageChart(Context context) {
        // Placeholder chart: one missing sample, hourly step, fixed colors and a callback that
        // ignores text.
        this(context, new double[]{Double.NaN}, 0, 3_600_000, 0xff00ff00, 0xff888888, text -> {});
    }
    UsageChart(Context context, double[] samples, long startMs, long stepMs, int color,
               int ink, Consumer<String> selected) {
        super(context); this.color = color; this.ink = ink; this.selected = selected;
        // Keeps the chart at least 220dp tall, scaled by screen density.
        setMinimumHeight((int) (220f * context.getResources().getDisplayMetrics().density));
        setFocusable(true); setContentDescription("Usage chart"); update(samples, startMs, stepMs);
    }
    void setOnTimeSelected(LongConsumer listener) { timeSelected = listener; }
    void update(double[] samples, long startMs, long stepMs) {
        // Skips all work when the series and its timing are unchanged, so repeated calls neither
        // restart the animation nor re-report the selection.
        if (Arrays.equals(values, samples) && start == startMs && step == stepMs) return;
        boolean sameSeries = start == startMs && step == stepMs;
        // Animation needs the same timing and length, because drawValue blends old and new values
        // index by index.
        boolean transition = sameSeries && values != null && values.length == samples.length;
        if (animator != null) animator.cancel();
        previous = transition ? values.clone() : null;
        values = samples.clone(); start = startMs; step = stepMs;
        // NaN samples are skipped, so for {NaN, 500, 2000} max becomes 2000; for an all-NaN series
        // it stays 1.
        previousMax = max; max = 1;
        for (double value : values) if (!Double.isNaN(value)) max = Math.max(max, value);
        maximum = Formatter.formatShortFileSize(getContext(), (long) max);
        // Steps of a day or more are labelled by day and month, shorter steps by hour and minute.
        DateFormat f = new SimpleDateFormat(step >= 86_400_000 ? "d/M" : "HH:mm",
                getResources().getConfiguration().getLocales().get(0));
        first = f.format(new Date(start));
        // Timestamp of the last sample; the max(0, …) keeps an empty series on the start time.
        last = f.format(new Date(start + Math.max(0, values.length - 1) * step));
        // A selection only carries over when the timing is the same; it is then re-reported with
        // the new value at that index.
        if (!sameSeries) selectedIndex = -1;
        if (selectedIndex >= 0 && selectedIndex < values.length) selected.accept(detail(selectedIndex));
        // Resets progress so that, when no animation starts, onDraw shows the new series directly.
        blend = 1f;
        if (previous != null && isAttachedToWindow() && ValueAnimator.areAnimatorsEnabled()) {
            animator = ValueAnimator.ofFloat(0, 1); animator.setDuration(350);
            animator.addUpdateListener(a -> { blend = (float) a.getAnimatedValue(); invalidate(); });
            animator.start();
        }
        invalidate();
    }
    String detail(int index) {
        boolean ar = getResources().getConfiguration().getLocales().get(0)
                .getLanguage().equals("ar");
        DateFormat f = new SimpleDateFormat(step >= 86_400_000 ? "EEE d/M" : "HH:mm",
                getResources().getConfiguration().getLocales().get(0));
        // Gives the sample's time plus its size, or a no-sample message (in Arabic for an Arabic
        // locale) when the sample is NaN.
        return f.format(new Date(start + index * step)) + " — " + (Double.isNaN(values[index])
                ? (ar ? "لا توجد عينة مسجلة" : "No recorded sample")
                : Formatter.formatShortFileSize(getContext(), (long) values[index]));
    }

    /**
     * Height to plot at index, treating NaN as 0; with old 100, new 300 and blend 0.5 it returns
     * 200.
     */
    private double drawValue(int index) {
        double now = Double.isNaN(values[index]) ? 0 : values[index];
        if (previous == null) return now;
        double old = Double.isNaN(previous[index]) ? 0 : previous[index];
        return old + (now - old) * blend;
    }

    @Override protected void onDetachedFromWindow() {
        // Stops the animation so its listener no longer invalidates a detached view.
        if (animator != null) animator.cancel(); super.onDetachedFromWindow();
    }
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas); DisplayMetrics m = getResources().getDisplayMetrics();
        // Plot area: 12dp side margins, 32dp above for the peak label and 30dp below for the time
        // labels.
        float left = 12 * m.density, right = getWidth() - left, top = 32 * m.density,
                bottom = getHeight() - 30 * m.density;
        paint.setShader(null); paint.setTextSize(11 * m.density * getResources()
                .getConfiguration().fontScale); paint.setColor(ink); paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(255); canvas.drawText(maximum, left, 17 * m.density, paint);
        paint.setAlpha(42); paint.setStrokeWidth(m.density);
        // Four faint grid lines at 0, 1/3, 2/3 and all of the plot height.
        for (int i = 0; i < 4; i++) {
            float y = top + (bottom - top) * i / 3f;
            canvas.drawLine(left, y, right, y, paint);
        }

        // The scale animates too, so bars rescale smoothly when the peak changes.
        paint.setAlpha(255); double animatedMax = previousMax + (max - previousMax) * blend;
        List<PointF> points = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            // Samples are spread evenly; five samples over a 400px plot sit 100px apart, and a
            // single sample sits at the left edge.
            float x = left + (right - left) * i / Math.max(1, values.length - 1);
            float y = bottom - (float) (drawValue(i) / Math.max(1.0, animatedMax)) * (bottom - top);
            // Clamped to the plot area in case a value exceeds the animated scale during the
            // transition.
            points.add(new PointF(x, Math.max(top, Math.min(bottom, y))));
        }
        if (!points.isEmpty()) drawSegment(canvas, points, bottom, top, m.density);
        // Selected sample gets a faint vertical guide and a colored dot with a white ring, using
        // the same x and y math as the curve.
        if (selectedIndex >= 0 && selectedIndex < values.length) {
            float x = left + (right - left) * selectedIndex / Math.max(1, values.length - 1);
            float y = Math.max(top, Math.min(bottom, bottom - (float) (drawValue(selectedIndex)
                    / Math.max(1.0, animatedMax)) * (bottom - top)));
            paint.setShader(null); paint.setColor(color); paint.setAlpha(70);
            paint.setStrokeWidth(m.density); canvas.drawLine(x, top, x, bottom, paint);
            paint.setAlpha(255); paint.setStyle(Paint.Style.FILL); canvas.drawCircle(x, y, 4 * m.density, paint);
            paint.setStyle(Paint.Style.STROKE); paint.setColor(0xffffffff); paint.setStrokeWidth(1.5f * m.density);
            canvas.drawCircle(x, y, 2.2f * m.density, paint);
        }

        paint.setShader(null); paint.setStyle(Paint.Style.FILL); paint.setAlpha(255); paint.setColor(ink);
        canvas.drawText(first, left, getHeight() - 6 * m.density, paint);
        canvas.drawText(last, right - paint.measureText(last), getHeight() - 6 * m.density, paint);
    }
    // Cubic curve through the points; control points are clamped to each segment's y range
    private void smooth(Path out, List<PointF> points) {
        out.reset();
        if (points.isEmpty()) return;
        out.moveTo(points.get(0).x, points.get(0).y);
        if (points.size() == 1) return;
        for (int i = 0; i < points.size() - 1; i++) {
            PointF a = points.get(i), b = points.get(i + 1);
            // Neighbors outside the list fall back to the end points, so the first and last
            // segments use one-sided slopes.
            PointF before = points.get(Math.max(0, i - 1)), after = points.get(Math.min(points.size() - 1, i + 2));
            float width = b.x - a.x;
            float minimum = Math.min(a.y, b.y), maximum = Math.max(a.y, b.y);
            // The max(1, …) guards against a zero x distance, as when two points share an x
            // position.
            float slopeA = (b.y - before.y) / Math.max(1, b.x - before.x);
            float slopeB = (after.y - a.y) / Math.max(1, after.x - a.x);
            // Clamping each control point between the segment's end heights stops the curve
            // overshooting above the peak or below the baseline.
            float controlA = Math.max(minimum, Math.min(maximum, a.y + slopeA * width / 3));
            float controlB = Math.max(minimum, Math.min(maximum, b.y - slopeB * width / 3));
            out.cubicTo(a.x + width / 3, controlA, b.x - width / 3, controlB, b.x, b.y);
        }
    }
    private void drawSegment(Canvas canvas, List<PointF> points, float bottom, float top, float density) {
        smooth(path, points);
        if (points.size() > 1) {
            // The fill copies the curve and closes it down to the bottom edge, so the area under
            // the line is shaded.
            fillPath.set(path); fillPath.lineTo(points.get(points.size() - 1).x, bottom);
            fillPath.lineTo(points.get(0).x, bottom); fillPath.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(new LinearGradient(0, top, 0, bottom,
                    0x48000000 | (color & 0xffffff), (color & 0xffffff) | 0x4000000,
                    Shader.TileMode.CLAMP));
            canvas.drawPath(fillPath, paint);
        }
        paint.setShader(null); paint.setColor(color); paint.setAlpha(255);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2.7f * density);
        paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
        canvas.drawPath(path, paint);
        // A single point gives a path with only a moveTo, which strokes as nothing, so a dot is
        // drawn instead.
        if (points.size() == 1) {
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(points.get(0).x, points.get(0).y, 2.7f * density, paint);
        }
    }
    @Override public boolean onTouchEvent(MotionEvent event) {
        // Only the release picks a sample, and only when there is one; returning true for every
        // event keeps the gesture stream, including the release, coming to this view.
        if (event.getAction() == MotionEvent.ACTION_UP && values.length > 0) {
            float density = getResources().getDisplayMetrics().density, left = 12 * density,
                    ratio = (event.getX() - left) / Math.max(1, getWidth() - 24 * density);
            selectedIndex = Math.max(0, Math.min(values.length - 1, Math.round(ratio * (values.length - 1))));
            selected.accept(detail(selectedIndex)); performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        // Reports the selected sample's start time, so a click with no prior selection sends
        // nothing.
        if (timeSelected != null && selectedIndex >= 0) timeSelected.accept(start + selectedIndex * step);
        return true;
    }
}
