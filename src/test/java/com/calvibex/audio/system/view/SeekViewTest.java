/*
 * Robolectric tests of SeekView, a 15-step bar that is dragged by its mark. setUp lays the view
 * out at 300 by 60, draws it once and records the spacing of its marks in m_space. The listener
 * writes each callback into m_got. The tests therefore check both the final progress and the order
 * of the start, lock, value and lock calls. A drag is taken only when its down lands on the
 * current mark.
 */
package com.calvibex.audio.system.view;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import com.calvibex.audio.system.R;
import com.calvibex.audio.system.Statics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SeekViewTest {

    /**
     * Callbacks in the order they arrive, each written as a short string such as "value 10".
     */
    private final List<String> m_got = new ArrayList<>();
    private SeekView m_view;
    private float m_space;

    @Before
    public void setUp() throws Exception {
        Statics.reset();
        m_view = new SeekView(RuntimeEnvironment.getApplication());
        m_view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        m_view.layout(0, 0, 300, 60);
        m_view.draw(new Canvas(Bitmap.createBitmap(300, 60, Bitmap.Config.ARGB_8888)));
        // onDraw spaces the 15 marks so the last one ends at the right edge.
        m_space = (300 - BitmapFactory.decodeResource(m_view.getResources(), R.drawable.seekbar_rect).getWidth()) / 14f;
        m_view.setSeekbarListener(new SeekView.SeekbarListener() {
            public void valueChange(int value) { m_got.add("value " + value); }
            public void lockScrool(boolean lock) { m_got.add("lock " + lock); }
            public void startTouch() { m_got.add("start"); }
        });
    }

    private void touch(int action, float x) {
        m_view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 30, 0));
    }

    @Test
    public void dragFromTheMarkSetsTheProgressOfTheReleasePoint() {
        m_view.setProgress(6);
        // The down lands on the mark for progress 6, at 6 * m_space, so the drag is taken.
        touch(MotionEvent.ACTION_DOWN, 6 * m_space);
        // Only a move reports lock true, and the 190 it reaches does not set any progress yet.
        touch(MotionEvent.ACTION_MOVE, 190);
        // The release point alone decides the value: 205 / 20 = 10.25 gives 10. This is reported
        // as value 10, followed by lock false.
        touch(MotionEvent.ACTION_UP, 205);
        // Touches map to 300 / 15 = 20 px per step.
        assertEquals(10, m_view.getProgress());
        assertEquals(Arrays.asList("start", "lock true", "value 10", "lock false"), m_got);
    }

    @Test
    public void dragAwayFromTheMarkIsIgnoredAndProgressIsClamped() {
        // With progress 0 the mark is at the left edge, so a down at 250 reports only start, and
        // the move and release change nothing.
        touch(MotionEvent.ACTION_DOWN, 250);
        touch(MotionEvent.ACTION_MOVE, 260);
        touch(MotionEvent.ACTION_UP, 260);
        assertEquals(0, m_view.getProgress());
        assertEquals(Arrays.asList("start"), m_got);
        // setProgress clamps to the range 0 to 15: 20 gives 15 and -3 gives 0.
        m_view.setProgress(20);
        assertEquals(15, m_view.getProgress());
        m_view.setProgress(-3);
        assertEquals(0, m_view.getProgress());
    }

    @Test
    public void dragPastEitherEndStopsAtTheEnd() {
        m_view.setProgress(6);
        touch(MotionEvent.ACTION_DOWN, 6 * m_space);
        // A release with no move in between reports no lock true, and 400 / 20 = 20 is clamped to
        // 15.
        touch(MotionEvent.ACTION_UP, 400);
        assertEquals(15, m_view.getProgress());
        // The mark now sits at 15 * m_space, the right end; a release at -50 maps below 0 and is
        // clamped to 0.
        touch(MotionEvent.ACTION_DOWN, 15 * m_space);
        touch(MotionEvent.ACTION_UP, -50);
        assertEquals(0, m_view.getProgress());
        assertEquals(Arrays.asList("start", "value 15", "lock false", "start", "value 0", "lock false"), m_got);
    }
}
