/*
 * Checks that a VerticalViewPager with three plain pages moves to the next page on an upward drag
 * and stays put on a sideways one. The test builds a Robolectric activity and shows the pager in
 * it, then idles the main looper so the pager is laid out. Synthetic touch streams from drag then
 * go through dispatchTouchEvent, and getCurrentItem is read after each drag.
 */
package com.evtavo.airmentor.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

/** The home pager turns its pages with an upward drag, not a sideways one. */
@RunWith(RobolectricTestRunner.class)
public class VerticalViewPagerTest {

    /**
     * Sends one straight-line gesture: a down, ten moves 20 ms apart, then an up, so the pager
     * sees a steady velocity. For example, a drag from 0.9h to 0.1h puts the fifth move at 0.5h.
     */
    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 10, fromY + (toY - fromY) * i / 10, 0));
        }
        // The up comes 20 ms after the last move, which is at 200 ms, and ends the gesture on the
        // target point.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void upwardDragTurnsThePageAndSidewaysDragDoesNot() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VerticalViewPager pager = new VerticalViewPager(activity);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(container.getContext());
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.setScrollDurationFactor(16);
        activity.setContentView(pager);
        // Runs the layout that setContentView queues. Without it getWidth and getHeight are 0, and
        // both drags would have zero length.
        shadowOf(Looper.getMainLooper()).idle();
        float w = pager.getWidth();
        float h = pager.getHeight();

        // Drags right to left across 80% of the width at mid-height, which must leave the pager on
        // page 0.
        drag(pager, w * 0.9f, h / 2, w * 0.1f, h / 2);
        assertEquals(0, pager.getCurrentItem());

        // Drags bottom to top across 80% of the height from page 0, which must land on page 1.
        drag(pager, w / 2, h * 0.9f, w / 2, h * 0.1f);
        assertEquals(1, pager.getCurrentItem());
    }
}
