/* Stand-in for the com.jzxiang.pickerview wheel library: only the members this app calls. */
package com.jzxiang.pickerview.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.jzxiang.pickerview.adapters.AbstractWheelTextAdapter;

/**
 * Shows the current item between its neighbours, 40dp apart. Each 40dp dragged up moves to the
 * next item, each 40dp dragged down to the previous one; the index wraps when cyclic, else clamps.
 */
public class WheelView extends View {
    private AbstractWheelTextAdapter m_adapter;
    private int m_currentItem = 0;
    private boolean m_cyclic = false;
    private final int m_itemHeight;
    private final float m_textSize;
    private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float m_downY;
    private int m_downItem;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_itemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
                getResources().getDisplayMetrics());
        m_textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                getResources().getDisplayMetrics());
        m_paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setViewAdapter(AbstractWheelTextAdapter adapter) {
        m_adapter = adapter;
        setCurrentItem(m_currentItem);
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        m_cyclic = cyclic;
        invalidate();
    }

    public int getCurrentItem() {
        return m_currentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /**
     * The animated flag is ignored here and the index changes at once, unlike the library's wheel,
     * which scrolls to the new item when animated is true.
     */
    public void setCurrentItem(int index, boolean animated) {
        int count = getCount();
        if (count > 0) {
            index = m_cyclic ? ((index % count) + count) % count : Math.max(0, Math.min(index, count - 1));
        }
        if (index != m_currentItem) {
            m_currentItem = index;
            invalidate();
        }
    }

    private int getCount() {
        return m_adapter == null ? 0 : m_adapter.getItemsCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(m_itemHeight * 2, widthMeasureSpec),
                resolveSize(m_itemHeight * 3, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getCount();
        if (count == 0) {
            return;
        }
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        for (int offset = -1; offset <= 1; offset++) {
            int index = m_currentItem + offset;
            if (m_cyclic) {
                index = ((index % count) + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            CharSequence text = m_adapter.getItemText(index);
            if (text == null) {
                continue;
            }
            boolean current = offset == 0;
            m_paint.setTextSize(current ? m_textSize : m_textSize * 0.8f);
            m_paint.setColor(current ? Color.rgb(0x33, 0x33, 0x33) : Color.rgb(0xAA, 0xAA, 0xAA));
            float baseline = centerY + offset * m_itemHeight - (m_paint.ascent() + m_paint.descent()) / 2;
            canvas.drawText(text.toString(), centerX, baseline, m_paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                m_downY = ev.getY();
                m_downItem = m_currentItem;
                // Keeps the enclosing list from taking the vertical drag.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                setCurrentItem(m_downItem + (int) ((m_downY - ev.getY()) / m_itemHeight));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                break;
        }
        return true;
    }
}
