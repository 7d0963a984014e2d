/*
 * Keeps a list of activities with no repeats, which exit finishes one by one before emptying it.
 * UpdateActivity casts the application context to App to read m_deviceName.
 */
package com.calvibex.audio.system;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the open screens and the name of the connected device.
 */
public class App extends Application {

    public String m_deviceName = "";

    private List<Activity> m_activityList = new ArrayList<>();

    public void addActivity(Activity activity) {
        if (!m_activityList.contains(activity)) {
            m_activityList.add(activity);
        }
    }

    public void exit() {
        for (Activity activity : m_activityList) {
            activity.finish();
        }
        // The list is emptied after the loop, so a later exit finds nothing left to finish.
        m_activityList.clear();
    }
}
