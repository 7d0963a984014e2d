package com.calvibex.audio.system.utils;

/**
 * One class period: its "HH:MM-HH:MM" label and its start in minutes since midnight.
 */
public class ClassTime {
    private String m_time;
    private int m_startTime;
    /**
     * Starts unchecked.
     */
    private boolean m_check = false;

    public ClassTime(String time, int startTime) {
        m_time = time;
        // For example, "08:00-08:45" starts at 480 (8 × 60) and "09:05-09:50" at 545.
        m_startTime = startTime;
    }

    public String getTime() {
        return m_time;
    }

    public int getStartTime() {
        return m_startTime;
    }

    public boolean isCheck() {
        return m_check;
    }

    public void setCheck(boolean check) {
        m_check = check;
    }
}
