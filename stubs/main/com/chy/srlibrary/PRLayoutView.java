/* Stand-in for the com.chy.srlibrary pull-to-refresh library: only the members this app calls. */
package com.chy.srlibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.FrameLayout;

/**
 * Wraps one list. Pulling it down by more than 60dp while it shows its first row, then lifting,
 * calls onRefresh once; the list stays shifted down until refreshFinish.
 */
public class PRLayoutView extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh(PRLayoutView v);

        void onLoadMore(PRLayoutView v);
    }

    private OnRefreshListener m_listener;
    private final int m_touchSlop;
    private final int m_refreshDistance;
    private float m_downX;
    private float m_downY;
    private boolean m_pulling = false;
    private boolean m_refreshing = false;

    public PRLayoutView(Context context) {
        this(context, null);
    }

    public PRLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        m_refreshDistance = (int) (60 * getResources().getDisplayMetrics().density);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        m_listener = listener;
    }

    public void refreshFinish(int result) {
        m_refreshing = false;
        m_pulling = false;
        setPull(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            m_downX = ev.getX();
            m_downY = ev.getY();
            m_pulling = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            startPullIfNeeded(ev);
        }
        return m_pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float dy = ev.getY() - m_downY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                m_downX = ev.getX();
                m_downY = ev.getY();
                m_pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                startPullIfNeeded(ev);
                if (m_pulling) {
                    setPull(Math.max(0, dy));
                }
                break;
            case MotionEvent.ACTION_UP:
                if (m_pulling && dy > m_refreshDistance) {
                    m_pulling = false;
                    m_refreshing = true;
                    setPull(m_refreshDistance);
                    if (m_listener != null) {
                        m_listener.onRefresh(this);
                    }
                    break;
                }
                // falls through: a short pull springs back
            case MotionEvent.ACTION_CANCEL:
                m_pulling = false;
                if (!m_refreshing) {
                    setPull(0);
                }
                break;
        }
        return true;
    }

    private void startPullIfNeeded(MotionEvent ev) {
        float dy = ev.getY() - m_downY;
        if (!m_pulling && !m_refreshing && dy > m_touchSlop
                && dy > Math.abs(ev.getX() - m_downX) && contentAtTop()) {
            m_pulling = true;
            setPull(dy);
        }
    }

    private View getContent() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof AbsListView) {
                return getChildAt(i);
            }
        }
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    private boolean contentAtTop() {
        View content = getContent();
        if (content instanceof AbsListView) {
            AbsListView list = (AbsListView) content;
            return list.getChildCount() == 0 || (list.getFirstVisiblePosition() == 0
                    && list.getChildAt(0).getTop() >= list.getPaddingTop());
        }
        return content == null || !content.canScrollVertically(-1);
    }

    private void setPull(float distance) {
        View content = getContent();
        if (content != null) {
            content.setTranslationY(distance);
        }
    }
}
