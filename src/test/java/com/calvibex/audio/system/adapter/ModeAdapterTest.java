/*
 * Checks that ModeAdapter has one row per entry of the model_list string array and that getView
 * fills mode_name with the entry for the given position. Statics.reset runs before each test.
 */
package com.calvibex.audio.system.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.calvibex.audio.system.R;
import com.calvibex.audio.system.Statics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModeAdapterTest {

    @Before
    public void setUp() throws Exception {
        Statics.reset();
    }

    @Test
    public void listsEveryModeOfModelList() {
        Context context = RuntimeEnvironment.getApplication();
        String[] modes = context.getResources().getStringArray(R.array.model_list);
        ModeAdapter adapter = new ModeAdapter(context);
        assertEquals(modes.length, adapter.getCount());
        View row = adapter.getView(0, null, null);
        assertEquals(modes[0], ((TextView) row.findViewById(R.id.mode_name)).getText().toString());
        // Passing the row back as convertView must return the same view rebound to position 2, so
        // the adapter reuses rows rather than inflating new ones; model_list needs at least three
        // entries here.
        assertSame(row, adapter.getView(2, row, null));
        assertEquals(modes[2], ((TextView) row.findViewById(R.id.mode_name)).getText().toString());
    }
}
