package com.evtavo.airmentor.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * A support ViewPager whose pages move up and down instead of sideways. Touches reach the
 * horizontal pager with x and y swapped, and a page transformer turns the horizontal slide into
 * a vertical one. The slide's duration can be stretched (the home screen's auto-play slows its
 * page steps this way).
 */
public class VerticalViewPager extends ViewPager {

    private static final String TAG = "VerticalViewPager";

    /** The pager's own scroller, replaced by one whose durations are scaled. */
    private ScrollerCustomDuration mScroller = null;

    public VerticalViewPager(Context context) {
        this(context, null);
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPageTransformer(true, new VerticalPageTransformer());
        setOverScrollMode(OVER_SCROLL_NEVER);
        installScroller();
    }

    /**
     * Multiplies the duration of the following smooth scrolls by factor (1 = the pager's normal
     * speed). It acts on scrolls started after the call, so a caller may set it around one
     * setCurrentItem(item, true) and put it back right after.
     */
    public void setScrollDurationFactor(double factor) {
        if (mScroller != null)
            mScroller.mScrollFactor = factor;
    }

    /**
     * ViewPager keeps its Scroller in a private field and offers no setter, so the scaled one is
     * put there by reflection. Without it the pager still works at its normal speed.
     */
    private void installScroller() {
        try {
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);
            mScroller = new ScrollerCustomDuration(getContext(), (Interpolator) interpolator.get(null));
            scroller.set(this, mScroller);
        } catch (Exception e) {
            Log.e(TAG, "scroller not replaced: " + e);
        }
    }

    /**
     * Maps a vertical gesture onto the horizontal axis the ViewPager reads: y becomes x and x
     * becomes y, each scaled to the other side's length.
     */
    private MotionEvent swapXY(MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();
        if (width == 0 || height == 0)
            return ev;
        float newX = (ev.getY() / height) * width;
        float newY = (ev.getX() / width) * height;
        ev.setLocation(newX, newY);
        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        // Puts the coordinates back so the children see the touch where it was.
        swapXY(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(swapXY(ev));
    }

    /**
     * Cancels the pager's horizontal slide and moves each page vertically by its position.
     */
    private static class VerticalPageTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View view, float position) {
            if (position < -1 || position > 1) {
                view.setAlpha(0);
            } else {
                view.setAlpha(1);
                view.setTranslationX(view.getWidth() * -position);
                view.setTranslationY(position * view.getHeight());
            }
        }
    }

    /**
     * A Scroller whose scroll durations are multiplied by mScrollFactor.
     */
    private static class ScrollerCustomDuration extends Scroller {
        double mScrollFactor = 1;

        ScrollerCustomDuration(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, (int) (duration * mScrollFactor));
        }
    }
}
