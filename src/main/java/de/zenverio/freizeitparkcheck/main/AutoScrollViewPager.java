/*
 * Pages forward by itself on the main thread: a Runnable posted to a main-looper Handler moves to
 * the next page and reposts itself every interval milliseconds. startAutoScroll arms it, touches
 * pause it while a finger is down, and detaching from the window removes it. Without cycle the
 * paging stops at the last page instead of wrapping to the first.
 */
package de.zenverio.freizeitparkcheck.main;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager, der nach einem Intervall von selbst zur nächsten Seite blättert.
 */
public class AutoScrollViewPager extends ViewPager {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private long interval = 1500;
    private boolean cycle = true;
    private boolean stopScrollWhenTouch = true;
    private boolean autoScroll = false;

    private final Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            // With no adapter or a single page nothing moves, but the runnable still reposts, so
            // paging resumes once more pages arrive.
            if (getAdapter() != null && getAdapter().getCount() > 1) {
                int next = getCurrentItem() + 1;
                // With 3 pages, from page 2 next is 3; with cycle it wraps to 0, otherwise
                // autoScroll turns off and the runnable is not posted again.
                if (next >= getAdapter().getCount()) {
                    if (!cycle) {
                        autoScroll = false;
                        return;
                    }
                    next = 0;
                }
                setCurrentItem(next, true);
            }
            handler.postDelayed(this, interval);
        }
    };

    public AutoScrollViewPager(Context context) {
        super(context);
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startAutoScroll() {
        autoScroll = true;
        // Removing first keeps repeated calls from stacking several runnables, which would page
        // faster than the interval.
        handler.removeCallbacks(scrollRunnable);
        handler.postDelayed(scrollRunnable, interval);
    }

    public void setInterval(long interval) {
        this.interval = interval;
        // While running, a new interval applies at once by restarting the timer; otherwise it
        // applies at the next startAutoScroll.
        if (autoScroll) {
            startAutoScroll();
        }
    }

    public void setCycle(boolean cycle) {
        this.cycle = cycle;
    }

    public void setStopScrollWhenTouch(boolean stopScrollWhenTouch) {
        this.stopScrollWhenTouch = stopScrollWhenTouch;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Solange der Finger auf dem Pager liegt, wird nicht automatisch weitergeblättert.
        if (stopScrollWhenTouch && autoScroll) {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                handler.removeCallbacks(scrollRunnable);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // On release the timer restarts, so the next page comes a full interval after the
                // finger lifts.
                handler.removeCallbacks(scrollRunnable);
                handler.postDelayed(scrollRunnable, interval);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the loop so the Handler no longer posts page changes for a detached view.
        handler.removeCallbacks(scrollRunnable);
        super.onDetachedFromWindow();
    }
}
