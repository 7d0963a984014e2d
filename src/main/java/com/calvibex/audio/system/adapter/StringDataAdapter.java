/*
 * Binds a list of ClassTime entries to rows that show a start and end time split into hour and
 * minute fields, a label from the class_name array, and a button. A check-mode flag picks the
 * button background: the checked or unchecked image from each entry's isCheck, or a plain point
 * image when check mode is off. Taps on the button are forwarded by position to a CheckButtonClick
 * callback set through setCheckButtonClick. The adapter also records a row height the first time
 * an already measured row passes through getView.
 */
package com.calvibex.audio.system.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.calvibex.audio.system.R;
import com.calvibex.audio.system.utils.ClassTime;

import java.util.List;

public class StringDataAdapter extends BaseAdapter {

    private Context m_context;
    /**
     * Held by reference, not copied, so changes the caller makes to this list show once the list
     * is redrawn.
     */
    private List<ClassTime> m_dataList;
    private String[] m_className = null;
    /**
     * Read only in getView, so a setCheckMode change appears on rows as they are next bound.
     */
    private boolean m_checkMode = false;
    /**
     * Stays 0 until a row that has already been measured is bound; getItemHeight returns 0 until
     * then.
     */
    private int m_itemHeight = 0;
    private CheckButtonClick m_checkButtonClick = null;

    public StringDataAdapter(Context context, List<ClassTime> list) {
        this.m_context = context;
        this.m_dataList = list;
        m_className = m_context.getResources().getStringArray(R.array.class_name);
    }

    public interface CheckButtonClick{
        void check(int position);
    }

    public void setCheckButtonClick(CheckButtonClick checkButtonClick){
        m_checkButtonClick = checkButtonClick;
    }

    @Override
    public int getCount() {
        return m_dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return m_dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(m_context)
                    .inflate(R.layout.item, null);
            viewHolder = new ViewHolder();

            viewHolder.startHour = (TextView) convertView
                    .findViewById(R.id.start_hour);
            viewHolder.startMinute = (TextView) convertView
                    .findViewById(R.id.start_minute);
            viewHolder.indexTitle = (TextView) convertView
                    .findViewById(R.id.index_title);
            viewHolder.endHour = (TextView) convertView
                    .findViewById(R.id.end_hour);
            viewHolder.endMinute = (TextView) convertView
                    .findViewById(R.id.end_minute);
            viewHolder.button = (Button)convertView.findViewById(R.id.sure_button);


            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // A freshly inflated row has not been measured yet, so its height reads 0 and this check
        // repeats on later calls; the first non-zero height seen is kept and never replaced.
        if(m_itemHeight == 0){
            m_itemHeight = convertView.getMeasuredHeight();

        }

        // Expects a time like 08:00-08:45: splitting on - gives 08:00 and 08:45, and each then
        // splits on : into 08 and 00, 08 and 45. Any part not in this shape leaves its text fields
        // untouched.
        ClassTime classTime = m_dataList.get(position);
        String time = classTime.getTime();
        String[] timeFull = time.split("-");
        if(timeFull.length == 2){
            String start = timeFull[0];
            String end = timeFull[1];
            String[] startTime = start.split(":");
            String[] endTime = end.split(":");
            if(startTime.length == 2){
                viewHolder.startHour.setText(startTime[0]);
                viewHolder.startMinute.setText(startTime[1]);
            }

            if(endTime.length == 2){
                viewHolder.endHour.setText(endTime[0]);
                viewHolder.endMinute.setText(endTime[1]);
            }
        }

        // Rows past the end of the class_name array get no label set.
        if(position < m_className.length) {
            viewHolder.indexTitle.setText(m_className[position]);
        }
        if(m_checkMode){
            if(classTime.isCheck()){
                viewHolder.button.setBackgroundResource(R.drawable.class_check);
            }else{
                viewHolder.button.setBackgroundResource(R.drawable.class_uncheck);
            }
        }else{
            viewHolder.button.setBackgroundResource(R.drawable.class_point_normal);
        }
        // The listener is replaced on every bind so a recycled button reports the position it now
        // shows, not the one it was first created for.
        viewHolder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(m_checkButtonClick != null){
                    m_checkButtonClick.check(position);
                }
            }
        });

        return convertView;
    }

    private class ViewHolder {
        TextView startHour;
        TextView startMinute;
        TextView endHour;
        TextView endMinute;
        TextView indexTitle;
        Button button;
    }

    public boolean isCheckMode() {
        return m_checkMode;
    }

    public void setCheckMode(boolean checkMode) {
        m_checkMode = checkMode;
    }

    public int getItemHeight() {
        return m_itemHeight;
    }
}
