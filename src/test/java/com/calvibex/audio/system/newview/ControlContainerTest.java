/*
 * Robolectric tests of ControlContainer's vertical layout and of its scrolling on drag and
 * release. setUp resets Statics and builds three children of fixed sizes, with top margins of 0,
 * 10 and 20. It measures the container with unspecified specs and lays it out at its measured
 * size, so every test starts from the same 300 by 1430 content. The drag tests feed raw
 * MotionEvents through dispatchTouchEvent, and glide lets the scroll that follows a release
 * finish.
 */
package com.calvibex.audio.system.newview;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import com.calvibex.audio.system.Statics;
import com.calvibex.audio.system.utils.HelpUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class ControlContainerTest {

    private Activity m_activity;
    private ControlContainer m_container;
    private View m_first;
    private View m_second;
    private View m_third;
    /**
     * The tests take this as the visible height, so the furthest scroll they expect is 1430 -
     * m_window. It depends on the emulated display, so it is computed rather than written as a
     * number.
     */
    private int m_window;

    @Before
    public void setUp() throws Exception {
        Statics.reset();
        m_activity = Robolectric.setupActivity(Activity.class);
        m_container = new ControlContainer(m_activity);
        m_first = new View(m_activity);
        m_container.addView(m_first, new ControlContainer.CustomLayoutParams(300, 600));
        m_second = new View(m_activity);
        ControlContainer.CustomLayoutParams params = new ControlContainer.CustomLayoutParams(250, 500);
        params.topMargin = 10;
        m_container.addView(m_second, params);
        m_third = new View(m_activity);
        params = new ControlContainer.CustomLayoutParams(200, 300);
        params.topMargin = 20;
        m_container.addView(m_third, params);
        // Unspecified specs let the container size itself to its children: width 300 from the
        // widest child, and height 600 + (10 + 500) + (20 + 300) = 1430.
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        m_container.measure(unspecified, unspecified);
        m_container.layout(0, 0, m_container.getMeasuredWidth(), m_container.getMeasuredHeight());
        m_window = m_activity.getResources().getDisplayMetrics().heightPixels - HelpUtils.dip2px(m_activity, 70);
    }

    @Test
    public void stacksItsChildren() {
        assertEquals(300, m_container.getWidth());
        assertEquals(1430, m_container.getHeight());
        assertEquals("0 0 300 600", m_first.getLeft() + " " + m_first.getTop() + " " + m_first.getRight() + " " + m_first.getBottom());
        // Each child starts at the previous child's bottom plus its own top margin: 600 + 10 =
        // 610, and 1110 + 20 = 1130.
        assertEquals("0 610 250 1110", m_second.getLeft() + " " + m_second.getTop() + " " + m_second.getRight() + " " + m_second.getBottom());
        assertEquals("0 1130 200 1430", m_third.getLeft() + " " + m_third.getTop() + " " + m_third.getRight() + " " + m_third.getBottom());
    }

    private void drag(int action, int y) {
        // Only the action and y vary; x stays at 50, inside every child, and both times are 0.
        m_container.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 50, y, 0));
    }

    @Test
    public void dragScrollsWithinTheContentBelowTheWindow() {
        drag(MotionEvent.ACTION_DOWN, 900);
        drag(MotionEvent.ACTION_MOVE, 800);
        // Moving the finger up by 100 px (900 to 800) scrolls the content by the same 100.
        assertEquals(100, m_container.getScrollY());
        // Moves far past either end check the clamp: the scroll cannot pass 1430 - m_window and
        // cannot go below 0.
        drag(MotionEvent.ACTION_MOVE, -2000);
        assertEquals(1430 - m_window, m_container.getScrollY());
        drag(MotionEvent.ACTION_MOVE, 3000);
        assertEquals(0, m_container.getScrollY());
    }

    /** Lets the follow-up scroll run to its end, as frames drawn after the release would. */
    private int glide() {
        Host.advance(1000);
        m_container.computeScroll();
        m_container.computeScroll();
        return m_container.getScrollY();
    }

    @Test
    public void releaseGlidesOnByTheDragButStaysWithinTheContent() {
        // Moving the finger from 1000 up to 1100 - end drags by end - 100, so the glide that
        // follows would pass end and has to stop there.
        int end = 1430 - m_window;
        drag(MotionEvent.ACTION_DOWN, 1000);
        drag(MotionEvent.ACTION_MOVE, 1100 - end);
        drag(MotionEvent.ACTION_UP, 1100 - end);
        assertEquals(end, glide());
        // The second drag goes the other way: 300 px down leaves the scroll at end - 300, and the
        // glide carries it another 300 to end - 600.
        drag(MotionEvent.ACTION_DOWN, 0);
        drag(MotionEvent.ACTION_MOVE, 300);
        drag(MotionEvent.ACTION_UP, 300);
        assertEquals(end - 600, glide());
    }
}
