package com.jzxiang.pickerview.adapters;

import android.content.Context;
import android.text.TextUtils;

/**
 * Numeric Wheel adapter.
 */
public class UnitWheelAdapter extends AbstractWheelTextAdapter {
    public static final int DEFAULT_MAX_VALUE = 9;
    private static final int DEFAULT_MIN_VALUE = 0;

    private int minValue;
    private int maxValue;
    private String format;
    private String unit;
    private float space = 0.1f;

    public UnitWheelAdapter(Context context,int min,int max,String format,String unit)
    {
        super(context);
        this.minValue = min;
        this.maxValue = max;
        this.format = format;
        this.unit = unit;
    }

    /**
     * Constructor
     *
     * @param context the current context
     */
    public UnitWheelAdapter(Context context) {
        this(context, DEFAULT_MIN_VALUE, DEFAULT_MAX_VALUE);
    }

    /**
     * Constructor
     *
     * @param context  the current context
     * @param minValue the wheel min value
     * @param maxValue the wheel max value
     */
    public UnitWheelAdapter(Context context, int minValue, int maxValue) {
        this(context, minValue, maxValue, null);
    }

    /**
     * Constructor
     *
     * @param context  the current context
     * @param minValue the wheel min value
     * @param maxValue the wheel max value
     * @param format   the format string
     */
    public UnitWheelAdapter(Context context, int minValue, int maxValue, String format) {
        this(context, minValue, maxValue, format, null);
    }

    @Override
    public CharSequence getItemText(int index) {
        if (index >= 0 && index < getItemsCount()) {
            // Computed in float and written with the given format, or with one decimal when none
            // is given, so minValue 0, space 0.1, index 9 gives "0.9", not a long fraction.
            String number = String.format(TextUtils.isEmpty(format) ? "%.1f" : format, minValue + index*space);
            if (!TextUtils.isEmpty(unit)) {
                number += unit;
            }
            return number;
        }
        return null;
    }

    @Override
    public int getItemsCount() {
        // Truncates to int: min 0, max 9, space 0.1 gives about 91 items; a space of zero divides
        // to infinity and casts to Integer.MAX_VALUE.
        return  (int) ((maxValue - minValue)/space + 1);
    }

    public float getSpace() {
        return space;
    }

    public void setSpace(float space) {
        this.space = space;
    }


}
