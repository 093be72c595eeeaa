/*
 * A ViewPager whose swiping can be switched off: while pagingEnabled is false, both touch hooks
 * return false without calling ViewPager's own handling.
 */
package de.zenverio.freizeitparkcheck.setup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager, bei dem das Wischen abgeschaltet werden kann; die Seiten wechseln dann nur über
 * setCurrentItem.
 */
public class NonScrollViewPager extends ViewPager {

    /**
     * Starts as true, so the pager behaves like a normal ViewPager until setPagingEnabled(false)
     * is called.
     */
    private boolean pagingEnabled = true;

    public NonScrollViewPager(Context context) {
        super(context);
    }

    public NonScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When disabled, ViewPager never sees the touch, and returning false reports the event as
        // unhandled.
        return pagingEnabled && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Not intercepting lets the child views on the page still receive touches while paging is
        // off.
        return pagingEnabled && super.onInterceptTouchEvent(ev);
    }
}
