/*
 * Exercises the control screen against an AudioDevice connected in setUp, checking both what each
 * control shows and what the device receives. open() sets the device's input before the activity
 * starts, then draw() renders the window as a real frame would, before any touch. The touch
 * helpers build MotionEvents by hand; press() holds a button for real time with Thread.sleep
 * before Host.advance runs the looper. Assertions read the device's fields and its m_commands log,
 * where sentSince() returns what was sent after a mark.
 */
package com.calvibex.audio.system.newactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calvibex.audio.system.R;
import com.calvibex.audio.system.Statics;
import com.calvibex.audio.system.dialog.WaittingDialog;
import com.calvibex.audio.system.utils.HelpUtils;
import com.calvibex.blelibrary.BluetoothLeService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.AudioDevice;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class ControlActivityTest {

    /**
     * The device the screen talks to; tests set its fields before open() and read them back
     * afterwards.
     */
    private AudioDevice m_device;
    private ControlActivity m_activity;

    @Before
    public void setUp() throws Exception {
        Statics.reset();
        BluetoothLeService service = Host.prepare();
        service.initialize();
        m_device = new AudioDevice("00:11:22:33:44:55", "Room 101");
        m_device.m_oad = false;
        service.connect("00:11:22:33:44:55");
        Host.advance(100);
    }

    /** Opens the screen once the device holds the given input; the bars settle within 1 s. */
    private ControlActivity open(int input) {
        // Set before the activity is built, so the state the screen receives already names this
        // input.
        m_device.m_input = input;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ControlActivity.class)
                .putExtra(HelpUtils.DEVICE_NAME, "Room 101");
        m_activity = Robolectric.buildActivity(ControlActivity.class, intent).setup().get();
        Host.advance(1000);
        draw();
        return m_activity;
    }

    /** Android draws the window before a user can touch it; Robolectric leaves that to the test. */
    private void draw() {
        View root = m_activity.getWindow().getDecorView();
        // Draws into a bitmap as large as the window, so the window must already be laid out:
        // Bitmap.createBitmap rejects a zero width or height.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static void touch(View view, int action, float x) {
        // Uses the current uptime as both down time and event time and aims at the vertical
        // centre, so only x varies between calls.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0));
    }

    private static void tap(View view, float x) {
        touch(view, MotionEvent.ACTION_DOWN, x);
        touch(view, MotionEvent.ACTION_UP, x);
        Host.advance(100);
    }

    /** Presses a LongPressButton, holds it for the given time and lets it go. */
    private static void press(View button, long holdMillis) throws InterruptedException {
        touch(button, MotionEvent.ACTION_DOWN, 1);
        // x = 1 keeps the touch inside the button; the hold is real time, and Host.advance then
        // lets the looper run what the button posted meanwhile.
        Thread.sleep(holdMillis);
        Host.advance(10);
        touch(button, MotionEvent.ACTION_UP, 1);
        Host.advance(100);
    }

    /** Drags from one share of the view's width to another; the SeekBar starts tracking on the move. */
    private static void drag(View view, float from, float to, boolean release) {
        touch(view, MotionEvent.ACTION_DOWN, view.getWidth() * from);
        touch(view, MotionEvent.ACTION_MOVE, view.getWidth() * to);
        if (release) {
            touch(view, MotionEvent.ACTION_UP, view.getWidth() * to);
        }
        Host.advance(100);
    }

    /** A finger's tap through the window, down and up at the view's centre. */
    private void fingerTap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Sends down, then up, at the view's centre through the decor view, so parents that
        // intercept touches see it as they would a real tap.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            m_activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
                    at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0));
        }
        Host.advance(100);
    }

    private static int background(View view) {
        // The drawable resource the background was created from, which tells which state image a
        // control shows.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /**
     * A live view of the commands logged after the first from entries: take from as
     * m_commands.size() before acting, and this returns only what that action sent.
     */
    private List<Integer> sentSince(int from) {
        return m_device.m_commands.subList(from, m_device.m_commands.size());
    }

    private static int noiseValue(int progress) {
        // Noise progress to device value, rounded half up: progress 11 gives 11 * 324.42575 =
        // 3568.68, so 3569, and 16 gives 5190.81, so 5191.
        return (int) (progress * 324.42575F + 0.5);
    }

    /**
     * Reads the text of the app's custom toast layout, so it fails if the latest toast has no
     * toast_tv view.
     */
    private static String latestToast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_tv)).getText().toString();
    }

    @Test
    public void stateFrameSetsEveryControl() {
        // The device's preset state; the screen must mirror every one of these fields after
        // open().
        m_device.m_volume = 25;
        m_device.m_high = 9;
        m_device.m_low = 11;
        m_device.m_tda = 3;
        m_device.m_noiseOn = 0;
        m_device.m_noise = 5191;
        ControlActivity activity = open(0);

        // The screen's first command is 1, sent before any control is touched.
        assertEquals(1, (int) m_device.m_commands.get(0));
        // Input 0 is shown on the third button, with the first button left in its normal image.
        assertEquals(R.drawable.mic_select, background(activity.m_Input3));
        assertEquals(R.drawable.input_1, background(activity.m_Input1));
        assertEquals(25, activity.m_InputSeekbar.getProgress());
        assertEquals("25", activity.m_InputValue.getText().toString());
        assertEquals(9, activity.m_HeightSeekbar.getProgress());
        assertEquals(11, activity.m_LowSeekbar.getProgress());
        assertEquals(3, activity.m_TdaView.getBitmapId());
        assertEquals(R.drawable.noise_button_normal, background(activity.m_NoiseToggle));
        assertFalse(activity.m_NoiseSekbar.isEnabled());
        // The stored 5191 maps back to progress 16, the same pair as noiseValue(16).
        assertEquals(16, activity.m_NoiseSekbar.getProgress());
        assertEquals(View.VISIBLE, activity.m_MicLayout1.getVisibility());
        assertEquals(View.INVISIBLE, activity.m_HeightLayout.getVisibility());
    }

    @Test
    public void inputButtonsSendTheirSourceMarkItAndFoldTheLayouts() {
        ControlActivity activity = open(1);
        // The high layout's height as first laid out, before switching inputs folds it.
        int high = activity.m_HeightLayout.getHeight();
        assertEquals(R.drawable.input_select, background(activity.m_Input1));
        assertEquals(View.INVISIBLE, activity.m_MicLayout1.getVisibility());

        // Input3 selects source 0, and the 400 ms advance lets the fold finish before the checks.
        activity.m_Input3.performClick();
        Host.advance(400);
        assertEquals(0, m_device.m_input);
        assertEquals(R.drawable.mic_select, background(activity.m_Input3));
        assertEquals(R.drawable.input_1, background(activity.m_Input1));
        assertEquals(View.VISIBLE, activity.m_MicLayout1.getVisibility());
        assertEquals(View.INVISIBLE, activity.m_HeightLayout.getVisibility());

        // Each frame lays the high layout out taller, ending at its own height.
        final List<Integer> heights = new ArrayList<>();
        // Records the layout height on every pass while input 2 unfolds the high layout.
        activity.m_HeightLayout.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> heights.add(b - t));
        activity.m_Input2.performClick();
        Host.advance(400);
        // Heights must never shrink between passes and must end at the height recorded at open.
        for (int i = 1; i < heights.size(); i++) {
            assertTrue(heights.toString(), heights.get(i) >= heights.get(i - 1));
        }
        assertEquals(high, activity.m_HeightLayout.getHeight());
        assertEquals(2, m_device.m_input);
        assertEquals(R.drawable.input_select, background(activity.m_Input2));
        assertEquals(R.drawable.input_3, background(activity.m_Input3));
        assertEquals(View.INVISIBLE, activity.m_MicLayout1.getVisibility());
        assertEquals(View.VISIBLE, activity.m_HeightLayout.getVisibility());
        assertTrue(activity.m_HeightLayout.getHeight() > 0);

        activity.m_Input1.performClick();
        Host.advance(400);
        assertEquals(1, m_device.m_input);
    }

    @Test
    public void inputVolumeFollowsTheDragAndTheSteps() throws Exception {
        ControlActivity activity = open(1);
        SeekBar bar = activity.m_InputSeekbar;
        // Down at 40% of the width, then a move to 80%: the bar tracks on the move and ends above
        // 12.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() * 0.4f);
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() * 0.8f);
        int moving = bar.getProgress();
        assertTrue(moving > 12);
        // While the finger stays down, a timer resends the volume every 150 ms.
        Thread.sleep(400);
        Host.advance(10);
        assertEquals(moving, m_device.m_volume);
        // Moving back to 20% and lifting leaves the progress under 12, and the release sends that
        // value.
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() * 0.2f);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() * 0.2f);
        Host.advance(10);
        int released = bar.getProgress();
        assertTrue(released < 12);
        assertEquals(released, m_device.m_volume);
        // With the finger up, 400 ms more must add no command: the repeat stops on release.
        int count = m_device.m_commands.size();
        Thread.sleep(400);
        Host.advance(200);
        assertEquals(count, m_device.m_commands.size());

        // A press with no hold steps once: up adds 1, and two downs then leave the value 1 under
        // the released one.
        press(activity.m_InputUp, 0);
        assertEquals(released + 1, bar.getProgress());
        assertEquals(released + 1, m_device.m_volume);
        press(activity.m_InputDown, 0);
        press(activity.m_InputDown, 0);
        assertEquals(released - 1, m_device.m_volume);
    }

    @Test
    public void highAndLowFollowTheirBarsAndButtons() throws Exception {
        ControlActivity activity = open(1);
        // The drag ends at 12.5/15 of the width, which the bar reads as 12 and sends as the high
        // value.
        drag(activity.m_HeightSeekbar, 6.5f / 15, 12.5f / 15, true);
        assertEquals(12, activity.m_HeightSeekbar.getProgress());
        assertEquals(12, m_device.m_high);
        // Dragging the low bar left to 1.5/15 of the width gives 1.
        drag(activity.m_LowSeekbar, 4.5f / 15, 1.5f / 15, true);
        assertEquals(1, m_device.m_low);

        // Each button steps its own value by one: high from 12 to 11, low from 1 to 2.
        press(activity.m_HeightVolumeDown, 0);
        assertEquals(11, m_device.m_high);
        press(activity.m_LowVolumeUp, 0);
        assertEquals(2, m_device.m_low);
        // Held: one step at once, then one every 100 ms after the first 500 ms, until released.
        press(activity.m_LowVolumeUp, 900);
        // From 2, the immediate step gives 3, and the repeats from 500 ms into a 900 ms hold add
        // about four more; a floor of 5 leaves room for timer slack.
        assertTrue(m_device.m_low >= 5);
        assertEquals(m_device.m_low, activity.m_LowSeekbar.getProgress());
        // After release, a further 300 ms must not change the value.
        int low = m_device.m_low;
        Thread.sleep(300);
        Host.advance(10);
        assertEquals(low, m_device.m_low);
    }

    @Test
    public void tdaQuarterTapShowsItsImageAndSendsIt() {
        ControlActivity activity = open(1);
        // Marks the command log so that only the taps below are counted.
        int count = m_device.m_commands.size();
        // Quarter 1 is just left of the centre, quarter 2 just right of it.
        tap(activity.m_TdaView, activity.m_TdaView.getWidth() / 2f - 2);
        assertEquals(1, activity.m_TdaView.getBitmapId());
        assertEquals(1, m_device.m_tda);
        // The quarter already shown sends nothing.
        tap(activity.m_TdaView, activity.m_TdaView.getWidth() / 2f - 2);
        // Two taps on quarter 1 logged one command: the repeat sent nothing.
        assertEquals(1, sentSince(count).size());
        tap(activity.m_TdaView, activity.m_TdaView.getWidth() / 2f + 2);
        assertEquals(2, m_device.m_tda);
    }

    @Test
    public void noiseBarButtonsAndSwitch() throws Exception {
        ControlActivity activity = open(0);
        SeekBar bar = activity.m_NoiseSekbar;
        assertEquals(10, bar.getProgress());
        // Up and down step the bar by one and send the scaled value: from 10, up gives
        // noiseValue(11), and two downs then give noiseValue(9).
        press(activity.m_NoiseUp, 0);
        assertEquals(noiseValue(11), m_device.m_noise);
        press(activity.m_NoiseDown, 0);
        press(activity.m_NoiseDown, 0);
        assertEquals(noiseValue(9), m_device.m_noise);
        int count = m_device.m_commands.size();
        // An unreleased drag sends nothing; the value goes out only on ACTION_UP.
        drag(bar, 0.5f, 0.9f, false);
        assertEquals(count, m_device.m_commands.size());
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() * 0.9f);
        Host.advance(100);
        assertTrue(bar.getProgress() > 15);
        assertEquals(noiseValue(bar.getProgress()), m_device.m_noise);

        // Turning noise off sends 0, shows the normal image and disables the bar, after which the
        // up button sends nothing.
        activity.m_NoiseToggle.performClick();
        Host.advance(100);
        assertEquals(0, m_device.m_noiseOn);
        assertEquals(R.drawable.noise_button_normal, background(activity.m_NoiseToggle));
        assertFalse(bar.isEnabled());
        count = m_device.m_commands.size();
        press(activity.m_NoiseUp, 0);
        assertEquals(count, m_device.m_commands.size());
        // Turning it back on sends 1 and enables both the up button and the bar.
        activity.m_NoiseToggle.performClick();
        Host.advance(100);
        assertEquals(1, m_device.m_noiseOn);
        assertTrue(activity.m_NoiseUp.isEnabled() && bar.isEnabled());
    }

    @Test
    public void saveSendsAndScrollingSwitchesItsLook() {
        ControlActivity activity = open(1);
        // Tapping save sends one save and confirms it with the saved toast.
        tap(activity.m_SaveConfig, 10);
        assertEquals(1, m_device.m_saveCount);
        assertEquals("数据已保存", latestToast());

        View page = activity.m_ScrollView;
        long now = SystemClock.uptimeMillis();
        // A 200-unit drag up in two moves scrolls the page: the save button shows its pressed
        // image while the page moves, and its normal image 300 ms after the finger lifts.
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 300, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 100, 200, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_MOVE, 100, 100, 0));
        assertEquals(R.drawable.save_button_press, background(activity.m_SaveConfig));
        page.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, 100, 100, 0));
        Host.advance(300);
        assertEquals(R.drawable.save_button, background(activity.m_SaveConfig));
    }

    @Test
    public void modeIsPreviewedThenAppliedStepByStepOnTheDevicesAnswers() {
        ControlActivity activity = open(1);
        // Tapped through the window so that the swipe layout's touch handling runs; the 10 ms
        // advance lets the list lay out its three modes.
        fingerTap(activity.findViewById(R.id.mode_select));
        assertEquals(View.VISIBLE, activity.m_SwipeLayout.getVisibility());
        Host.advance(10);
        ListView list = activity.m_ModelList;
        assertEquals(3, list.getChildCount());
        assertEquals("Music", ((TextView) list.getChildAt(1).findViewById(R.id.mode_name)).getText().toString());
        // Choosing the second mode only previews it with its image; nothing is applied yet.
        list.performItemClick(list.getChildAt(1), 1, 0);
        assertEquals(View.VISIBLE, activity.m_ModePreview.getVisibility());
        assertEquals(R.drawable.model_1, background(activity.m_ModelImage));

        // Applying the mode shows the waiting dialog, and the device's answers then pull the
        // remaining steps through.
        int count = m_device.m_commands.size();
        activity.m_ModelButton.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof WaittingDialog && dialog.isShowing());
        // Only the first step goes out before the device answers.
        assertEquals(Arrays.asList(0), sentSince(count));
        Host.advance(100);
        // Once the answers arrive, four commands have gone out and the device holds the mode's
        // volume, tda and noise; the dialog closes and the mic input is selected.
        assertEquals(Arrays.asList(0, 6, 9, 15), sentSince(count));
        assertEquals(26, m_device.m_volume);
        assertEquals(3, m_device.m_tda);
        assertEquals(0, m_device.m_noise);
        assertFalse(dialog.isShowing());
        assertEquals(R.drawable.mic_select, background(activity.m_Input3));
        // The next tap on the mode button opens the list again.
        fingerTap(activity.findViewById(R.id.mode_select));
        assertEquals(View.VISIBLE, activity.m_SwipeLayout.getVisibility());
    }

    @Test
    public void unansweredCommandsAreResentThenTheScreenCloses() {
        ControlActivity activity = open(1);
        // With answers turned off, every command goes unanswered.
        m_device.m_answer = false;
        int count = m_device.m_commands.size();
        activity.m_Input2.performClick();
        Host.advance(600);
        // Within 600 ms come the first send and four resends of the same command, then the timeout
        // toast.
        assertEquals(Arrays.asList(0, 0, 0, 0, 0), sentSince(count));
        assertEquals(activity.getString(R.string.send_timeout), latestToast());

        // An answer clears the streak: three more losses still only time out, the fourth closes.
        m_device.m_answer = true;
        // This command is answered, which resets the count of losses.
        activity.m_Input1.performClick();
        Host.advance(600);
        m_device.m_answer = false;
        for (int i = 0; i < 3; i++) {
            activity.m_Input2.performClick();
            Host.advance(600);
            assertEquals(activity.getString(R.string.send_timeout), latestToast());
        }
        // The fourth unanswered command in a row shows the connection error and closes the screen
        // after a delay: still open at once, finishing within another 1000 ms.
        activity.m_Input1.performClick();
        Host.advance(600);
        assertEquals(activity.getString(R.string.connect_error), latestToast());
        assertFalse(activity.isFinishing());
        Host.advance(1000);
        assertTrue(activity.isFinishing());
    }
}
