/*
 * After the normal ImageView drawing, paints a filled circle when m_needUpdate is true.
 * setNeedUpdate invalidates, so the mark appears or clears on the next frame without the caller
 * redrawing.
 */
package com.calvibex.audio.system.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that draws a red mark in its top right corner while an update is waiting.
 */
public class CustomImageView extends ImageView {

    private boolean m_needUpdate = false;
    private Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CustomImageView(Context context) {
        super(context);
    }

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean isNeedUpdate() {
        return m_needUpdate;
    }

    public void setNeedUpdate(boolean needUpdate) {
        m_needUpdate = needUpdate;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super draws the image first, so the mark lies on top of it.
        super.onDraw(canvas);
        if (m_needUpdate) {
            // The radius is an eighth of the shorter side, and the centre sits one radius in from
            // the right and top edges, so the circle touches both. For example, a 64 px square
            // gets radius 8 centred at (56, 8).
            float radius = Math.min(getWidth(), getHeight()) / 8f;
            m_paint.setColor(Color.RED);
            canvas.drawCircle(getWidth() - radius, radius, radius, m_paint);
        }
    }
}
