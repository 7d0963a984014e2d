/*
 * Robolectric tests of SendHelper, which builds command frames and clock and date values and
 * converts between bytes, ints and hex. The frame test pins each builder to the bytes E0, length,
 * command, payload, EF. The clock and date tests sample the system time both before and after the
 * call, so a tick in between still passes. The last test also checks the debug log line that
 * printByte writes.
 */
package com.calvibex.audio.system.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvibex.audio.system.Statics;
import com.calvibex.blelibrary.BtLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SendHelperTest {

    @Before
    public void setUp() throws Exception {
        Statics.reset();
    }

    /**
     * The cast keeps the low 8 bits, so 0xE0 becomes the byte -32 and frames can be written in
     * unsigned hex.
     */
    private static byte[] f(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            b[i] = (byte) v[i];
        }
        return b;
    }

    @Test
    public void framesCarryHeadLengthCommandPayloadEnd() {
        // The length byte counts the command and the payload: 2 for one payload byte, 1 for none.
        assertArrayEquals(f(0xE0, 2, 0x01, 1, 0xEF), SendHelper.getMuteData(true));
        assertArrayEquals(f(0xE0, 2, 0x01, 0, 0xEF), SendHelper.getMuteData(false));
        // Some builders share a command byte: here 0x06 serves both the input frame and the
        // speaker frame.
        assertArrayEquals(f(0xE0, 2, 0x06, 3, 0xEF), SendHelper.getInputSetData(3));
        assertArrayEquals(f(0xE0, 2, 0x06, 4, 0xEF), SendHelper.getOutSpeakData(4));
        assertArrayEquals(f(0xE0, 1, 0x01, 0xEF), SendHelper.getStateData());
        assertArrayEquals(f(0xE0, 1, 0x0A, 0xEF), SendHelper.getRenameData());
        // getSaveData() and getSaveData(int) use different commands, 0x05 and 0x04.
        assertArrayEquals(f(0xE0, 1, 0x05, 0xEF), SendHelper.getSaveData());
        assertArrayEquals(f(0xE0, 2, 0x04, 7, 0xEF), SendHelper.getSaveData(7));
        assertArrayEquals(f(0xE0, 2, 0x07, 200, 0xEF), SendHelper.getHeightData(200));
        assertArrayEquals(f(0xE0, 2, 0x08, 5, 0xEF), SendHelper.getLowData(5));
        assertArrayEquals(f(0xE0, 2, 0x09, 2, 0xEF), SendHelper.getTdData(2));
        assertArrayEquals(f(0xE0, 2, 0x00, 1, 0xEF), SendHelper.getOutSetData(1));
        assertArrayEquals(f(0xE0, 1, 0x03, 0xEF), SendHelper.getSensorSettingData());
        assertArrayEquals(f(0xE0, 2, 0x0C, 1, 0xEF), SendHelper.getAUDIOData(1));
        // 300 is 0x012C and is sent high byte first, so the length is 3.
        assertArrayEquals(f(0xE0, 3, 0x0F, 0x01, 0x2C, 0xEF), SendHelper.getAudioProportion(300));
        // This frame carries only command 0x10; the 300 passed in does not appear in its bytes.
        assertArrayEquals(f(0xE0, 1, 0x10, 0xEF), SendHelper.getAudioProportionTest(300));
    }

    /**
     * The expected clock frame has length 8 for the command plus seven fields. The year is given
     * less 2000, and the weekday is the ISO value, with Monday as 1 and Sunday as 7.
     */
    private static byte[] clock(LocalDateTime t) {
        return f(0xE0, 8, 0x01, t.getYear() - 2000, t.getMonthValue(), t.getDayOfMonth(), t.getHour(),
                t.getMinute(), t.getSecond(), t.getDayOfWeek().getValue(), 0xEF);
    }

    @Test
    public void syncTimeSendsYearSince2000AndMondayAsOne() {
        LocalDateTime before = LocalDateTime.now();
        byte[] frame = SendHelper.getSyncTimeData();
        LocalDateTime after = LocalDateTime.now();
        assertTrue(Arrays.toString(frame), Arrays.equals(clock(before), frame) || Arrays.equals(clock(after), frame));
    }

    @Test
    public void dateHelpersCountBackFromToday() {
        // The seven days run back from today. Index 0 equals getTime(), index 1 equals
        // getYesterdayTime(), and index 6 is six days ago in ISO yyyy-MM-dd form.
        List<String> week = SendHelper.getWeekDayList();
        assertEquals(7, week.size());
        assertEquals(SendHelper.getTime(), week.get(0));
        assertEquals(SendHelper.getYesterdayTime(), week.get(1));
        assertEquals(LocalDate.now().minusDays(6).toString(), week.get(6));
        // The map from getWeekDayMap has exactly the list's dates as keys.
        assertEquals(new HashSet<>(week), SendHelper.getWeekDayMap().keySet());
        LocalTime before = LocalTime.now();
        // getEndTime gives minutes since midnight; for example, 14:05 gives 845.
        int minutes = SendHelper.getEndTime();
        LocalTime after = LocalTime.now();
        assertTrue(minutes == before.getHour() * 60 + before.getMinute() || minutes == after.getHour() * 60 + after.getMinute());
        assertTrue(SendHelper.getHourTime().matches("\\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void convertsBytesAndHex() {
        // Bytes are read low byte first and unsigned: 0x2C + 0x01 * 256 = 300, and 0x80 + 0xFF *
        // 256 = 65408, with no sign extension.
        assertEquals(300, SendHelper.bytesToInt(f(0x2C, 0x01)));
        assertEquals(0xFF80, SendHelper.bytesToInt(f(0x80, 0xFF)));
        // bytesToHex writes upper case with no separators, and hexStringToByteArray reads either
        // case back to the same bytes.
        assertEquals("00E02CFF", SendHelper.bytesToHex(f(0x00, 0xE0, 0x2C, 0xFF)));
        assertArrayEquals(f(0x00, 0xE0, 0x2C, 0xFF), SendHelper.hexStringToByteArray("00e02CFF"));
        // BtLog.DEBUG is static and shared with later tests, so the finally block sets it back
        // even if printByte throws.
        BtLog.DEBUG = true;
        try {
            SendHelper.printByte(f(0x05, 0xE0));
        } finally {
            BtLog.DEBUG = false;
        }
        // printByte logs under the tag devlog, in lower-case hex with a space before each byte.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("devlog");
        assertTrue(logs.get(logs.size() - 1).msg.contains("send hex =  05 e0"));
    }
}
