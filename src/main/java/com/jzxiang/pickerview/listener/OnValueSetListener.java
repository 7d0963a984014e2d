/*
 * Callback that receives a chosen value as a single string through onDateSet.
 */
package com.jzxiang.pickerview.listener;

public interface OnValueSetListener {
    void onDateSet(String time);
}
