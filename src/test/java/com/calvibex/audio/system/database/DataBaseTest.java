/*
 * Exercises DataBase through BleData: saving by MAC, renaming a known MAC, keeping four devices,
 * and deleting by MAC or by time. Each save sleeps 2 ms so that saves made one after another are
 * separated in time, which the ordering and eviction checks rely on.
 */
package com.calvibex.audio.system.database;

import static org.junit.Assert.assertEquals;

import com.calvibex.audio.system.Statics;
import com.calvibex.audio.system.utils.BleData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataBaseTest {

    private DataBase m_db;

    @Before
    public void setUp() throws Exception {
        Statics.reset();
        // Statics.reset has cleared the DataBase singleton, so getInstance builds a new instance
        // for each test.
        m_db = DataBase.getInstance(RuntimeEnvironment.getApplication());
    }

    private void save(String mac, String name) throws InterruptedException {
        BleData data = new BleData();
        data.setMac(mac);
        data.setName(name);
        m_db.saveDevice(data);
        Thread.sleep(2);
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (BleData data : m_db.getBleData()) {
            rows.add(data.getMac() + " " + data.getName());
        }
        return rows;
    }

    @Test
    public void savesDevicesAndRenamesAKnownOne() throws Exception {
        save("AA", "Room 1");
        save("BB", "Room 2");
        save("AA", "Lab");
        // Saving AA again renames it instead of adding a row, and it keeps its place before BB.
        assertEquals(Arrays.asList("AA Lab", "BB Room 2"), rows());
    }

    @Test
    public void keepsFourEvictingTheLeastRecentAndIgnoresAMissingMac() throws Exception {
        for (String mac : new String[]{"AA", "BB", "CC", "DD", "AA", "EE"}) {
            save(mac, "n");
        }
        // AA's second save makes it more recent than BB, so adding EE as the fifth MAC drops BB
        // instead of AA.
        assertEquals(Arrays.asList("AA n", "CC n", "DD n", "EE n"), rows());
        save(null, "x");
        save("", "y");
        // Null and empty MACs add nothing, so the count stays at four.
        assertEquals(4, rows().size());
    }

    @Test
    public void deletesByMacAndByTime() throws Exception {
        save("AA", "a");
        save("BB", "b");
        save("CC", "c");
        m_db.removeDeviceWithMac("BB");
        // After BB is removed, the first row is AA, the earliest save, and deleting by its time
        // removes it; empty or null times remove nothing.
        m_db.removeLastDevice(m_db.getBleData().get(0).getTime());
        m_db.removeLastDevice("");
        m_db.removeLastDevice(null);
        assertEquals(Arrays.asList("CC c"), rows());
    }
}
