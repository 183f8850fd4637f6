/*
 * A ViewPager that never handles touch, so swipes can't change the page. Code has to switch pages
 * through setCurrentPage.
 */
package com.alderen.mobile.android.lib.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 不能滑动的ViewPager: pages change only through setCurrentPage.
 */
public class CusViewPager extends ViewPager {

    public CusViewPager(Context context) {
        super(context);
    }

    public CusViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCurrentPage(int index, boolean smoothScroll) {
        setCurrentItem(index, smoothScroll);
    }

    /**
     * Returning false here and in onTouchEvent leaves every gesture to the child pages, and the
     * pager itself never drags.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // 禁止滑动
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }
}
