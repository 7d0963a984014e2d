/*
 * Builds a short toast around a custom inflated view and returns it without showing it, so callers
 * call show() on it.
 */
package com.calvibex.audio.system.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.calvibex.audio.system.R;

public class IToast {

    /**
     * A toast whose text sits in the toast_layout's toast_tv.
     */
    public static Toast show(String msg, Context context) {
        // Inflated with no parent because the Toast itself hosts the view.
        View view = LayoutInflater.from(context).inflate(R.layout.toast_layout, null);
        TextView textView = (TextView) view.findViewById(R.id.toast_tv);
        textView.setText(msg);
        Toast toast = new Toast(context);
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_SHORT);
        return toast;
    }
}
