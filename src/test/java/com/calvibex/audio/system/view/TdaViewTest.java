/*
 * Robolectric test of TdaView, laid out and drawn at 800 by 400, with the tda_bkg_0 art taken as
 * centred horizontally. A down at the middle of each quarter of the art's width must report that
 * quarter's index to the listener, once per change of choice. A down to the left of the art must
 * not be handled.
 */
package com.calvibex.audio.system.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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
public class TdaViewTest {

    @Before
    public void setUp() throws Exception {
        Statics.reset();
    }

    @Test
    public void tapOnAQuarterOfTheArtPicksThatLevelOnce() {
        TdaView view = new TdaView(RuntimeEnvironment.getApplication());
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 800, 400);
        view.draw(new Canvas(Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888)));
        final List<Integer> got = new ArrayList<>();
        view.setTdaListener(new TdaView.TdaListener() {
            public void onClick(int id) { got.add(id); }
        });
        Bitmap art = BitmapFactory.decodeResource(view.getResources(), R.drawable.tda_bkg_0);
        // Left edge of the art when it is centred in the 800 px view.
        int left = 400 - art.getWidth() / 2;
        for (int quarter : new int[]{2, 2, 3, 1, 0}) {
            // Centre of the given quarter; for example, quarter 2 is at left plus 2.5 / 4 of the
            // art's width.
            float x = left + art.getWidth() * (quarter + 0.5f) / 4;
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 200, 0));
        }
        // The second tap on quarter 2 repeats the current choice and is not reported again.
        assertEquals(Arrays.asList(2, 3, 1, 0), got);
        // getBitmapId follows the last choice, quarter 0.
        assertEquals(0, view.getBitmapId());
        // A down 5 px left of the art returns false from dispatchTouchEvent.
        assertFalse(view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, left - 5, 200, 0)));
    }
}
