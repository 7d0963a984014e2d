/*
 * Runs under Robolectric with native graphics. It calls Host.prepare before anything else, then
 * finds the launcher activity through the package manager and takes it through create and resume
 * with setup. It calls Host.advance with 1500 before the AudioDevice advertises and with 100
 * after. It then draws the decor view into an ARGB bitmap and writes it as a PNG.
 */
package com.calvibex.audio.system;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.AudioDevice;
import standin.Host;

/**
 * Starts the app as the launcher does, with one stand-in device in range, and saves the screen
 * to target/start.png. Run it with the README's start command; it is not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Host.prepare();
        AudioDevice device = new AudioDevice("00:11:22:33:44:55", "Classroom 1");
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Class.forName on the launcher component's name finds the entry activity without naming
        // it in the code; the cast needs the unchecked suppression.
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();
        Host.advance(1500);
        device.advertise();
        Host.advance(100);

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size, and the view draws itself into it through a
        // Canvas.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative, so the file lands under the working directory's target folder,
        // which must already exist for FileOutputStream to open it; the quality of 100 is ignored
        // for lossless PNG.
        File file = new File("target/start.png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Started " + main.getSimpleName() + ", screen saved to " + file.getAbsolutePath());
    }
}
