/*
 * Runs the firmware paths end to end against a MockWebServer and an AudioDevice: the menu's
 * version check, the update screen that downloads the image, checks its MD5 and programs it, and
 * the debug path through UpdateActivity. serve() replaces any running server and publishes its
 * address in the fw.server system property, which tearDown clears; connect() links a device that
 * reports the given image version. Downloads run on another thread, so waitFor and waitForStart
 * poll with real sleeps while running the looper. assertProgrammed checks the block count, the
 * image header, the finish toast and the move on to ScanActivity.
 */
package com.calvibex.audio.system.newactivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.calvibex.audio.system.App;
import com.calvibex.audio.system.R;
import com.calvibex.audio.system.Statics;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import standin.AudioDevice;
import standin.Host;

/** The firmware jobs: the menu's update check, the update and the debug update. */
@RunWith(RobolectricTestRunner.class)
public class FwUpdateActivityTest {

    /**
     * Prepared fresh in setUp; connect() and blockValue() both use it.
     */
    private BluetoothLeService m_service;
    /**
     * Null until serve() runs; a test may shut it down and set it back to null, so tearDown checks
     * first.
     */
    private MockWebServer m_server;

    @Before
    public void setUp() throws Exception {
        Statics.reset();
        m_service = Host.prepare();
    }

    @After
    public void tearDown() throws Exception {
        // Cleared so that one test's server address cannot reach the next.
        System.clearProperty("fw.server");
        if (m_server != null) {
            m_server.shutdown();
        }
    }

    private AudioDevice connect(int version) {
        m_service.initialize();
        AudioDevice device = new AudioDevice("00:11:22:33:44:55", "Room 101");
        // The version the device reports; the menu marks an update only when the server's is
        // newer.
        device.m_imageVersion = (short) version;
        m_service.connect(device.m_address);
        Host.advance(100);
        return device;
    }

