/* Stand-in for the com.chy.srlibrary swipe-menu list: only the members this app calls. */
package com.chy.srlibrary.slistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.chy.srlibrary.SwipeMenu;
import com.chy.srlibrary.SwipeMenuItem;
import com.chy.srlibrary.interfaceutil.SwipeMenuCreatorInterfaceUtil;

import java.util.List;

/**
 * A row swiped left by more than 40dp shows the creator's menu over the row's right side (drawn in
 * the list's overlay, so the row layouts stay untouched). Taps on the menu are handled here; any
 * other new touch closes it, as does a data change.
 */
public class SMListView extends ListView {

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreatorInterfaceUtil m_menuCreator;
    private OnMenuItemClickListener m_menuItemClickListener;
    private final int m_swipeDistance;
    private float m_downX;
    private float m_downY;
    private int m_downPosition = INVALID_POSITION;
    private boolean m_swiping = false;
    private boolean m_menuTouch = false;
    private LinearLayout m_menuView;
    private SwipeMenu m_menu;
    private int m_menuPosition = INVALID_POSITION;
    private ListAdapter m_adapter;
    private DataSetObserver m_observer;

    public SMListView(Context context) {
        this(context, null);
    }

    public SMListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_swipeDistance = (int) (40 * getResources().getDisplayMetrics().density);
    }

    public void setMenuCreator(SwipeMenuCreatorInterfaceUtil creator) {
        m_menuCreator = creator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        m_menuItemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        closeMenu();
        if (m_observer == null) {
            m_observer = new DataSetObserver() {
                @Override
                public void onChanged() {
                    closeMenu();
                }

                @Override
                public void onInvalidated() {
                    closeMenu();
                }
            };
        }
        if (m_adapter != null) {
            m_adapter.unregisterDataSetObserver(m_observer);
        }
        m_adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(m_observer);
        }
        super.setAdapter(adapter);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            m_swiping = false;
            m_menuTouch = m_menuView != null && isInMenu(ev);
            if (!m_menuTouch) {
                closeMenu();
            }
            m_downX = ev.getX();
            m_downY = ev.getY();
            m_downPosition = pointToPosition((int) m_downX, (int) m_downY);
        }
        if (m_menuTouch) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                m_menuTouch = false;
                if (action == MotionEvent.ACTION_UP) {
                    clickMenuAt(ev);
                }
            }
            return true;
        }
        if (m_swiping) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                m_swiping = false;
                if (action == MotionEvent.ACTION_UP) {
                    openMenu(m_downPosition);
                }
            }
            return true;
        }
        if ((action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) && isSwipe(ev)) {
            // The rows and the list's own tap handling see a cancel instead of the swipe.
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            if (action == MotionEvent.ACTION_UP) {
                openMenu(m_downPosition);
            } else {
                m_swiping = true;
            }
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        if (m_menuView != null) {
            placeMenu();
        }
    }

    private boolean isSwipe(MotionEvent ev) {
        float dx = m_downX - ev.getX();
        return m_menuCreator != null && m_downPosition != INVALID_POSITION
                && m_downPosition >= getHeaderViewsCount()
                && m_downPosition < getCount() - getFooterViewsCount()
                && dx > m_swipeDistance && dx > Math.abs(ev.getY() - m_downY);
    }

    private boolean isInMenu(MotionEvent ev) {
        return ev.getX() >= m_menuView.getLeft() && ev.getX() < m_menuView.getRight()
                && ev.getY() >= m_menuView.getTop() && ev.getY() < m_menuView.getBottom();
    }

    private void clickMenuAt(MotionEvent ev) {
        if (m_menuView == null || !isInMenu(ev)) {
            return;
        }
        float x = ev.getX() - m_menuView.getLeft();
        for (int i = 0; i < m_menuView.getChildCount(); i++) {
            View item = m_menuView.getChildAt(i);
            if (x >= item.getLeft() && x < item.getRight()) {
                item.performClick();
                return;
            }
        }
    }

    private void openMenu(int position) {
        closeMenu();
        SwipeMenu menu = new SwipeMenu(getContext());
        m_menuCreator.create(menu);
        List<SwipeMenuItem> items = menu.getMenuItems();
        if (items.isEmpty()) {
            return;
        }
        LinearLayout menuView = new LinearLayout(getContext());
        for (int i = 0; i < items.size(); i++) {
            SwipeMenuItem item = items.get(i);
            TextView button = new TextView(getContext());
            button.setGravity(Gravity.CENTER);
            button.setText(item.getTitle());
            button.setTextColor(item.getTitleColor());
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
            button.setBackground(item.getBackground());
            final int index = i;
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int menuPosition = m_menuPosition;
                    SwipeMenu shownMenu = m_menu;
                    if (m_menuItemClickListener != null) {
                        m_menuItemClickListener.onMenuItemClick(menuPosition, shownMenu, index);
                    }
                    closeMenu();
                }
            });
            menuView.addView(button, new LinearLayout.LayoutParams(item.getWidth(),
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        m_menuView = menuView;
        m_menu = menu;
        m_menuPosition = position;
        if (placeMenu()) {
            getOverlay().add(menuView);
        }
    }

    /** Lays the menu over the right side of its row; closes it when the row is off screen. */
    private boolean placeMenu() {
        View row = getChildAt(m_menuPosition - getFirstVisiblePosition());
        if (row == null) {
            closeMenu();
            return false;
        }
        int width = 0;
        for (int i = 0; i < m_menuView.getChildCount(); i++) {
            width += m_menuView.getChildAt(i).getLayoutParams().width;
        }
        m_menuView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(row.getHeight(), MeasureSpec.EXACTLY));
        m_menuView.layout(row.getRight() - width, row.getTop(), row.getRight(), row.getBottom());
        return true;
    }

    private void closeMenu() {
        if (m_menuView != null) {
            getOverlay().remove(m_menuView);
            m_menuView = null;
            m_menu = null;
            m_menuPosition = INVALID_POSITION;
        }
    }
}
