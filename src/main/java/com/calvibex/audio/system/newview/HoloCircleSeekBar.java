/*
 * Draws a full grey ring and, over it, a cyan arc clockwise from the top whose sweep is m_value
 * out of m_max. Each setter stores its value and invalidates, so onDraw repaints with it.
 */
package com.calvibex.audio.system.newview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Circular progress: a grey ring with the done part drawn over it.
 */
public class HoloCircleSeekBar extends View {

    private int m_max = 100;
    private float m_value = 0;
    private Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF m_rect = new RectF();

    public HoloCircleSeekBar(Context context) {
        super(context);
    }

    public HoloCircleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMax(int max) {
        m_max = max;
        invalidate();
    }

    public void setValue(float value) {
        m_value = value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is a twelfth of the shorter side, and the oval is inset by one whole stroke
        // so the ring stays inside the bounds. For example, a 120 px square gives stroke 10 and an
        // oval from 10 to 110.
        float stroke = Math.min(getWidth(), getHeight()) / 12f;
        m_rect.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        m_paint.setStyle(Paint.Style.STROKE);
        m_paint.setStrokeWidth(stroke);
        m_paint.setColor(Color.GRAY);
        canvas.drawArc(m_rect, 0, 360, false, m_paint);
        m_paint.setColor(Color.CYAN);
        // Start angle -90 is twelve o'clock, and the sweep is 360 * value / max. For example,
        // value 25 of max 100 sweeps 90 degrees.
        canvas.drawArc(m_rect, -90, 360 * m_value / m_max, false, m_paint);
    }
}
