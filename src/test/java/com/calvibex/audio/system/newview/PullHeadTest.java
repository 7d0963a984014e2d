/*
 * Robolectric tests of PullHead's dots as progress changes. setUp attaches a PullHead to an
 * activity at 400 by 100 and lays it out, so the centre is at x = 200. dots() calls onDraw with a
 * Canvas that records each circle instead of drawing it. The tests check that a single dot is
 * drawn at 0.5, that five spread dots appear at 0.95, and that the enlarged dot moves between them
 * over time. They also check that this pulse pauses while the view is detached.
 */
package com.calvibex.audio.system.newview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;

import com.calvibex.audio.system.Statics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class PullHeadTest {

    private PullHead m_head;

    @Before
    public void setUp() throws Exception {
        Statics.reset();
        m_head = new PullHead(RuntimeEnvironment.getApplication());
        // Putting the view in an activity's window gives the second test a parent to remove it
        // from and to add it back to.
        Robolectric.setupActivity(Activity.class).setContentView(m_head, new ViewGroup.LayoutParams(400, 100));
        m_head.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        m_head.layout(0, 0, 400, 100);
    }

    /** Each drawn dot as "x" or, for the enlarged one, "x*". */
    private List<String> dots() {
        // Each entry keeps the centre x and the radius; the tests never need y.
        final List<float[]> circles = new ArrayList<>();
        m_head.onDraw(new Canvas() {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                circles.add(new float[]{cx, radius});
            }
        });
        // A dot counts as enlarged when its radius is above the smallest one, so when every dot
        // has the same size, as with a single dot, none is starred.
        float smallest = Float.MAX_VALUE;
        for (float[] c : circles) {
            smallest = Math.min(smallest, c[1]);
        }
        List<String> dots = new ArrayList<>();
        for (float[] c : circles) {
            dots.add((int) c[0] + (c[1] > smallest ? "*" : ""));
        }
        return dots;
    }

    @Test
    public void growsOneDotThenSpreadsFiveThatPulseInTurn() {
        // At progress 0.5 one dot is drawn at the centre and no animation has started.
        m_head.setProgress(0.5f);
        assertEquals("[200]", dots().toString());
        assertFalse(m_head.isAnimation());
        // At 0.95 five dots are drawn, still stacked at x = 200, with the fourth one drawn
        // enlarged, and the animation begins.
        m_head.setProgress(0.95f);
        assertEquals("[200, 200, 200, 200*, 200]", dots().toString());
        assertTrue(m_head.isAnimation());
        m_head.setProgress(0.2f);
        Transformation t = new Transformation();
        // Reading the transformation at time 1000 and again at 1000 plus getDuration runs the
        // spread animation to its end. Lowering the progress to 0.2 just before still leaves five
        // dots.
        m_head.getAnimation().getTransformation(1000, t);
        m_head.getAnimation().getTransformation(1000 + m_head.getDuration(), t);
        // At the end the dots sit 80 px apart around the centre, drawn in the order 200, 200 - 80,
        // 200 + 80, 200 - 160, 200 + 160.
        assertEquals("[200, 120, 280, 40*, 360]", dots().toString());
        // After 1100 + 300 ms the enlargement has moved to the second dot drawn, and 300 ms later
        // it moves to the first.
        Host.advance(1100 + 300);
        assertEquals("[200, 120*, 280, 40, 360]", dots().toString());
        Host.advance(300);
        assertEquals("[200*, 120, 280, 40, 360]", dots().toString());

        // Turning the animation off brings back the single dot.
        m_head.setAnimation(false);
        m_head.setProgress(0.5f);
        assertEquals("[200]", dots().toString());
    }

    @Test
    public void pulseWaitsWhileDetachedAndGoesOnWhenAttachedAgain() {
        m_head.setProgress(0.95f);
        // The dots are drawn once before time moves on.
        dots();
        Host.advance(1100 + 300);
        ViewGroup parent = (ViewGroup) m_head.getParent();
        // Removing the view from its parent detaches it; from here the drawn dots must stay as
        // they are, even after another 900 ms.
        parent.removeView(m_head);
        Host.advance(300);
        String stopped = dots().toString();
        Host.advance(900);
        assertEquals(stopped, dots().toString());
        // Adding the view back lets the pulse go on, so 300 ms later the enlarged dot has moved.
        parent.addView(m_head);
        Host.advance(300);
        assertNotEquals(stopped, dots().toString());
    }
}
