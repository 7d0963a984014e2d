/*
 * Builds a StringDataAdapter over two ClassTime entries and records every position its
 * check-button callback reports in m_checked. The first test checks a row's title, split times and
 * normal button art, and that a reused row reports its new position. The second turns on check
 * mode and expects the checked or unchecked art to follow each entry's check flag.
 */
package com.calvibex.audio.system.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.calvibex.audio.system.R;
import com.calvibex.audio.system.Statics;
import com.calvibex.audio.system.utils.ClassTime;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StringDataAdapterTest {

    private final List<Integer> m_checked = new ArrayList<>();
    private List<ClassTime> m_times;
    private StringDataAdapter m_adapter;

    @Before
    public void setUp() throws Exception {
        Statics.reset();
        Context context = RuntimeEnvironment.getApplication();
        // m_times holds the same ClassTime objects handed to the adapter, so setCheck in a test
        // changes an entry the adapter was given.
        m_times = Arrays.asList(new ClassTime("08:00-08:45", 480), new ClassTime("09:05-09:50", 545));
        m_adapter = new StringDataAdapter(context, m_times);
        m_adapter.setCheckButtonClick(new StringDataAdapter.CheckButtonClick() {
            public void check(int position) { m_checked.add(position); }
        });
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int art(View row) {
        // Robolectric's shadow of the background drawable gives the resource id it was created
        // from, so button art is compared by id.
        return shadowOf(row.findViewById(R.id.sure_button).getBackground()).getCreatedFromResId();
    }

    @Test
    public void rowShowsItsClassAndTimesAndReportsItsButton() {
        View row = m_adapter.getView(1, null, null);
        // The title counts from one, so position 1 is expected as Class 2.
        assertEquals("Class 2", text(row, R.id.index_title));
        assertEquals("09 05 09 50", text(row, R.id.start_hour) + " " + text(row, R.id.start_minute) + " "
                + text(row, R.id.end_hour) + " " + text(row, R.id.end_minute));
        assertEquals(R.drawable.class_point_normal, art(row));
        row.findViewById(R.id.sure_button).performClick();
        // Rebinding the same view to position 0 must make its button report 0, so the click
        // follows the row's current position; m_checked ends as 1 then 0.
        View again = m_adapter.getView(0, row, null);
        assertEquals("08", text(again, R.id.start_hour));
        again.findViewById(R.id.sure_button).performClick();
        assertEquals(Arrays.asList(1, 0), m_checked);
    }

    @Test
    public void checkModeShowsCheckedOrUncheckedArt() {
        m_times.get(0).setCheck(true);
        m_adapter.setCheckMode(true);
        assertEquals(R.drawable.class_check, art(m_adapter.getView(0, null, null)));
        assertEquals(R.drawable.class_uncheck, art(m_adapter.getView(1, null, null)));
    }
}
