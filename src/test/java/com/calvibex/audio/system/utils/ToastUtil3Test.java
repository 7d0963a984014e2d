/*
 * Robolectric test of ToastUtil3.showToast, called first with a string and then with a string
 * resource. Both calls must show the same Toast object, and the second call counts as a second
 * showing. Afterwards the custom view's toast_tv must hold the latest text.
 */
package com.calvibex.audio.system.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import com.calvibex.audio.system.R;
import com.calvibex.audio.system.Statics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToastUtil3Test {

    @Before
    public void setUp() throws Exception {
        Statics.reset();
    }

    @Test
    public void reusesOneToastForEveryMessage() {
        Context context = RuntimeEnvironment.getApplication();
        ToastUtil3.showToast(context, "first");
        // The first toast is kept so the second call can be checked to reuse it.
        Toast toast = ShadowToast.getLatestToast();
        ToastUtil3.showToast(context, R.string.connect_error);
        assertSame(toast, ShadowToast.getLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
        // The text in the reused toast's view is replaced, so after both calls it holds the
        // resource string rather than "first".
        assertEquals(context.getString(R.string.connect_error),
                ((TextView) toast.getView().findViewById(R.id.toast_tv)).getText().toString());
        assertTrue(ShadowToast.showedCustomToast(context.getString(R.string.connect_error), R.id.toast_tv));
    }
}
