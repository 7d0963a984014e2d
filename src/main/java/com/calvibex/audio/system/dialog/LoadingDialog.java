/*
 * Shows a loading dialog whose PullHead indicator is filled from 0 toward 1 by a Timer started in
 * onCreate. The timer runs on its own thread, so each tick posts the update to the owning
 * ScanActivity's UI thread, where the view may be changed. dismiss closes the dialog and stops the
 * timer.
 */
package com.calvibex.audio.system.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;

import com.calvibex.audio.system.R;
import com.calvibex.audio.system.newactivity.ScanActivity;
import com.calvibex.audio.system.newview.PullHead;

import java.util.Timer;
import java.util.TimerTask;

public class LoadingDialog extends Dialog {


    private PullHead m_pullHead = null;
    private float m_progress = 0;
    private Timer m_timer = null;

    private ScanActivity m_activity = null;

    public LoadingDialog(Context context) {
        super(context);
        // Every constructor casts the context to ScanActivity, so building this dialog from any
        // other context throws ClassCastException.
        m_activity = (ScanActivity) context;
    }

    public LoadingDialog(Context context, int theme) {
        super(context, theme);
        m_activity = (ScanActivity) context;
    }

    public LoadingDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        m_activity = (ScanActivity) context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.loading_dialog_layout);
        m_pullHead = (PullHead) findViewById(R.id.pull_head);
        m_pullHead.setPointColor(Color.WHITE);
        m_pullHead.setDuration(600);
        // Ticks every 5 ms after a 10 ms delay. Progress rises by 0.05 per tick, so it stops
        // updating after about 20 ticks (around 100 ms). dismiss cancels the timer.
        m_timer = new Timer();
        m_timer.schedule(new TimerTask() {
            @Override
            public void run() {
                m_activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs only on the UI thread, so m_progress is changed by one thread; once
                        // it reaches 1 the view keeps its last value while ticks continue until
                        // dismiss.
                        m_progress += 0.05;
                        if (m_progress < 1) {
                            m_pullHead.setProgress(m_progress);
                        }
                    }
                });

            }
        }, 10, 5);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The timer is null until onCreate runs, so dismissing a dialog that was never shown skips
        // the cancel.
        if (m_timer != null) {
            m_timer.cancel();
        }
        Log.d("", "");
    }
}
