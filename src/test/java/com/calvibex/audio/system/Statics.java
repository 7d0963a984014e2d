package com.calvibex.audio.system;

import com.calvibex.audio.system.database.DataBase;
import com.calvibex.audio.system.utils.ToastUtil3;
import com.calvibex.blelibrary.BluetoothLeService;

import java.lang.reflect.Field;

/**
 * Robolectric keeps the app's static fields from one test to the next: clears the singletons.
 */
public class Statics {

    public static void reset() throws Exception {
        clear(DataBase.class, "dbManager");
        clear(BluetoothLeService.class, "mThis");
        clear(ToastUtil3.class, "toast");
        clear(ToastUtil3.class, "oldMsg");
    }

    /**
     * A renamed field throws NoSuchFieldException here, so the rename surfaces as a test error.
     */
    private static void clear(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        // The null receiver works only for static fields, and null only for non-primitive ones.
        field.set(null, null);
    }
}
