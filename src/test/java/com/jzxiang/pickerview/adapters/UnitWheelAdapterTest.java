/*
 * Robolectric tests of UnitWheelAdapter, whose items run from min to max in steps of the space
 * that is set. Each item is written with one decimal and the unit appended, or in the format given
 * to the constructor.
 */
package com.jzxiang.pickerview.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calvibex.audio.system.Statics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnitWheelAdapterTest {

    @Before
    public void setUp() throws Exception {
        Statics.reset();
    }

    @Test
    public void stepsFromMinToMaxWithItsUnit() {
        UnitWheelAdapter adapter = new UnitWheelAdapter(RuntimeEnvironment.getApplication(), 1, 3, null, "dB");
        // This gives (3 - 1) / 0.5 + 1 = 5 items, and item 3 is 1 + 3 * 0.5 = 2.5.
        adapter.setSpace(0.5f);
        assertEquals(5, adapter.getItemsCount());
        assertEquals("1.0dB", adapter.getItemText(0));
        assertEquals("2.5dB", adapter.getItemText(3));
        assertEquals("3.0dB", adapter.getItemText(4));
        // Indexes outside 0 to 4 give null.
        assertNull(adapter.getItemText(5));
        assertNull(adapter.getItemText(-1));
        UnitWheelAdapter plain = new UnitWheelAdapter(RuntimeEnvironment.getApplication(), 0, 2);
        plain.setSpace(1f);
        assertEquals("2.0", plain.getItemText(2));
    }

    @Test
    public void writesTenthsOrTheGivenFormat() {
        // Item 9 of the one-argument adapter is 0.9, so it starts at 0 and steps by 0.1; the
        // format "%.2f" writes the same value as 0.90.
        assertEquals("0.9", new UnitWheelAdapter(RuntimeEnvironment.getApplication()).getItemText(9));
        assertEquals("0.90", new UnitWheelAdapter(RuntimeEnvironment.getApplication(), 0, 9, "%.2f").getItemText(9));
    }
}
