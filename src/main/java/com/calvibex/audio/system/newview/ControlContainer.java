/*
 * Stacks its children in one column and lets the user drag that column vertically, keeping the
 * scroll offset between 0 and the content height minus the visible height held in mScreenHeight.
 * onMeasure and onLayout agree on the column: each child's top margin comes before it and heights
 * are summed. onTouchEvent moves the content with scrollBy while the finger moves and starts a
 * Scroller animation on release. computeScroll advances that animation and clears isScrolling at
 * its end, which keeps touches out of the drag handling until then.
 */
package com.calvibex.audio.system.newview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Scroller;

import com.calvibex.audio.system.utils.HelpUtils;

public class ControlContainer extends ViewGroup {

    int mWidth = 0;
    int mHeight = 0;
    private int mScrollStart;
    private int mScrollEnd;
    private Scroller mScroller;
    private VelocityTracker velocityTracker;
    private int distanceY;
    private float downY;
    private float curY;
    private boolean isScrolling;
    private int mLastY;
    private int mScreenHeight;
    private VelocityTracker mVelocityTracker;

    public ControlContainer(Context context) {
        super(context);
        init(context);
    }

    public ControlContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ControlContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public ControlContainer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * mScreenHeight is the display height less 70 dp, the height treated as visible when clamping
     * scrolls.
     */
    private void init(Context context) {
        this.mScroller = new Scroller(context);
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        mScreenHeight = dm.heightPixels - HelpUtils.dip2px(context, 70.0f);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are placed at x = 0, so neither leftMargin nor padding moves them.
        int count = getChildCount();
        int bottom = 0;
        int top = 0;
        for (int i =0; i<count; i++) {
            View childView = getChildAt(i);
            int w = childView.getMeasuredWidth();
            int h = childView.getMeasuredHeight();
            LayoutParams lp = childView.getLayoutParams();
            int topMargin = ((CustomLayoutParams)lp).topMargin;
            int leftMargin = ((CustomLayoutParams)lp).leftMargin;
            Log.d("","");
            // Each child starts below the previous one and its own top margin.
            bottom = top + topMargin + h;
            childView.layout(0, top+topMargin, 0+w, bottom);
            top = top + h + topMargin;
        }
        Log.d("scrolldebug", "bootom = " + bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is the widest visible child and height is the sum of visible child heights and
        // their top margins, as onLayout stacks them. Both are padded.
        int count = getChildCount();
        int maxWidth = 0;
        int maxHeight = 0;
        for (int index = 0; index < count; index++)
        {
            View child = getChildAt(index);
            if (child.getVisibility() != GONE)
            {
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
                maxWidth = Math.max(maxWidth, child.getMeasuredWidth());
                maxHeight += child.getMeasuredHeight() + ((CustomLayoutParams)child.getLayoutParams()).topMargin;
            }
        }

        setMeasuredDimension(maxWidth+getPaddingLeft()+getPaddingRight(), maxHeight+getPaddingTop()+getPaddingBottom());
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Children inflated from XML get margin-aware params, which onLayout and onMeasure cast to
        // CustomLayoutParams.
        return new CustomLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new CustomLayoutParams(p);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Children added without params fill the container in both directions.
        return new CustomLayoutParams(MarginLayoutParams.MATCH_PARENT, MarginLayoutParams.MATCH_PARENT);
    }

    public static class CustomLayoutParams extends MarginLayoutParams {


        public CustomLayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public CustomLayoutParams(int width, int height) {
            super(width, height);
        }

        public CustomLayoutParams(LayoutParams source) {
            super(source);
        }
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        // Rejecting other params makes ViewGroup convert them through
        // generateLayoutParams(LayoutParams), so the casts elsewhere hold.
        return p instanceof CustomLayoutParams;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While an animated scroll runs, events bypass this handling, so a touch cannot start a
        // drag until computeScroll sees the animation finish.
        if (isScrolling)
            return super.onTouchEvent(event);

        int action = event.getAction();
        int y = (int) event.getY();

        obtainVelocity(event);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mScrollStart = getScrollY();
                mLastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
                // Moving the finger up gives a positive dy and scrolls the content up. Example: at
                // scrollY 100, a 150 px downward move gives dy -150, clamped to -100, landing at
                // 0.
                int dy = mLastY - y;
                int scrollY = getScrollY();
                if(dy < 0 && scrollY + dy < 0){
                    dy = -scrollY;
                }
                // The upper bound is the content height minus mScreenHeight.
                if(dy > 0 && scrollY + dy > getHeight() - mScreenHeight){
                    dy = getHeight() - mScreenHeight - scrollY;
                }
                scrollBy(0, dy);
                mLastY = y;
                break;
            case MotionEvent.ACTION_UP:
                // The drag distance since ACTION_DOWN sets the length of the follow-up animated
                // scroll, which stops at 0 and at getHeight() minus mScreenHeight as a drag does.
                mScrollEnd = getScrollY();
                // Example: a drag from scrollY 0 to 200 with room up to 300 starts a 100 px
                // animation ending at 300; with room up to 600 it animates a further 200 to 400.
                int dScrollY = mScrollEnd - mScrollStart;
                Log.e("scrolldebug", " dScrollY = " + dScrollY);
                if (dScrollY < 0) {
                    if(getScrollY() + dScrollY < 0){
                        mScroller.startScroll(0, getScrollY(), 0, -getScrollY());
                    }else{
                        mScroller.startScroll(0, getScrollY(), 0, dScrollY);
                    }
                }else {
                    if(dScrollY > 0 && getScrollY() + dScrollY > getHeight() - mScreenHeight){
                        mScroller.startScroll(0, getScrollY(), 0, getHeight() - mScreenHeight - getScrollY());
                    }else {
                        mScroller.startScroll(0, getScrollY(), 0, dScrollY);
                    }
                }
                // Set even for a zero-length animation; computeScroll clears it once the Scroller
                // reports the animation finished.
                isScrolling = true;
                postInvalidate();
                recycleVelocity();
                break;
        }

        return true;
    }



    @Override
    public void computeScroll() {
        super.computeScroll();
        // Each frame scrolls to the Scroller's current Y and requests another frame until the
        // animation ends.
        if (mScroller.computeScrollOffset()) {
            scrollTo(0, mScroller.getCurrY());
            postInvalidate();
        }else {
            isScrolling = false;
        }
    }

    private int getVelocity() {
        mVelocityTracker.computeCurrentVelocity(1000);
        return (int) mVelocityTracker.getYVelocity();
    }

    private void recycleVelocity() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    /**
     * The tracker is created lazily on the first event after a release and given each event that
     * reaches the drag handling; recycleVelocity frees it on ACTION_UP.
     */
    private void obtainVelocity(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
    }


}
