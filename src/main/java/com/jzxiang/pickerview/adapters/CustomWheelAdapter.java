/*
 * Supplies wheel item text from a list of strings copied in at construction, with the item count
 * equal to the list size. Constructors taking min, max, format and unit store those values, but
 * item text and count come only from the list.
 */
package com.jzxiang.pickerview.adapters;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class CustomWheelAdapter extends AbstractWheelTextAdapter {
    public static final int DEFAULT_MAX_VALUE = 9;
    private static final int DEFAULT_MIN_VALUE = 0;

    private int minValue;
    private int maxValue;
    private String format;
    private String unit;
    private List<String> m_list = new ArrayList<>();
    private float space = 0.1f;

    public CustomWheelAdapter(Context context,int min,int max,String format,String unit)
    {
        super(context);
        this.minValue = min;
        this.maxValue = max;
        this.format = format;
        this.unit = unit;
    }

    public CustomWheelAdapter(Context context,List<String> list){
        this(context,list,0);
    }


    public CustomWheelAdapter(Context context,List<String> list,int b){
        super(context);
        // addAll copies the elements, so later changes to the caller's list do not change the
        // wheel's items.
        m_list.addAll(list);
    }
    /**
     * Constructor
     *
     * @param context the current context
     */
    public CustomWheelAdapter(Context context) {
        this(context, DEFAULT_MIN_VALUE, DEFAULT_MAX_VALUE);
    }

    public CustomWheelAdapter(Context context, int minValue, int maxValue) {
        this(context, minValue, maxValue, null);
    }

    public CustomWheelAdapter(Context context, int minValue, int maxValue, String format) {
        this(context, minValue, maxValue, format, null);
    }

    @Override
    public CharSequence getItemText(int index) {
        // Indexes outside 0 to size minus one give null; with an empty list, index 0 already
        // returns null.
        if (index >= 0 && index < getItemsCount()) {
            return m_list.get(index);
        }
        return null;
    }

    @Override
    public int getItemsCount() {
       return m_list.size();
    }

    /**
     * Step value kept for callers; it is 0.1 unless setSpace changes it.
     */
    public float getSpace() {
        return space;
    }

    public void setSpace(float space) {
        this.space = space;
    }


}
