/* Stand-in for the com.jzxiang.pickerview wheel library: only the members this app calls. */
package com.jzxiang.pickerview.adapters;

import android.content.Context;

public abstract class AbstractWheelTextAdapter {
    protected Context m_context;

    protected AbstractWheelTextAdapter(Context context) {
        m_context = context;
    }

    public Context getContext() {
        return m_context;
    }

    public abstract CharSequence getItemText(int index);

    public abstract int getItemsCount();
}
