/*
 * Plain JUnit test of CustomWheelAdapter. It must keep its own copy of the list it is given and
 * return null for indexes outside that list. The constructor taking 0 and 9 must yield no items.
 */
package com.jzxiang.pickerview.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CustomWheelAdapterTest {

    @Test
    public void showsACopyOfTheListAndNothingOutsideIt() {
        List<String> list = new ArrayList<>(Arrays.asList("08:00", "08:45"));
        CustomWheelAdapter adapter = new CustomWheelAdapter(null, list);
        // This item is added after construction, so it must not show and the count stays 2.
        list.add("09:30");
        assertEquals(2, adapter.getItemsCount());
        assertEquals("08:45", adapter.getItemText(1));
        assertNull(adapter.getItemText(2));
        assertNull(adapter.getItemText(-1));
        assertEquals(0, new CustomWheelAdapter(null, 0, 9).getItemsCount());
    }
}
