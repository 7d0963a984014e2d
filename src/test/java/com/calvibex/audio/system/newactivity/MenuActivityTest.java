/*
 * Drives MenuActivity and ControlActivity under Robolectric against a simulated BLE link. setUp
 * resets shared statics, prepares the BluetoothLeService through Host, connects an AudioDevice and
 * stores its name in App, as ScanActivity would. Each test then taps views and moves Host's clock
 * with Host.advance so that queued work and device replies run. It then checks the device's
 * recorded name and commands, toasts, started intents and dialogs. Activities are built through
 * ActivityController, so a test can pause, resume and destroy them in the order Android would.
 */
package com.calvibex.audio.system.newactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.calvibex.audio.system.App;
import com.calvibex.audio.system.R;
import com.calvibex.audio.system.Statics;
import com.calvibex.audio.system.dialog.PwdDialog;
import com.calvibex.audio.system.utils.HelpUtils;
import com.calvibex.audio.system.view.CustomImageView;
import com.calvibex.blelibrary.BluetoothLeService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import standin.AudioDevice;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    /**
     * The same MAC is used to build the AudioDevice and to connect, so connect(MAC) reaches this
     * device.
     */
    private static final String MAC = "00:11:22:33:44:55";

    private BluetoothLeService m_service;
    private AudioDevice m_device;
    private App m_app;

    @Before
    public void setUp() throws Exception {
        // Clears state held in statics by an earlier test before anything else is built.
        Statics.reset();
        // Every test starts with fw.server at a fixed local address. The version test swaps in a
        // MockWebServer URL, and tearDown clears the property so no URL leaks into the next test.
        System.setProperty("fw.server", "http://127.0.0.1:9");
        m_service = Host.prepare();
        m_service.initialize();
        m_app = (App) RuntimeEnvironment.getApplication();
        m_device = new AudioDevice(MAC, "Room 101");
        // The version test sets m_oad to true and reconnects before it sees a request at
        // fw.server; here it stays false.
        m_device.m_oad = false;
        // Runs last, after the device exists, so the connection finds it.
        connect();
    }

    @After
    public void tearDown() {
        System.clearProperty("fw.server");
    }

    /** Connects as ScanActivity does once a row is tapped, and keeps the name. */
    private void connect() {
        m_service.connect(MAC);
        // 100 ms of Host time lets the connection complete before the name is stored in App.
        Host.advance(100);
        m_app.m_deviceName = "Room 101";
    }

    private ActivityController<MenuActivity> menu() {
        Intent intent = new Intent().putExtra(HelpUtils.DEVICE_NAME, "Room 101");
        // setup() runs create, start and resume, so the menu comes back already resumed.
        return Robolectric.buildActivity(MenuActivity.class, intent).setup();
    }

    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static String name(Activity activity) {
        return ((EditText) activity.findViewById(R.id.edit)).getText().toString();
    }

    private boolean toast(int id) {
        // Matches only a custom toast whose toast_tv text view holds the string.
        return ShadowToast.showedCustomToast(m_app.getString(id), R.id.toast_tv);
    }

    /** Opens the screen the menu asked for, as Android would, with the menu paused under it. */
    private ActivityController<ControlActivity> control(ActivityController<MenuActivity> menu) {
        tap(menu.get(), R.id.control_layout);
        // The intent the menu issued for the tap, or null if it started nothing.
        Intent intent = shadowOf(menu.get()).getNextStartedActivity();
        // Pausing the menu before ControlActivity is built keeps Android's lifecycle order.
        // Callers resume the menu themselves later.
        menu.pause();
        ActivityController<ControlActivity> control = Robolectric.buildActivity(ControlActivity.class, intent).setup();
        // 300 ms lets ControlActivity's startup work run before the caller inspects it.
        Host.advance(300);
        return control;
    }

    @Test
    public void renameWritesTheNameThenTheRenameFrameAndEveryScreenKeepsIt() {
        ActivityController<MenuActivity> menu = menu();
        MenuActivity activity = menu.get();
        EditText edit = (EditText) activity.findViewById(R.id.edit);
        assertEquals("Room 101", edit.getText().toString());

        // An empty name puts the old one back and sends nothing.
        tap(activity, R.id.edit_mask);
        // Tapping the mask over the edit box is what enables editing.
        assertTrue(edit.isEnabled());
        edit.setText("");
        tap(activity, R.id.edit_help);
        Host.advance(300);
        // Confirming ends editing whether or not anything was sent.
        assertFalse(edit.isEnabled());
        assertEquals("Room 101", edit.getText().toString());
        assertEquals("Room 101", m_device.m_name);
        assertTrue(m_device.m_commands.isEmpty());

        // edit_button is tapped twice: the first tap opens editing and the second, after the text
        // changes, confirms.
        tap(activity, R.id.edit_button);
        edit.setText("Room 202");
        tap(activity, R.id.edit_button);
        assertEquals("Room 202", m_device.m_name);
        // Right after the confirm, m_name already reads Room 202 but no command has gone out. Only
        // after 100 ms of Host time does the single rename frame 0x0A appear, so the name is
        // written before the frame.
        assertTrue(m_device.m_commands.isEmpty());
        Host.advance(100);
        assertEquals(Arrays.asList(0x0A), m_device.m_commands);
        assertTrue(toast(R.string.rename_sucess));
        // App keeps the new name, and the other screens read it from there.
        assertEquals("Room 202", m_app.m_deviceName);

        // ControlActivity shows it, and renames the same way.
        ActivityController<ControlActivity> control = control(menu);
        // ControlActivity shows Room 202, the name set on the menu, not the original Room 101.
        assertEquals("Room 202", name(control.get()));
        tap(control.get(), R.id.edit_mask);
        ((EditText) control.get().findViewById(R.id.edit)).setText("Room 303");
        tap(control.get(), R.id.edit_help);
        Host.advance(100);
        assertEquals("Room 303", m_device.m_name);
        assertEquals("Room 303", m_app.m_deviceName);
        // ControlActivity is finished and taken fully down before the menu resumes, as Android
        // would when returning.
        control.get().finish();
        control.pause().stop().destroy();

        // Back on the menu, the keyboard closing confirms the name.
        menu.resume();
        // On resume the menu shows Room 303, the name set on ControlActivity.
        assertEquals("Room 303", edit.getText().toString());
        tap(activity, R.id.edit_mask);
        edit.setText("Room 404");
        View root = activity.findViewById(R.id.root_layout);
        // Shrinking the root to half the display height and then restoring it mimics the soft
        // keyboard opening and closing. The restore is what confirms Room 404 without any button
        // tap.
        int height = activity.getWindowManager().getDefaultDisplay().getHeight();
        root.layout(0, 0, root.getWidth(), height / 2);
        root.layout(0, 0, root.getWidth(), height);
        Host.advance(100);
        assertFalse(edit.isEnabled());
        assertEquals("Room 404", m_device.m_name);
        assertEquals("Room 404", m_app.m_deviceName);
    }

    @Test
    public void eachRowOpensItsScreen() {
        MenuActivity activity = menu().get();
        tap(activity, R.id.control_layout);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ControlActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Room 101", intent.getStringExtra(HelpUtils.DEVICE_NAME));

        ((CustomImageView) activity.findViewById(R.id.update_image_view)).setNeedUpdate(true);
        tap(activity, R.id.device_layout);
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FwUpdateActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Room 101", intent.getStringExtra(HelpUtils.DEVICE_NAME));
        assertTrue(intent.getBooleanExtra(HelpUtils.FW_UPDATE, false));

        tap(activity, R.id.class_layout);
        assertEquals(ClassTimeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private PwdDialog tapDebug(MenuActivity activity, int taps) throws Exception {
        // Taps are made back to back with no clock movement, so they count as one burst.
        for (int i = 0; i < taps; i++) {
            tap(activity, R.id.debug_button);
        }
        // Both real time and Host time pass before the dialog is read, so the tap count has
        // settled on either clock.
        Thread.sleep(1200);
        Host.advance(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when no dialog was shown or the latest one is already dismissed. The cast
        // assumes the showing dialog is a PwdDialog.
        return dialog != null && dialog.isShowing() ? (PwdDialog) dialog : null;
    }

    private static void enter(PwdDialog dialog, String password) {
        ((EditText) dialog.findViewById(R.id.edit_text)).setText(password);
        dialog.findViewById(R.id.sure).performClick();
    }

    @Test
    public void threeQuickDebugTapsAskForThePasswordThatOpensUpdate() throws Exception {
        MenuActivity activity = menu().get();
        // Two taps are too few, so no dialog appears.
        assertNull(tapDebug(activity, 2));

        PwdDialog dialog = tapDebug(activity, 3);
        // A wrong password closes the dialog and starts no activity.
        enter(dialog, "1234");
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Four quick taps still bring up the dialog, and this password starts UpdateActivity.
        enter(tapDebug(activity, 4), "DEBUG_PASSWORD_PLACEHOLDER");
        assertEquals(UpdateActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void droppedLinkClosesControlAndMenuWithANotice() {
        ActivityController<MenuActivity> menu = menu();
        ActivityController<ControlActivity> control = control(menu);
        // The link drops while ControlActivity is in front.
        m_device.dropLink();
        Host.advance(100);
        assertTrue(toast(R.string.device_disconnect));
        // Both the disconnect notice and ControlActivity finishing follow from the drop.
        assertTrue(control.get().isFinishing());
        control.pause().stop().destroy();

        menu.resume();
        // Reconnects after resuming, so the second drop reaches the menu in the foreground.
        connect();
        // Clears the first notice so that the check below can only pass on a new toast.
        ShadowToast.reset();
        m_device.dropLink();
        Host.advance(100);
        assertTrue(toast(R.string.device_disconnect));
        assertTrue(menu.get().isFinishing());
    }

    @Test
    public void aVersionThatIsNoWholeNumberMarksNoUpdateAndLeavesTheAppRunning() throws Exception {
        MockWebServer server = new MockWebServer();
        // The version 3.1 is not a whole number, which is the case under test.
        server.enqueue(new MockResponse().setBody("{\"currentVersion\":\"3.1\"}"));
        server.start();
        // Drops the trailing slash so the property holds a base URL in the same form as the
        // default set in setUp.
        System.setProperty("fw.server", server.url("").toString().replaceAll("/$", ""));
        // As on Android, an exception that leaves a thread ends the app.
        final Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            // m_oad is changed only while the link is down, and the new connection then starts
            // with it set.
            m_device.dropLink();
            m_device.m_oad = true;
            connect();
            MenuActivity activity = menu().get();
            // Polls up to 100 rounds, about 2 s of real time and 5 s of Host time, until the
            // server sees its first request.
            for (int i = 0; i < 100 && server.getRequestCount() == 0; i++) {
                Thread.sleep(20);
                Host.advance(50);
            }
            // After the request, more real and Host time lets the reply be handled and any result
            // reach the view.
            Thread.sleep(500);
            Host.advance(100);
            assertEquals(1, server.getRequestCount());
            assertNull(crash[0]);
            assertFalse(((CustomImageView) activity.findViewById(R.id.update_image_view)).isNeedUpdate());
        } finally {
            // Restores the old handler and stops the server even when an assertion fails.
            Thread.setDefaultUncaughtExceptionHandler(before);
            server.shutdown();
        }
    }
}
