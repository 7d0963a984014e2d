/*
 * Checks that showing a LoadingDialog starts exactly one new thread named with the Timer- prefix
 * that java.util.Timer gives its threads. It then checks that dismiss lets that thread end within
 * two seconds.
 */
package com.calvibex.audio.system.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.calvibex.audio.system.R;
import com.calvibex.audio.system.Statics;
import com.calvibex.audio.system.newactivity.ScanActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class LoadingDialogTest {

    @Before
    public void setUp() throws Exception {
        Statics.reset();
        Host.prepare();
    }

    @Test
    public void dismissEndsTheProgressTimer() throws Exception {
        LoadingDialog dialog = new LoadingDialog(Robolectric.setupActivity(ScanActivity.class), R.style.Translucent_NoTitle);
        // Threads alive before show are subtracted, leaving only threads that appeared during
        // show.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        dialog.show();
        Set<Thread> timers = new HashSet<>(Thread.getAllStackTraces().keySet());
        timers.removeAll(before);
        timers.removeIf(thread -> !thread.getName().startsWith("Timer-"));
        assertEquals(1, timers.size());
        dialog.dismiss();
        Thread timer = timers.iterator().next();
        // join waits at most 2000 ms; a thread still alive after that fails the assertion.
        timer.join(2000);
        assertFalse(timer.isAlive());
    }
}
