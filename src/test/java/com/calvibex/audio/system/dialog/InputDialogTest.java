/*
 * Shows an InputDialog on a plain Activity with a listener that logs each callback into m_got as a
 * string. Confirming with both times set passes them as one start-end entry and closes the dialog.
 * Confirming with the end time empty toasts error_time and keeps the dialog open, while start, end
 * and cancel each reach the listener and cancel closes it.
 */
package com.calvibex.audio.system.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.calvibex.audio.system.R;
import com.calvibex.audio.system.Statics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InputDialogTest {

    private final List<String> m_got = new ArrayList<>();
    private InputDialog m_dialog;

    @Before
    public void setUp() throws Exception {
        Statics.reset();
        Activity activity = Robolectric.setupActivity(Activity.class);
        m_dialog = new InputDialog(activity);
        // Each callback leaves a distinct string, so the asserted lists show which overload ran
        // and in what order.
        m_dialog.setButtonClickListener(new InputDialog.ButtonClickListener() {
            public void sure(String time) { m_got.add("sure " + time); }
            public void sure(String startTime, String endTime) { m_got.add(startTime + "-" + endTime); }
            public void cancel() { m_got.add("cancel"); }
            public void startClick() { m_got.add("start"); }
            public void endClick() { m_got.add("end"); }
        });
        m_dialog.setTitle("Class 1");
        m_dialog.show();
    }

    private void click(int id) {
        m_dialog.findViewById(id).performClick();
    }

    @Test
    public void confirmHandsBothTimesOver() {
        m_dialog.setStartTime("08:00");
        m_dialog.setEndTime("08:45");
        click(R.id.sure);
        assertEquals(Arrays.asList("08:00-08:45"), m_got);
        assertFalse(m_dialog.isShowing());
    }

    @Test
    public void emptyTimeKeepsTheDialogAndTheOtherButtonsReachTheListener() {
        m_dialog.setStartTime("08:00");
        click(R.id.sure);
        // Only the start time was set, so the end time is empty and confirming is refused.
        assertEquals(m_dialog.getContext().getString(R.string.error_time), ShadowToast.getTextOfLatestToast());
        assertTrue(m_dialog.isShowing());
        click(R.id.start_time);
        click(R.id.end_time);
        click(R.id.cancel);
        // The refused confirm added nothing, so the list holds just the three button calls.
        assertEquals(Arrays.asList("start", "end", "cancel"), m_got);
        assertFalse(m_dialog.isShowing());
    }
}
