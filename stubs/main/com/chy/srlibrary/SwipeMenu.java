/* Stand-in for the com.chy.srlibrary swipe-menu library: only the members this app calls. */
package com.chy.srlibrary;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class SwipeMenu {
    private final Context m_context;
    private final List<SwipeMenuItem> m_items = new ArrayList<>();

    public SwipeMenu(Context context) {
        m_context = context;
    }

    public Context getContext() {
        return m_context;
    }

    public void addMenuItem(SwipeMenuItem item) {
        m_items.add(item);
    }

    public List<SwipeMenuItem> getMenuItems() {
        return m_items;
    }
}
