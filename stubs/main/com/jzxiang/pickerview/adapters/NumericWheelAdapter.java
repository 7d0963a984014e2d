/* Stand-in for the com.jzxiang.pickerview wheel library: only the members this app calls. */
package com.jzxiang.pickerview.adapters;

import android.content.Context;
import android.text.TextUtils;

/** Items min..max, formatted with format (plain number when null) plus unit. */
public class NumericWheelAdapter extends AbstractWheelTextAdapter {
    private final int m_minValue;
    private final int m_maxValue;
    private final String m_format;
    private final String m_unit;
    private String m_pointString;

    public NumericWheelAdapter(Context context, int min, int max, String format, String unit) {
        super(context);
        m_minValue = min;
        m_maxValue = max;
        m_format = format;
        m_unit = unit;
    }

    /** Once set, every item shows this text instead of its number. */
    public void setPointString(String s) {
        m_pointString = s;
    }

    @Override
    public CharSequence getItemText(int index) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        if (m_pointString != null) {
            return m_pointString;
        }
        int value = m_minValue + index;
        String text = m_format != null ? String.format(m_format, value) : Integer.toString(value);
        if (!TextUtils.isEmpty(m_unit)) {
            text += m_unit;
        }
        return text;
    }

    @Override
    public int getItemsCount() {
        return m_maxValue - m_minValue + 1;
    }
}
