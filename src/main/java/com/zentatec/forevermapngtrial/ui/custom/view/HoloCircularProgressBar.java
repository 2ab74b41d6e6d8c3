/*
 * Draws a progress ring inside the largest square that fits the padded content, placed there by
 * the gravity attribute. A full background circle is drawn first, then the progress arc clockwise
 * from the top, then an optional radial marker tick. Progress is read from the attributes and
 * changed through setProgress, which redraws the view.
 */
package com.zentatec.forevermapngtrial.ui.custom.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.zentatec.forevermapngtrial.R;

/**
 * A circular progress ring: the progress (0 to 1) is drawn clockwise from the top over a
 * background ring, with an optional marker line. Reads the attributes of
 * R.styleable.HoloCircularProgressBar; its default style is the theme's circularProgressBarStyle.
 */
public class HoloCircularProgressBar extends View {

    private float progress;

    private float markerProgress;

    private float strokeWidth;

    private int gravity;

    private Paint progressPaint;

    private Paint backgroundPaint;

    private Paint markerPaint;

    public HoloCircularProgressBar(Context context) {
        this(context, null);
    }

    public HoloCircularProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.circularProgressBarStyle);
    }

    public HoloCircularProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HoloCircularProgressBar, defStyle, 0);
        gravity = a.getInt(R.styleable.HoloCircularProgressBar_gravity, Gravity.CENTER);
        // When the attribute is missing, the stroke width defaults to 10 dp.
        strokeWidth = a.getDimension(R.styleable.HoloCircularProgressBar_stroke_width,
                10 * context.getResources().getDisplayMetrics().density);
        progress = a.getFloat(R.styleable.HoloCircularProgressBar_progress, 0);
        markerProgress = a.getFloat(R.styleable.HoloCircularProgressBar_marker_progress, 0);
        int progressColor = a.getColor(R.styleable.HoloCircularProgressBar_progress_color, Color.rgb(51, 181, 229));
        int backgroundColor = a.getColor(R.styleable.HoloCircularProgressBar_progress_background_color, Color.LTGRAY);
        a.recycle();

        // The paints are built after strokeWidth is read, because newStrokePaint copies its
        // current value.
        progressPaint = newStrokePaint(progressColor);
        backgroundPaint = newStrokePaint(backgroundColor);
        markerPaint = newStrokePaint(progressColor);
    }

    private Paint newStrokePaint(int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(color);
        return paint;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        int diameter = Math.min(contentWidth, contentHeight);
        Rect content = new Rect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom());
        Rect circleBounds = new Rect();
        // Gravity.apply places the square of side diameter inside the content rectangle.
        Gravity.apply(gravity, diameter, diameter, content, circleBounds);
        RectF ring = new RectF(circleBounds);
        // The rectangle is inset by half the stroke so the stroke, centred on the path, stays
        // within the square.
        ring.inset(strokeWidth / 2, strokeWidth / 2);

        canvas.drawArc(ring, 0, 360, false, backgroundPaint);
        // Angle 0 is at three o'clock, so -90 starts at the top. Progress is clamped to 0..1; for
        // example, 0.25 sweeps 90 degrees, and a negative value draws no arc.
        canvas.drawArc(ring, -90, 360 * Math.min(Math.max(progress, 0), 1), false, progressPaint);
        // A marker of zero or less is not drawn.
        if (markerProgress > 0) {
            // A marker of 0.5 gives 90 degrees, which is straight down, since screen y grows
            // downward.
            float angle = (float) Math.toRadians(360 * markerProgress - 90);
            float radius = ring.width() / 2;
            // The tick runs one stroke width inside and outside the centre line, so it sticks out
            // half a stroke past both edges of the ring.
            float innerRadius = radius - strokeWidth;
            float outerRadius = radius + strokeWidth;
            canvas.drawLine(ring.centerX() + innerRadius * (float) Math.cos(angle),
                    ring.centerY() + innerRadius * (float) Math.sin(angle),
                    ring.centerX() + outerRadius * (float) Math.cos(angle),
                    ring.centerY() + outerRadius * (float) Math.sin(angle), markerPaint);
        }
    }

    public float getProgress() {
        return progress;
    }

    /**
     * Sets the progress, 0 to 1; values above 1 show a full ring.
     */
    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }
}
