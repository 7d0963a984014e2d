/* Stand-in for the com.chy.srlibrary swipe-menu list used inside PRLayoutView: only the members this app calls. */
package com.chy.srlibrary.slistview;

import android.content.Context;
import android.util.AttributeSet;

public class SMRListView extends SMListView {

    public SMRListView(Context context) {
        super(context);
    }

    public SMRListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
