/*
 * Robolectric test of DragFloatActionButton's touch handling. A press followed by a release, sent
 * through dispatchTouchEvent, must report exactly one click, and only on the release. The text
 * colour must be white while the button is pressed and color_bkg_new after it is released.
 */
package com.calvibex.audio.system.newview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;

import com.calvibex.audio.system.R;
import com.calvibex.audio.system.Statics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DragFloatActionButtonTest {

    @Before
    public void setUp() throws Exception {
        Statics.reset();
    }

    @Test
    public void reportsTheReleaseAndTintsWhilePressed() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        DragFloatActionButton button = new DragFloatActionButton(activity);
        // Bounds of 100 by 50 place the touches at (10, 10) and (20, 10) inside the button.
        button.layout(0, 0, 100, 50);
        final List<View> clicks = new ArrayList<>();
        button.setCliclListener(new DragFloatActionButton.CliclListener() {
            public void onClick(View view) { clicks.add(view); }
        });
        // A down alone must not click; it only sets the pressed state and the white text.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(clicks.isEmpty());
        assertTrue(button.isPressed());
        assertEquals(ContextCompat.getColor(activity, R.color.white), button.getCurrentTextColor());
        // The release comes 10 px to the right and 10 ms later and still counts as a click, with
        // the button itself passed to onClick.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 20, 10, 0));
        assertEquals(1, clicks.size());
        assertSame(button, clicks.get(0));
        assertFalse(button.isPressed());
        assertEquals(ContextCompat.getColor(activity, R.color.color_bkg_new), button.getCurrentTextColor());
    }
}