    /** An image: version and length in words at bytes 4-7 (little endian), uid at 8-11. */
    private static byte[] image(int version, int words) {
        // Bytes follow i * 7 so that any offset error shows in the programmed data; the header
        // bytes are then overwritten, so image(3, 256) is 1024 bytes with 3, 0, 0, 1 at offsets 4
        // to 7.
        byte[] image = new byte[words * 4];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 7);
        }
        image[4] = (byte) version;
        image[5] = (byte) (version >> 8);
        image[6] = (byte) words;
        image[7] = (byte) (words >> 8);
        return image;
    }

    private static String md5(byte[] data) throws Exception {
        // %032x keeps leading zeros, so a digest that starts with a zero byte still gives 32 hex
        // digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    /** Serves version.json and the image as SYSTEM<slot>.bin; every other path is missing. */
    private MockWebServer serve(final int version, final String slot, final byte[] image,
                                final String md5A, final String md5B) throws Exception {
        if (m_server != null) {
            m_server.shutdown();
        }
        m_server = new MockWebServer();
        m_server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path.equals("/download/audiosystem/version.json")) {
                    return new MockResponse().setBody("{\"currentVersion\":\"" + version + "\",\"imageA\":\""
                            + md5A + "\",\"imageB\":\"" + md5B + "\"}");
                }
                if (path.equals("/download/audiosystem/SYSTEM" + slot + ".bin")) {
                    return new MockResponse().setBody(new Buffer().write(image));
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        m_server.start();
        // The server's URL without its trailing slash.
        System.setProperty("fw.server", m_server.url("/").toString().replaceAll("/$", ""));
        return m_server;
    }

    /** Polls, letting the main looper run, until done or the time is up. */
    private static void waitFor(Callable<Boolean> done, long millis) throws Exception {
        // Returns quietly on timeout; the caller's next assertion reports the failure.
        for (long end = System.currentTimeMillis() + millis; !done.call() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            Host.advance(50);
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Opens the menu and lets it ask the device and then the server (until it marks an update). */
    private ActivityController<MenuActivity> menu() throws Exception {
        // Waits up to 1.5 s for the update mark; with no update due, the wait runs out and the
        // menu comes back unmarked.
        ActivityController<MenuActivity> menu = Robolectric.buildActivity(MenuActivity.class).setup();
        final CustomImageView mark = (CustomImageView) menu.get().findViewById(R.id.update_image_view);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return mark.isNeedUpdate();
            }
        }, 1500);
        return menu;
    }

    /** Opens the update screen as the menu does when an update is due, and taps Start. */
    private static ActivityController<FwUpdateActivity> startUpdate() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FwUpdateActivity.class)
                .putExtra(HelpUtils.FW_UPDATE, true);
        // The 600 ms advance runs the screen's startup work before Start is tapped.
        ActivityController<FwUpdateActivity> screen = Robolectric.buildActivity(FwUpdateActivity.class, intent).setup();
        Host.advance(600);
        screen.get().findViewById(R.id.btn_start).performClick();
        return screen;
    }

    /** What the app last wrote to the OAD block characteristic; null until a block is sent. */
    private byte[] blockValue() {
        return m_service.mOadService.getCharacteristic(AudioDevice.OAD_BLOCK).getValue();
    }

    /** Drops the link once blocks flow and destroys the screen, as its finish does; the stopped transfer must not crash it. */
    private static void dropMidTransfer(final AudioDevice device, ActivityController<?> screen, int blocks) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return device.m_blocks > 0;
            }
        }, 6000);
        device.dropLink();
        // Tears the screen down after the drop, then gives the transfer 500 ms to meet the dead
        // link.
        screen.pause().stop().destroy();
        Thread.sleep(500);
        Host.advance(100);
        // Fewer blocks than the image holds: the transfer really stopped partway.
        assertTrue(device.m_blocks < blocks);
    }

    private static boolean marked(ActivityController<MenuActivity> menu) {
        menu.pause();
        return ((CustomImageView) menu.get().findViewById(R.id.update_image_view)).isNeedUpdate();
    }

    private static void waitForStart(final Activity activity, long millis) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        }, millis);
    }

    private static void assertProgrammed(AudioDevice device, byte[] image, Activity activity) {
        // One block per 16 bytes: a 16-word image is 64 bytes, so 4 blocks.
        assertEquals(image.length / 16, device.m_blocks);
        byte[] header = new byte[8];
        // Image bytes 4 to 11 (version, length and uid) must be the first eight bytes of the
        // header the device got.
        System.arraycopy(image, 4, header, 0, 8);
        assertArrayEquals(header, Arrays.copyOf(device.m_imageHeader, 8));
        assertTrue(ShadowToast.showedCustomToast(string(R.string.oad_finish), R.id.toast_tv));
        assertEquals("100%", text(activity, R.id.progress_text));
        // Once programming ends, the screen's next start is ScanActivity.
        assertEquals(ScanActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuMarksAnUpdateOnlyWhenTheServerHasANewerVersion() throws Exception {
        connect(2);
        // The device is at version 2 and the server at 3, so the menu marks an update.
        serve(3, "B", new byte[0], "", "");
        assertTrue(marked(menu()));

        // The same version on both sides gives no mark, and the only request was for version.json.
        MockWebServer same = serve(2, "B", new byte[0], "", "");
        assertFalse(marked(menu()));
        assertEquals(1, same.getRequestCount());

        // With no server at all, the failed check also leaves no mark.
        m_server.shutdown();
        m_server = null;
        assertFalse(marked(menu()));
    }

    @Test
    public void updateFromTheMenuProgramsTheOtherSlotAndReturnsToScan() throws Exception {
        final AudioDevice device = connect(2);
        byte[] image = image(3, 256);
        // Only SYSTEMB.bin is served, with imageB holding its digest; the "0" under imageA matches
        // nothing.
        serve(3, "B", image, "0", md5(image));
        ActivityController<MenuActivity> menu = menu();
        // No block has been written before the update starts.
        assertNull(blockValue());
        menu.get().findViewById(R.id.device_layout).performClick();
        Intent intent = shadowOf(menu.get()).getNextStartedActivity();
        // Tapping the device row starts the update screen with FW_UPDATE set.
        assertTrue(intent.getBooleanExtra(HelpUtils.FW_UPDATE, false));
        menu.pause();

        FwUpdateActivity activity = Robolectric.buildActivity(FwUpdateActivity.class, intent).setup().get();
        Host.advance(600);
        // Opening the screen writes no block; programming waits for Start.
        assertNull(blockValue());
        assertEquals(string(R.string.device_version) + 2, text(activity, R.id.fw_version));
        View start = activity.findViewById(R.id.btn_start);
        assertEquals(View.VISIBLE, start.getVisibility());
        start.performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return device.m_imageHeader != null;
            }
        }, 3000);
        // Back is refused while programming: a toast appears and the screen stays open.
        activity.onBackPressed();
        assertTrue(ShadowToast.showedCustomToast(string(R.string.prog_ogoing), R.id.toast_tv));
        assertFalse(activity.isFinishing());

        waitForStart(activity, 5000);
        assertProgrammed(device, image, activity);
        // The download is kept as Download/B.bin with exactly the served bytes.
        File saved = new File(Environment.getExternalStorageDirectory(), "Download/B.bin");
        assertArrayEquals(image, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void updateProgramsTheBytesWhoseMd5WasChecked() throws Exception {
        AudioDevice device = connect(2);
        byte[] image = image(3, 16);
        serve(3, "B", image, "0", md5(image));
        FwUpdateActivity activity = startUpdate().get();
        // Once the app has saved B.bin, another file of that name lands in Download before the update loads.
        File saved = new File(Environment.getExternalStorageDirectory(), "Download/B.bin");
        // Up to 150 polls of 20 ms, about 3 s, for the app's own copy to appear with the served
        // bytes.
        for (int i = 0; i < 150 && !(saved.exists() && Arrays.equals(image, Files.readAllBytes(saved.toPath()))); i++) {
            Thread.sleep(20);
        }
        // A different image, version 5 and twice as long, replaces the file; programming must
        // still use the checked bytes.
        Files.write(saved.toPath(), image(5, 32));
        waitForStart(activity, 5000);
        assertProgrammed(device, image, activity);
    }

    @Test
    public void aLinkLostMidTransferEndsTheUpdateWithoutACrash() throws Exception {
        AudioDevice device = connect(2);
        // 4096 words is 16384 bytes, or 1024 blocks: long enough to cut partway.
        byte[] image = image(3, 4096);
        serve(3, "B", image, "0", md5(image));
        dropMidTransfer(device, startUpdate(), 1024);

        // Second round, on the debug path: the device is at 3 and slot A is served at 4.
        device = connect(3);
        image = image(4, 4096);
        serve(4, "A", image, md5(image), "0");
        Activity update = Robolectric.setupActivity(UpdateActivity.class);
        waitForStart(update, 3000);
        dropMidTransfer(device, Robolectric.buildActivity(FwDebugUpdateActivity.class,
                shadowOf(update).getNextStartedActivity()).setup(), 1024);
    }

    @Test
    public void wrongMd5ProgramsNothingAndAFailedDownloadShowsTheError() throws Exception {
        AudioDevice device = connect(2);
        byte[] image = image(3, 16);
        // imageB holds the digest of a single zero byte, so the downloaded B image fails the
        // check.
        final MockWebServer server = serve(3, "B", image, md5(image), md5(new byte[1]));
        ActivityController<FwUpdateActivity> first = startUpdate();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.getRequestCount() == 2;
            }
        }, 3000);
        Thread.sleep(300);
        Host.advance(1500);
        // Still two requests (version.json and one image) after more time: no retry, and nothing
        // reached the device.
        assertEquals(2, server.getRequestCount());
        assertNull(device.m_imageHeader);
        assertEquals(0, device.m_blocks);
        first.pause();

        // Both digests match now, but only SYSTEMA.bin is served, so the B download gets a 404 and
        // the screen shows the error.
        serve(3, "A", image, md5(image), md5(image));
        final FwUpdateActivity activity = startUpdate().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(activity, R.id.update_state).length() > 0;
            }
        }, 3000);
        assertEquals(string(R.string.fwupdate_error), text(activity, R.id.update_state));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fw_update_error).getVisibility());
        assertNull(device.m_imageHeader);
    }

    @Test
    public void debugUpdateProgramsTheImageThatVersionJsonNames() throws Exception {
        AudioDevice device = connect(3);
        byte[] image = image(4, 16);
        // Here the device is at 3 and the server offers version 4 as SYSTEMA.bin, with its digest
        // under imageA.
        serve(4, "A", image, md5(image), "0");
        ((App) RuntimeEnvironment.getApplication()).m_deviceName = "Room 101";

        Activity update = Robolectric.setupActivity(UpdateActivity.class);
        // UpdateActivity starts the debug screen, then finishes, on the download thread.
        waitFor(update::isFinishing, 3000);
        Intent intent = shadowOf(update).getNextStartedActivity();
        assertEquals(FwDebugUpdateActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(update.isFinishing());

        ActivityController<FwDebugUpdateActivity> screen = Robolectric.buildActivity(FwDebugUpdateActivity.class, intent).setup();
        Activity debug = screen.get();
        Host.advance(600);
        // No block is written when the debug screen opens.
        assertNull(blockValue());
        assertEquals(string(R.string.device_name) + "Room 101", text(debug, R.id.device_name));
        // A permission dialog pauses and resumes the screen while it downloads: still one download.
        screen.pause().resume();
        waitForStart(debug, 6000);
        assertProgrammed(device, image, debug);
        // Exactly two requests despite the pause and resume: version.json and the image.
        assertEquals(2, m_server.getRequestCount());
    }
}
