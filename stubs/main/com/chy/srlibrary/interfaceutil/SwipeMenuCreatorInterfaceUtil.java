/* Stand-in for the com.chy.srlibrary swipe-menu library: only the members this app calls. */
package com.chy.srlibrary.interfaceutil;

import com.chy.srlibrary.SwipeMenu;

public interface SwipeMenuCreatorInterfaceUtil {
    void create(SwipeMenu menu);
}
