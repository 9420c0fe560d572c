/*
 * A ViewPager whose swipe paging can be switched off. While off it neither intercepts nor handles
 * touches, so drags reach the children and pages do not change.
 */
package com.jaldevio.commons.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ViewPagerEx extends ViewPager {
	public ViewPagerEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return swipeEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return swipeEnabled && super.onInterceptTouchEvent(event);
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    /**
     * Starts true, so the pager swipes like a plain ViewPager until setSwipeEnabled(false) is
     * called.
     */
    private boolean swipeEnabled = true;

}
