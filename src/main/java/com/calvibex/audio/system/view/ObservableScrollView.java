/*
 * Every scroll change reaches the listener through onScroll, with a flag for having reached the
 * bottom. The first change after rest also reports state 1 and posts m_stopCheck, which polls the
 * vertical position every STOP_DELAY and reports state 0 once a poll finds the same Y as the poll
 * before. m_moving and m_lastScrollY are shared between onScrollChanged and that check, which both
 * run on the UI thread.
 */
package com.calvibex.audio.system.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * ScrollView that reports its scrolling: state 1 while it moves, 0 once it has stopped.
 */
public class ObservableScrollView extends ScrollView {

    private static final long STOP_DELAY = 100;

    public interface OnScrollListener {
        void onScrollStateChanged(ObservableScrollView view, int scrollState);

        void onScroll(ObservableScrollView view, boolean reachBottom, int x, int y, int oldx, int oldy);
    }

    private OnScrollListener m_onScrollListener = null;
    private boolean m_moving = false;
    private int m_lastScrollY = 0;

    /**
     * While Y keeps changing, the check records the new Y and reposts itself. State 0 therefore
     * comes between one and two STOP_DELAY periods after the last movement.
     */
    private final Runnable m_stopCheck = new Runnable() {
        @Override
        public void run() {
            if (m_lastScrollY == getScrollY()) {
                m_moving = false;
                if (m_onScrollListener != null) {
                    m_onScrollListener.onScrollStateChanged(ObservableScrollView.this, 0);
                }
            } else {
                m_lastScrollY = getScrollY();
                postDelayed(this, STOP_DELAY);
            }
        }
    };

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnScrollListener(OnScrollListener onScrollListener) {
        m_onScrollListener = onScrollListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        // Without a listener nothing is tracked, so m_moving stays false and no check is posted.
        if (m_onScrollListener == null) {
            return;
        }
        if (!m_moving) {
            m_moving = true;
            m_lastScrollY = y;
            m_onScrollListener.onScrollStateChanged(this, 1);
            postDelayed(m_stopCheck, STOP_DELAY);
        }
        View child = getChildAt(0);
        // The view is at the bottom once Y plus the view height reaches the first child's measured
        // height. For example, a 500 px view over a 1200 px child is at the bottom from Y 700.
        // With no child it is never at the bottom.
        boolean reachBottom = child != null && y + getHeight() >= child.getMeasuredHeight();
        m_onScrollListener.onScroll(this, reachBottom, x, y, oldx, oldy);
    }
}
