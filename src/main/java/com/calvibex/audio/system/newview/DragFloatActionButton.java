/*
 * A Button whose text turns white while pressed and goes back to color_bkg_new on release or
 * cancel, and which calls an optional CliclListener on each release.
 */
package com.calvibex.audio.system.newview;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.calvibex.audio.system.R;

public class DragFloatActionButton extends Button {

    private Context m_context = null;
    public DragFloatActionButton(Context context) {
        super(context);
        this.m_context = context;
    }

    public DragFloatActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.m_context = context;
    }

    public DragFloatActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.m_context = context;
    }

    private int lastX;
    private int lastY;
    private int parentWidth;
    private int parentHeight;
    private boolean isDrag;

    /**
     * Null until setCliclListener is called; a release then only changes the color.
     */
    private CliclListener m_cliclListener = null;

    public interface CliclListener {
        void onClick(View view);
    }

    public void setCliclListener(CliclListener cliclListener) {
        this.m_cliclListener = cliclListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
        // Masking drops the pointer index, so only the first finger's down and the last finger's
        // up match these cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK){
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                setTextColor(ContextCompat.getColor(m_context, R.color.white));
                break;
            case MotionEvent.ACTION_UP:
                setPressed(false);
                setTextColor(ContextCompat.getColor(m_context, R.color.color_bkg_new));
                // Fires on any ACTION_UP, wherever the finger is lifted, and in addition to any
                // OnClickListener that Button's own handling runs.
                if (m_cliclListener != null) {
                    m_cliclListener.onClick(this);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                setTextColor(ContextCompat.getColor(m_context, R.color.color_bkg_new));
                break;
        }
        // Button's own touch handling still runs for every event, keeping its pressed state and
        // click behavior.
        return super.onTouchEvent(event);
    }

    private boolean isNotDrag(){
        return !isDrag && (getX() == 0 || getX() == (parentWidth - getWidth()));
    }
}
