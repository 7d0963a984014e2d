/*
 * Stand-in for the parts of Android that Robolectric leaves to its caller: what a user grants, the
 * phone's Download folder and how Android binds the app's Bluetooth service. Used by the start
 * command and the tests.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.os.Environment;
import android.os.Looper;

import com.calvibex.blelibrary.BluetoothLeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

public class Host {

    /**
     * Grants the permissions the app asks for, switches Bluetooth on, gives the phone its
     * Download folder and makes bindService hand over a running BluetoothLeService.
     */
    public static BluetoothLeService prepare() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.INTERNET,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS).mkdirs();
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        // onBind gets a null Intent here, where Android passes the one given to bindService, and
        // every bind receives this same binder.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, BluetoothLeService.class), service.onBind(null));
        return service;
    }

    /**
     * Lets the main thread run what is due within the given time.
     */
    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
