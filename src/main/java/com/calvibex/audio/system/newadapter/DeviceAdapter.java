/*
 * Backs a two-section device list: a header row, the remembered (history) devices, a second header
 * row, then devices found at runtime. History entries live in m_historyDeviceList, which always
 * holds at least two entries because the constructor, clearHistoryList and resetHistoryDevice seed
 * it with blank BleData placeholders that later merges fill in place. Found devices live in
 * m_deviceList. addDevice sends each found device either to its history entry, marking it active,
 * or to the found list. Names and signal values come from two MAC-keyed maps filled by addNameMap
 * and addSinalMap, which getView reads each time a row is drawn.
 */
package com.calvibex.audio.system.newadapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chy.srlibrary.ViewHolder;
import com.calvibex.audio.system.R;
import com.calvibex.audio.system.utils.BleData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceAdapter extends BaseAdapter {

    private Context m_context = null;
    /**
     * Devices found at runtime that have no history entry, shown from row history size + 2 onward.
     */
    private List<BleData> m_deviceList = new ArrayList<>();
    /**
     * Remembered devices, shown from row 1; entries with an empty MAC act as free slots and draw
     * as blank rows.
     */
    private List<BleData> m_historyDeviceList = new ArrayList<>();
    /**
     * Display names keyed by MAC; getView prefers these to BleData's own name for active history
     * rows and found rows.
     */
    private Map<String, String> m_nameMap = new HashMap<>();
    /**
     * Signal values keyed by MAC, stored as decimal strings and parsed back with Integer.parseInt
     * when a row is drawn.
     */
    private Map<String, String> m_signalMap = new HashMap<>();


    public DeviceAdapter(Context context) {
        this.m_context = context;
        // Two placeholders give the history section two rows before any history is loaded.
        for (int i=0; i<2; i++)
        {
            m_historyDeviceList.add(new BleData());
        }
    }

    /**
     * True when the MAC matches an active history entry or any found device; a match with an
     * inactive history entry alone gives false.
     */
    public boolean deviceIsActive(String mac)
    {
        boolean flag = false;
        for (int i=0; i<m_historyDeviceList.size(); i++)
        {
            BleData data = m_historyDeviceList.get(i);
            if (data.getMac() != null && data.getMac().equals(mac) && data.isActive())
            {
                flag = true;
                break;
            }
        }
        for (int i=0; i<m_deviceList.size(); i++)
        {
            BleData data = m_deviceList.get(i);
            if (data.getMac() != null && data.getMac().equals(mac))
            {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * Returns null for an index past the end; a negative index reaches List.get, which throws.
     */
    public BleData getHistoryData(int index)
    {
        if (index < m_historyDeviceList.size())
        {
            return m_historyDeviceList.get(index);
        }
        else
        {
            return null;
        }
    }

    /**
     * Merges into the history list without clearing it: each entry either overwrites the slot
     * findDeviceInList picks, reset to inactive, or is appended when no slot is found. A filled
     * slot is copied field by field, while an appended entry is the caller's own object.
     */
    public void addHistoryDevice(List<BleData> list) {
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                BleData data = list.get(i);
                int index = findDeviceInList(data.getMac());
                if (index != -1)
                {
                    BleData existing = m_historyDeviceList.get(index);
                    existing.setMac(data.getMac());
                    existing.setName(data.getName());
                    existing.setActive(false);
                }
                else
                {
                    m_historyDeviceList.add(data);
                }
            }
        }
        Log.d("", "");
    }

    /**
     * Same merge as addHistoryDevice, but onto a list first reset to two blank placeholders.
     * Example: with both placeholders empty and new MACs A, B, C, A fills slot 0, B slot 1, and C,
     * finding neither a match nor an empty slot, is appended at index 2.
     */
    public void resetHistoryDevice(List<BleData> list)
    {
        m_historyDeviceList.clear();
        for (int i=0; i<2; i++)
        {
            BleData data = new BleData();
            m_historyDeviceList.add(data);
        }
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                BleData data = list.get(i);
                int index = findDeviceInList(data.getMac());
                if (index != -1)
                {
                    BleData existing = m_historyDeviceList.get(index);
                    existing.setMac(data.getMac());
                    existing.setName(data.getName());
                    existing.setActive(false);
                }
                else
                {
                    m_historyDeviceList.add(data);
                }
            }
        }
        Log.d("", "");
    }

    /**
     * Returns the index of the first entry whose MAC equals mac or is empty, whichever comes
     * first, else -1. A free slot ahead of a matching entry therefore wins, and a null mac can
     * only land on an empty slot. getMac() is dereferenced, so entries must have non-null MACs.
     */
    public int findDeviceInList(String mac)
    {
        int index = -1;
        for (int i =0; i<m_historyDeviceList.size(); i++)
        {
            BleData data = m_historyDeviceList.get(i);
            if (data.getMac().equals(mac))
            {
                index = i;
                Log.d("","");
                break;
            }
            else if (data.getMac().length() == 0) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Marks every history entry with this address active. Only when none matches is the device
     * added to m_deviceList, and then only if no entry there holding a BluetoothDevice already has
     * the address. Nothing is marked inactive here.
     */
    public void addDevice(BluetoothDevice device) {
        int index = -1;
        for (int i = 0; i<m_historyDeviceList.size(); i++) {
            BleData data = m_historyDeviceList.get(i);
            if (data.getMac().equals(device.getAddress())) {
                data.setActive(true);
                index = i;
            }
        }
        if (index == -1) {


            for (int i = 0; i<m_deviceList.size(); i++){
                BleData data = m_deviceList.get(i);
                if (data != null && data.getBluetoothDevice() != null) {
                    if (data.getMac().equals(device.getAddress())) {
                        index = i;
                    }
                }
            }
            if (index == -1) {
                BleData data = new BleData(device, device.getAddress());
                m_deviceList.add(data);
            }
        }
    }

    /**
     * Replaces any earlier name for the MAC.
     */
    public void addNameMap(String mac, String name) {
        if (m_nameMap.containsKey(mac)) {
            m_nameMap.remove(mac);
        }
        m_nameMap.put(mac, name);
    }

    /**
     * Restores the two blank placeholders rather than leaving the history section empty.
     */
    public void clearHistoryList() {
        m_historyDeviceList.clear();
        for (int i=0; i<2; i++)
        {
            BleData data = new BleData();
            m_historyDeviceList.add(data);
        }
    }

    /**
     * Only the found section is emptied; history entries keep their active flags.
     */
    public void clearList() {
        m_deviceList.clear();
    }

    /**
     * position indexes m_deviceList directly, not adapter rows, so for a found-device row the
     * caller must subtract the history size plus 2.
     */
    public BluetoothDevice getDevice(int position) {
        return this.m_deviceList.get(position).getBluetoothDevice();
    }

    @Override
    public int getCount() {
        // Two header rows plus both lists. Example: 2 history slots and 3 found devices give 7
        // rows: 0 header, 1 to 2 history, 3 header, 4 to 6 found.
        return m_deviceList.size() +2 + m_historyDeviceList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Recycled rows keep their last state, so every branch below sets visibility, m_mac and
        // m_isSwipe again.
        if (convertView == null) {
            convertView = ((LayoutInflater)m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.new_device_adapter, null);
            holder = new ViewHolder();
            holder.m_infoLayout = (RelativeLayout)convertView.findViewById(R.id.device_info_layout);
            holder.m_titleLayout = (RelativeLayout)convertView.findViewById(R.id.device_title_layout);
            holder.m_deviceTitle = (TextView)convertView.findViewById(R.id.device_title);
            holder.m_deviceName = (TextView) convertView.findViewById(R.id.device_name);
            holder.m_signal = (ImageView)convertView.findViewById(R.id.signal);
            holder.m_arrow = (ImageView)convertView.findViewById(R.id.arrow);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder)convertView.getTag();
        }

        if (position == 0) {
            holder.m_infoLayout.setVisibility(View.INVISIBLE);
            holder.m_titleLayout.setVisibility(View.VISIBLE);
            holder.m_deviceTitle.setText(m_context.getString(R.string.history_device));
            holder.m_mac = "";
            holder.m_isSwipe = false;
        }else {
            holder.m_infoLayout.setVisibility(View.VISIBLE);
            holder.m_titleLayout.setVisibility(View.INVISIBLE);
        }

        // Rows 1 to history size show entry position - 1; m_isSwipe is true only for a history
        // entry that has a MAC.
        if (position != 0 && position < m_historyDeviceList.size()+1) {
            holder.m_infoLayout.setVisibility(View.VISIBLE);
            holder.m_titleLayout.setVisibility(View.INVISIBLE);
            BleData data = m_historyDeviceList.get(position-1);
            if (data.getMac() != null && data.getMac().length() != 0)
            {
                holder.m_deviceName.setText(data.getName());
                holder.m_mac = data.getMac();
                // Active entries replace BleData's name, set above, with the m_nameMap name or the
                // unknown label.
                if (data.isActive())
                {
                    holder.m_signal.setVisibility(View.VISIBLE);
                    holder.m_arrow.setAlpha(1.0f);
                    String name = m_nameMap.get(data.getMac());
                    if (name != null && name.length() > 0) {
                        holder.m_deviceName.setText(name);
                    } else {
                        holder.m_deviceName.setText(R.string.unknow);
                    }
                    holder.m_deviceName.setTextColor(ContextCompat.getColor(m_context, R.color.white));

                    // The image is set only when a value was recorded; otherwise the recycled
                    // view's previous image stays.
                    if (m_signalMap.containsKey(data.getMac())) {
                        int value = Integer.parseInt(m_signalMap.get(data.getMac()));
                        holder.m_signal.setBackgroundResource(getSignalImage(value));
                    }
                }
                else
                {
                    // Inactive entries keep BleData's name, hide the signal and dim the arrow to
                    // half opacity.
                    holder.m_signal.setVisibility(View.INVISIBLE);
                    holder.m_arrow.setAlpha(0.5f);
                    holder.m_deviceName.setTextColor(ContextCompat.getColor(m_context, R.color.new_pull_text_color));
                }
                holder.m_isSwipe = true;
            }
            else
            {
                // Empty placeholder slot: both layouts hidden, leaving a blank row that still
                // takes its space.
                holder.m_infoLayout.setVisibility(View.INVISIBLE);
                holder.m_titleLayout.setVisibility(View.INVISIBLE);
                holder.m_mac = "";
                holder.m_isSwipe = false;
            }
        }

        // Second header sits right after the last history row.
        if (position == m_historyDeviceList.size()+1) {
            holder.m_infoLayout.setVisibility(View.INVISIBLE);
            holder.m_titleLayout.setVisibility(View.VISIBLE);
            holder.m_deviceTitle.setText(m_context.getString(R.string.new_device));
            holder.m_mac = "";
            holder.m_isSwipe = false;
        }



        if (position >= m_historyDeviceList.size()+1+1) {
            // Example: with 2 history slots, row 4 maps to index 0 of m_deviceList.
            int index = position - (m_historyDeviceList.size()+1+1);
            if (index >= 0 && index < m_deviceList.size()) {
                BleData data = m_deviceList.get(index);
                holder.m_mac = data.getMac();
                holder.m_signal.setVisibility(View.VISIBLE);
                holder.m_arrow.setAlpha(1.0f);
                holder.m_deviceName.setTextColor(ContextCompat.getColor(m_context, R.color.white));
                // The name lookup uses the BluetoothDevice address, while the signal lookup below
                // uses BleData's MAC.
                String name = m_nameMap.get(data.getBluetoothDevice().getAddress());
                if (name != null && name.length() > 0) {
                    holder.m_deviceName.setText(name);
                } else {
                    holder.m_deviceName.setText(R.string.unknow);
                }
                if (m_signalMap.containsKey(data.getMac())) {
                    int value = Integer.parseInt(m_signalMap.get(data.getMac()));
                    holder.m_signal.setBackgroundResource(getSignalImage(value));
                }
            }
            holder.m_isSwipe = false;
        }
        return convertView;
    }

    /**
     * Stores the value as a string, replacing any earlier one for the MAC.
     */
    public void addSinalMap(String mac, int value) {
         m_signalMap.remove(mac);
         m_signalMap.put(mac, String.valueOf(value));
    }

    /**
     * Maps a value to one of five images in bands 20 wide: 80 and up gives signal_0, and below 20,
     * negatives included, gives signal_4. Example: 65 fails >= 80 and passes >= 60, so signal_1.
     */
    private int getSignalImage(int value) {
        if (value >= 80) {
            return R.drawable.signal_0;
        } else if (value >= 60 && value < 80) {
            return R.drawable.signal_1;
        } else if (value >= 40 && value <60) {
            return R.drawable.signal_2;
        } else if (value >= 20 && value < 40) {
            return R.drawable.signal_3;
        } else {
            return R.drawable.signal_4;
        }
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

}
