/* Stand-in for the com.chy.srlibrary swipe-menu library: only the members this app calls. */
package com.chy.srlibrary;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

public class SwipeMenuItem {
    private String m_title;
    private int m_titleColor = Color.WHITE;
    private int m_titleSize = 15;
    private Drawable m_background;
    private int m_width;

    public SwipeMenuItem(Context context) {
    }

    public String getTitle() {
        return m_title;
    }

    public void setTitle(String title) {
        m_title = title;
    }

    public int getTitleColor() {
        return m_titleColor;
    }

    public void setTitleColor(int color) {
        m_titleColor = color;
    }

    /** Title size in sp. */
    public int getTitleSize() {
        return m_titleSize;
    }

    public void setTitleSize(int sp) {
        m_titleSize = sp;
    }

    public Drawable getBackground() {
        return m_background;
    }

    public void setBackground(Drawable background) {
        m_background = background;
    }

    /** Width in px. */
    public int getWidth() {
        return m_width;
    }

    public void setWidth(int px) {
        m_width = px;
    }
}
