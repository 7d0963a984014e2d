/*
 * Opens each of eight screens with setupActivity and checks that each has content, then shows four
 * dialogs owned by a ScanActivity and checks each is showing with content. Host.prepare runs
 * first. The fw.server property is set before the loop because HelpUtils.getFwServer reads it on
 * every call, and it is cleared at the end so later code sees the default server.
 */
package com.calvibex.audio.system;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import android.view.ViewGroup;

import com.calvibex.audio.system.dialog.InputDialog;
import com.calvibex.audio.system.dialog.LoadingDialog;
import com.calvibex.audio.system.dialog.PwdDialog;
import com.calvibex.audio.system.dialog.WaittingDialog;
import com.calvibex.audio.system.newactivity.ClassTimeActivity;
import com.calvibex.audio.system.newactivity.ControlActivity;
import com.calvibex.audio.system.newactivity.EqActivity;
import com.calvibex.audio.system.newactivity.FwDebugUpdateActivity;
import com.calvibex.audio.system.newactivity.FwUpdateActivity;
import com.calvibex.audio.system.newactivity.MenuActivity;
import com.calvibex.audio.system.newactivity.ScanActivity;
import com.calvibex.audio.system.newactivity.UpdateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void everyScreenAndDialogOpensWithItsLayout() {
        Host.prepare();
        // UpdateActivity asks the firmware server at once: a closed local port here.
        System.setProperty("fw.server", "http://127.0.0.1:9");
        Class<?>[] screens = {ScanActivity.class, MenuActivity.class, ControlActivity.class,
                ClassTimeActivity.class, EqActivity.class, FwUpdateActivity.class,
                FwDebugUpdateActivity.class, UpdateActivity.class};
        for (Class<?> screen : screens) {
            @SuppressWarnings("unchecked")
            Activity activity = Robolectric.setupActivity((Class<Activity>) screen);
            // android.R.id.content is the frame that setContentView fills, so a first child there
            // means the screen's layout was inflated.
            assertNotNull(screen.getSimpleName(), ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        }
        // A separate ScanActivity serves as the owner context for all four dialogs.
        ScanActivity scan = Robolectric.setupActivity(ScanActivity.class);
        Dialog[] dialogs = {new LoadingDialog(scan), new PwdDialog(scan), new InputDialog(scan), new WaittingDialog(scan)};
        for (Dialog dialog : dialogs) {
            dialog.show();
            assertTrue(dialog.getClass().getSimpleName(), dialog.isShowing());
            // Looked up through the dialog's own window, whose content frame holds the dialog's
            // layout.
            assertNotNull(((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0));
        }
        System.clearProperty("fw.server");
    }
}
