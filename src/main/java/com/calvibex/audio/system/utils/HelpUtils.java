/*
 * Static helpers and intent keys; DEVICE_NAME keys the device name that UpdateActivity passes on.
 */
package com.calvibex.audio.system.utils;

import android.content.Context;
import android.os.Build;

public class HelpUtils {
    public static final String DEVICE_NAME = "device_name";
    public static final String FW_UPDATE = "fw_update";
    public static final long ANIMATION_TIME = 500;

    /**
     * The firmware server; the fw.server setting points it elsewhere.
     */
    public static String getFwServer() {
        // The system property is read on every call, so ScreensTest can set it before opening
        // UpdateActivity and clear it afterwards.
        return System.getProperty("fw.server", "https://203.0.113.10");
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values to nearest. For example, 3 dp at
        // density 1.5 is 4.5, which becomes 5 rather than 4.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Huawei and Honor phones run EMUI.
     */
    public static boolean isEmui() {
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER) || "HONOR".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
