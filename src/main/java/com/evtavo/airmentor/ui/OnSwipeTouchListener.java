package com.evtavo.airmentor.ui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that turns a horizontal fling on a view into onSwipeLeft or onSwipeRight, as
 * on the toggle image of an ImageSwitchPreference. Subclasses override the side they act on.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    /** Shortest horizontal travel, in pixels, that counts as a swipe. */
    private static final int SWIPE_THRESHOLD = 100;

    /** Slowest horizontal speed, in pixels per second, that counts as a swipe. */
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private final GestureDetector mGestureDetector;

    public OnSwipeTouchListener(Context context) {
        mGestureDetector = new GestureDetector(context, new GestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }

    /** Called when the finger flung from right to left. */
    public void onSwipeLeft() {
    }

    /** Called when the finger flung from left to right. */
    public void onSwipeRight() {
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Takes the down event, otherwise the view would not be sent the rest of the gesture.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e1 == null)
                return false;
            float diffX = e2.getX() - e1.getX();
            float diffY = e2.getY() - e1.getY();
            if (Math.abs(diffX) > Math.abs(diffY) && Math.abs(diffX) > SWIPE_THRESHOLD
                    && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                if (diffX > 0)
                    onSwipeRight();
                else
                    onSwipeLeft();
                return true;
            }
            return false;
        }
    }
}
