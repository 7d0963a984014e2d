/*
 * Shows a dialog for choosing a start and end time, with two time buttons plus cancel and confirm.
 * It only reports taps: tapping a time button calls startClick or endClick on the
 * ButtonClickListener, and the caller writes times back with setStartTime or setEndTime, whose
 * button text confirm later reads. Confirm passes both texts to the two-argument sure and closes
 * the dialog when neither is empty, and otherwise shows an error toast. The title given to
 * setTitle is read once in onCreate.
 */
package com.calvibex.audio.system.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.calvibex.audio.system.R;

public class InputDialog extends Dialog {

    /**
     * Of these, this class calls only sure(String, String), cancel, startClick and endClick.
     */
    public interface ButtonClickListener {
        void sure(String time);

        void sure(String startTime,String endTime);

        void cancel();


        void startClick();

        void endClick();
    }

    private Button m_startTime;
    private Button m_endTime;
    private Button m_Cancel;
    private Button m_Sure;
    private View m_Helper;

    private TextView m_TitleTextview;


    private String m_title = "";
    private String m_type = "";

    public InputDialog(Context context) {
        super(context);
    }

    public InputDialog(Context context, int theme) {
        super(context, theme);
    }

    public InputDialog(Context context, String type) {
        super(context);
        this.m_type = type;
    }

    protected InputDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    private ButtonClickListener m_buttonClickListener = null;

    public void setButtonClickListener(ButtonClickListener buttonClickListener) {
        m_buttonClickListener = buttonClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.input_dialog_layout);
        m_startTime = (Button) findViewById(R.id.start_time);
        m_endTime = (Button) findViewById(R.id.end_time);
        m_Cancel = (Button) findViewById(R.id.cancel);
        m_Sure = (Button) findViewById(R.id.sure);
        m_TitleTextview = (TextView) findViewById(R.id.title_textview);

        // m_title is read only here, so setTitle must come before the dialog is first shown; a
        // later call changes the field but not the visible text.
        m_TitleTextview.setText(m_title);

        m_Cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, cancel does nothing at all, not even dismiss.
                if (null != m_buttonClickListener) {
                    m_buttonClickListener.cancel();
                    InputDialog.this.dismiss();
                }
            }
        });
        m_Sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != m_buttonClickListener) {
                    String time = m_startTime.getText().toString();
                    String endTime = m_endTime.getText().toString();
                    // Both buttons must hold text: a start of 08:00 with an empty end shows
                    // error_time and keeps the dialog open.
                    if(time.length() > 0 && endTime.length() > 0) {
                        m_buttonClickListener.sure(m_startTime.getText().toString(),
                                m_endTime.getText().toString());
                        InputDialog.this.dismiss();
                    }else{
                        Toast.makeText(getContext(),R.string.error_time,Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        m_startTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(m_buttonClickListener != null){
                    m_buttonClickListener.startClick();
                }
            }
        });
        m_endTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(m_buttonClickListener != null){
                    m_buttonClickListener.endClick();
                }
            }
        });

    }

    public void setTitle(String title) {
        m_title = title;
    }

    /**
     * Writes to a button looked up in onCreate, so this and setEndTime work only after the dialog
     * has been created; before that the button field is null.
     */
    public void setStartTime(String startTime){
        m_startTime.setText(startTime);
    }

    public void setEndTime(String endTime){
        m_endTime.setText(endTime);
    }
}
