package com.chy.srlibrary;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Row holder of the device list; m_mac is empty on header and placeholder rows.
 */
public class ViewHolder {
    public RelativeLayout m_infoLayout;
    public RelativeLayout m_titleLayout;
    public TextView m_deviceTitle;
    public TextView m_deviceName;
    public ImageView m_signal;
    public ImageView m_arrow;
    /**
     * A new holder starts with an empty mac, matching a header or placeholder row until a device
     * row sets it.
     */
    public String m_mac = "";
    public boolean m_isSwipe = false;
}
