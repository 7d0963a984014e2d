/*
 * Touches go to the listener only while the button is enabled and a listener is set; otherwise
 * Button's own handling runs. A press calls startTouch and then one onClick at once, after which a
 * Timer repeats onClick after REPEAT_DELAY and then every REPEAT_INTERVAL. Release or cancel stops
 * the timer before calling stopTouch.
 */
package com.calvibex.audio.system.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Button that clicks once when pressed and keeps clicking from a timer while it is held.
 */
public class LongPressButton extends Button {

    /**
     * Milliseconds before the first repeat and between repeats. Holding the button gives one click
     * at press, then repeats at 500, 600, 700 ms and so on until release.
     */
    private static final long REPEAT_DELAY = 500;
    private static final long REPEAT_INTERVAL = 100;

    public interface LongPressListener {
        void onClick();

        void startTouch();

        void stopTouch();
    }

    private LongPressListener m_longPressListener = null;
    private Timer m_timer = null;

    public LongPressButton(Context context) {
        super(context);
    }

    public LongPressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LongPressButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setLongPressListener(LongPressListener longPressListener) {
        m_longPressListener = longPressListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || m_longPressListener == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                m_longPressListener.startTouch();
                m_longPressListener.onClick();
                // Any timer left from an earlier press is cancelled first, and m_timer is assigned
                // only here, so two timers never click together.
                stopTimer();
                m_timer = new Timer();
                // The timer thread calls onClick; the listeners hop to the UI thread themselves.
                m_timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        m_longPressListener.onClick();
                    }
                }, REPEAT_DELAY, REPEAT_INTERVAL);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                stopTimer();
                m_longPressListener.stopTouch();
                break;
        }
        // Returning true claims the whole gesture, so the UP or CANCEL that stops the timer is
        // delivered here; Button's own click handling is bypassed on this path.
        return true;
    }

    private void stopTimer() {
        if (m_timer != null) {
            // Timer.cancel drops pending repeats but does not interrupt an onClick that is already
            // running.
            m_timer.cancel();
            m_timer = null;
        }
    }
}
