/*
 * Shows a password prompt with a title and one confirm button. Tapping confirm, when a
 * ButtonClickListener is set, hands the edit text's content to sure and closes the dialog; the
 * interface's cancel is never called in this class.
 */
package com.calvibex.audio.system.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calvibex.audio.system.R;

public class PwdDialog extends Dialog {

    public interface ButtonClickListener {
        void sure(String pwd);

        void cancel();
    }

    private Button m_Sure;

    private EditText m_PwdEdixtText;

    private TextView m_TitleTextview;


    private String m_title = "";
    private String m_type = "";

    public PwdDialog(Context context) {
        super(context);
    }

    public PwdDialog(Context context, int theme) {
        super(context, theme);
    }

    public PwdDialog(Context context, String type) {
        super(context);
        this.m_type = type;
    }

    protected PwdDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    private ButtonClickListener m_buttonClickListener = null;

    public void setButtonClickListener(ButtonClickListener buttonClickListener) {
        m_buttonClickListener = buttonClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.pwd_dialog_layout);
        m_Sure = (Button) findViewById(R.id.sure);
        m_TitleTextview = (TextView) findViewById(R.id.title_textview);

        // m_title is read only here, so setTitle must be called before the dialog is first shown
        // to change the visible title.
        m_TitleTextview.setText(m_title);
        m_Sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != m_buttonClickListener) {
                    // m_PwdEdixtText is assigned later in onCreate, but the field is read at click
                    // time, after onCreate has finished.
                    String pwd = m_PwdEdixtText.getText().toString();
                    m_buttonClickListener.sure(pwd);
                    PwdDialog.this.dismiss();
                }
            }
        });
        m_PwdEdixtText = (EditText) findViewById(R.id.edit_text);

    }

    public void setTitle(String title) {
        m_title = title;
    }
}
