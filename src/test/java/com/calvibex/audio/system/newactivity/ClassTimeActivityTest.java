/*
 * Drives the class-time screen as a user would: taps and wheel drags open the add header, set
 * start and end times and confirm, and the tests then read the rows back from the ListView. The
 * helpers share m_activity and m_list, so start() must run first in each test, and header(), row()
 * and text() read whatever the list has laid out, which is why taps lay the list out again before
 * anything is read. The tests cover sorting, the eleven-row cap, swipe and check-mode deletion,
 * and the clock frame that the sync button and the save footer send to a connected AudioDevice.
 */
package com.calvibex.audio.system.newactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ListView;
import android.widget.TextView;

import com.calvibex.audio.system.R;
import com.calvibex.audio.system.Statics;
import com.calvibex.blelibrary.BluetoothLeService;
import com.jzxiang.pickerview.wheel.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import standin.AudioDevice;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class ClassTimeActivityTest {

    /**
     * Set by start(); every helper below reads these, so calling one before start() fails with a
     * null.
     */
    private ClassTimeActivity m_activity;
    private ListView m_list;
    /**
     * The titles by position, as the assertions check them: the row at index i reads m_names[i].
     */
    private String[] m_names;

    @Before
    public void setUp() throws Exception {
        Statics.reset();
    }

    private void start() {
        m_activity = Robolectric.setupActivity(ClassTimeActivity.class);
        // A finger on the screen puts the window in touch mode; Robolectric starts it without,
        // and then the list keeps a selected row in view instead of the opened header.
        m_activity.getWindow().getDecorView().getViewRootImpl().touchModeChanged(true);
        m_list = (ListView) m_activity.findViewById(R.id.lv_swipe_menu);
        m_names = m_activity.getResources().getStringArray(R.array.class_name);
    }

    private View view(int id) {
        return m_activity.findViewById(id);
    }

    /**
     * Taps, then lays the list out before the next frame: Robolectric steps a view animation from
     * the frame callbacks even before the list has given the new header its layout params.
     */
    private void tap(View view) {
        view.performClick();
        layout();
        Host.advance(200);
    }

    /** A finger's tap through the window: down, then up at the view's centre. */
    private void fingerTap(View view) {
        // Aims at the view's centre in window coordinates, so the touch goes through each parent's
        // dispatch as a real tap would, unlike performClick.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View window = m_activity.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        Host.advance(200);
    }

    /**
     * Measures with the list's current size as exact specs and lays it out at its current bounds,
     * so children reflect adapter changes made since the last pass without the list resizing.
     */
    private void layout() {
        m_list.measure(MeasureSpec.makeMeasureSpec(m_list.getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(m_list.getHeight(), MeasureSpec.EXACTLY));
        m_list.layout(m_list.getLeft(), m_list.getTop(), m_list.getRight(), m_list.getBottom());
    }

    /**
     * Assumes the list is scrolled to its top, where the single header is child 0; the count check
     * fails at once when no header is open.
     */
    private View header() {
        assertEquals(1, m_list.getHeaderViewsCount());
        return m_list.getChildAt(0);
    }

    private int wheel(int id) {
        return ((WheelView) header().findViewById(id)).getCurrentItem();
    }

    /** Drags the wheel up one 40dp step per item (down when negative). */
    private void turn(int id, int to) {
        View wheel = header().findViewById(id);
        // Each item is a 40-unit drag: going from item 7 to 9 gives y = 60 - 40 * 2 = -20, an
        // 80-unit drag up, while a lower target puts y below 60, a drag down.
        int y = 60 - 40 * (to - wheel(id));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 60, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, y, 0));
    }

    /**
     * Opens the header, sets all four wheels and confirms; the wheel turns need the header that
     * the first tap opened.
     */
    private void addRow(int startHour, int startMinute, int endHour, int endMinute) {
        tap(view(R.id.add));
        turn(R.id.start_hour, startHour);
        turn(R.id.start_minute, startMinute);
        turn(R.id.end_hour, endHour);
        turn(R.id.end_minute, endMinute);
        tap(header().findViewById(R.id.sure_button));
    }

    private void fill(int rows) {
        for (int i = 0; i < rows; i++) {
            // Row i runs from (7+i):00 to (7+i):45, so the filled rows are distinct and already in
            // start-time order.
            addRow(7 + i, 0, 7 + i, 45);
        }
    }

    private int rows() {
        return m_list.getCount() - m_list.getHeaderViewsCount() - m_list.getFooterViewsCount();
    }

    /**
     * Maps a data index to a child index: with no header and the list at its top, row 2 is child
     * 2, an open header pushes it to child 3, and scrolling down by k rows brings it to child 2 -
     * k.
     */
    private View row(int index) {
        return m_list.getChildAt(index + m_list.getHeaderViewsCount() - m_list.getFirstVisiblePosition());
    }

    private String text(int index, int id) {
        return ((TextView) row(index).findViewById(id)).getText().toString();
    }

    /** Title and "HH:MM-HH:MM" of a row as shown. */
    private String shown(int index) {
        return text(index, R.id.index_title) + " " + text(index, R.id.start_hour) + ":" + text(index, R.id.start_minute)
                + "-" + text(index, R.id.end_hour) + ":" + text(index, R.id.end_minute);
    }

    /**
     * Minutes since midnight on the device clock; 09:05 gives 545.
     */
    private static int minuteOfDay() {
        Calendar now = Calendar.getInstance();
        return now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
    }

    private void touch(int action, float x, float y) {
        m_list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void addOpensThePresetHeaderAndKeepsRowsSortedUpToEleven() {
        start();
        TextView add = (TextView) view(R.id.add);
        int before = minuteOfDay();
        tap(add);
        int after = minuteOfDay();
        int preset = wheel(R.id.start_hour) * 60 + wheel(R.id.start_minute);
        // The clock may tick into the next minute during the tap, so the preset is accepted at
        // either reading.
        assertTrue(preset == before || preset == after);
        assertEquals(preset, wheel(R.id.end_hour) * 60 + wheel(R.id.end_minute));
        assertEquals(m_names[0], ((TextView) header().findViewById(R.id.title)).getText().toString());
        // While the header is open, the add button reads cancel.
        assertEquals(m_activity.getString(R.string.cancel), add.getText().toString());

        turn(R.id.start_hour, 9);
        turn(R.id.start_minute, 0);
        turn(R.id.end_hour, 9);
        turn(R.id.end_minute, 45);
        tap(header().findViewById(R.id.sure_button));
        // The closing animation ran and its end listener took the header away.
        assertEquals(0, m_list.getHeaderViewsCount());
        assertEquals("", add.getText().toString());
        // Added second but starting earlier, this row sorts ahead of 09:00, and the titles follow
        // position rather than the order of entry.
        addRow(8, 30, 9, 15);
        assertEquals(m_names[0] + " 08:30-09:15", shown(0));
        assertEquals(m_names[1] + " 09:00-09:45", shown(1));

        // A third header takes the third title, and tapping add again while it reads cancel closes
        // it without adding a row.
        tap(add);
        assertEquals(m_names[2], ((TextView) header().findViewById(R.id.title)).getText().toString());
        tap(add);
        assertEquals(0, m_list.getHeaderViewsCount());
        assertEquals(2, rows());

        // Eight more rows make ten, still under the cap; the eleventh hides the add button.
        fill(8);
        assertEquals(View.VISIBLE, add.getVisibility());
        fill(1);
        assertEquals(11, rows());
        assertEquals(View.INVISIBLE, add.getVisibility());
    }

    @Test
    public void swipingARowLeftAndTappingDeleteRemovesIt() {
        start();
        fill(11);
        // Row 2 is the 09:00 row; the drag moves 100 units left across its middle, which opens its
        // swipe menu.
        View row = row(2);
        float y = (row.getTop() + row.getBottom()) / 2f;
        touch(MotionEvent.ACTION_DOWN, 250, y);
        touch(MotionEvent.ACTION_MOVE, 150, y);
        touch(MotionEvent.ACTION_UP, 150, y);
        // The delete item lies over the row's last 60dp.
        touch(MotionEvent.ACTION_DOWN, row.getRight() - 30, y);
        touch(MotionEvent.ACTION_UP, row.getRight() - 30, y);
        Host.advance(200);

        // Only the 09:00 row is gone: its neighbours 08:00 and 10:00 now sit at indices 1 and 2.
        assertEquals(10, rows());
        assertEquals("08:00", text(1, R.id.start_hour) + ":" + text(1, R.id.start_minute));
        assertEquals("10:00", text(2, R.id.start_hour) + ":" + text(2, R.id.start_minute));
        assertEquals(View.VISIBLE, view(R.id.add).getVisibility());
    }

    @Test
    public void checkModeDeletesMarkedRowsAndCancelClearsTheMarks() {
        start();
        fill(11);
        // Marking rows 1 and 3 (08:00 and 10:00) enters check mode: the delete button appears and
        // add turns into cancel.
        tap(row(1).findViewById(R.id.sure_button));
        tap(row(3).findViewById(R.id.sure_button));
        assertEquals(View.VISIBLE, view(R.id.delete_button).getVisibility());
        assertEquals(m_activity.getString(R.string.cancel), ((TextView) view(R.id.add)).getText().toString());

        tap(view(R.id.delete_button));
        assertEquals(9, rows());
        // With hours 08 and 10 gone, the first three rows start at 07, 09 and 11.
        assertEquals("07 09 11", text(0, R.id.start_hour) + " " + text(1, R.id.start_hour) + " " + text(2, R.id.start_hour));
        assertEquals(View.INVISIBLE, view(R.id.delete_button).getVisibility());
        // Back under the cap of 11, the add button shows again.
        assertEquals(View.VISIBLE, view(R.id.add).getVisibility());
        assertEquals("", ((TextView) view(R.id.add)).getText().toString());

        tap(row(0).findViewById(R.id.sure_button));
        // Tapping add while it reads cancel leaves check mode; the delete button hides and no
        // header opens.
        tap(view(R.id.add));
        assertEquals(View.INVISIBLE, view(R.id.delete_button).getVisibility());
        assertEquals(0, m_list.getHeaderViewsCount());
        // Row 0 lost its mark: only the row marked next is deleted.
        tap(row(1).findViewById(R.id.sure_button));
        tap(view(R.id.delete_button));
        assertEquals(8, rows());
        assertEquals("07 11", text(0, R.id.start_hour) + " " + text(1, R.id.start_hour));
    }

    /**
     * Reads the seven-byte frame the device got: year counted from 2000, month from 1, day, hour,
     * minute, second, then weekday. The time must lie within 5 s of now, and the weekday runs from
     * Monday 1 to Sunday 7: Calendar's Sunday 1 gives (1 + 5) % 7 + 1 = 7, and Monday 2 gives 1.
     */
    private static void assertClock(AudioDevice device) {
        byte[] clock = device.m_clock;
        assertNotNull(clock);
        // Calendar months count from 0, hence clock[1] - 1.
        Calendar sent = new GregorianCalendar(2000 + clock[0], clock[1] - 1, clock[2], clock[3], clock[4], clock[5]);
        assertTrue(Math.abs(sent.getTimeInMillis() - new Date().getTime()) < 5000);
        assertEquals((sent.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1, clock[6]);
    }

    @Test
    public void syncTimeAndTheSaveFooterSendTheClock() {
        // The device is connected first, and only then is the screen opened.
        BluetoothLeService service = Host.prepare();
        service.initialize();
        AudioDevice device = new AudioDevice("00:11:22:33:44:55", "Room 101");
        service.connect("00:11:22:33:44:55");
        Host.advance(100);
        start();

        // A tap through the window rather than performClick, so the touch path up to sync_time is
        // exercised.
        fingerTap(view(R.id.sync_time));
        assertClock(device);

        // Once the rows outgrow the list, the save footer stands in for sync_time.
        for (int i = 0; i < 11 && view(R.id.sync_time).getVisibility() == View.VISIBLE; i++) {
            addRow(7, 0, 7, 45);
        }
        assertEquals(View.INVISIBLE, view(R.id.sync_time).getVisibility());
        assertEquals(1, m_list.getFooterViewsCount());
        // Scrolls to the last position and lays the list out, so the footer becomes a child that
        // findViewById can reach.
        m_list.setSelection(m_list.getCount() - 1);
        layout();
        // Clearing the last frame makes the second assertClock prove that the footer sent a new
        // one.
        device.m_clock = null;
        tap(m_list.findViewById(R.id.save_config));
        assertClock(device);
    }
}
