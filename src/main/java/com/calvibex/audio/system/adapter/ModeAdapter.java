/*
 * Supplies a list view with one row per string in the model_list array resource, copied once in
 * the constructor into m_list. getCount sizes the list from that copy, and getView writes the
 * string into the mode_name text of a model_item row, reusing a recycled row when one is offered.
 */
package com.calvibex.audio.system.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calvibex.audio.system.R;

import java.util.ArrayList;
import java.util.List;

public class ModeAdapter extends BaseAdapter {

    private Context m_context = null;
    private List<String> m_list = new ArrayList<>();

    public ModeAdapter(Context context){
        m_context = context;
        String[] modeNames = m_context.getResources().getStringArray(R.array.model_list);
        for(int i = 0;i < modeNames.length;i++){
            m_list.add(modeNames[i]);
        }
    }


    @Override
    public int getCount() {
        return m_list.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflating with a null parent means model_item's layout parameters are not applied
        // against the list; recycled rows skip inflation and only get new text.
        if(convertView == null) {
            convertView = LayoutInflater.from(m_context).inflate(R.layout.model_item, null);
        }
        TextView modeName = (TextView) convertView.findViewById(R.id.mode_name);
        modeName.setText(m_list.get(position));
        return convertView;
    }
}
