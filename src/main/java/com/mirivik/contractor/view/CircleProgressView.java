/*
 * Draws a circular progress ring: setProgress clamps the value and invalidates, and onDraw paints
 * a full track in one colour and then the progress arc over it in another. The ring is the largest
 * square that fits inside the padding, centred in the view.
 */
package com.mirivik.contractor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring that fills clockwise from the top in proportion to the progress (0-100).
 */
public class CircleProgressView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final float strokeWidth;
    private int progress;

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Three dp in pixels, e.g. 6 px at density 2.
        strokeWidth = 3 * getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
    }

    public void setProgress(int progress) {
        // Clamps, so -5 draws no arc and 150 draws a full ring.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        float half = strokeWidth / 2;
        // Insets by half the stroke because a stroke is centred on its path; a 100x60 view with no
        // padding and a 6 px stroke gives size 60, left 20 and the oval (23, 3, 77, 57).
        oval.set(left + half, top + half, left + size - half, top + size - half);

        paint.setColor(Color.parseColor("#E7E9F5"));
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(Color.parseColor("#FF6D38"));
        // The float divisor keeps the fraction: 25 gives a 90 degree sweep starting at -90, which
        // is twelve o'clock.
        canvas.drawArc(oval, -90, 360 * progress / 100f, false, paint);
    }
}
