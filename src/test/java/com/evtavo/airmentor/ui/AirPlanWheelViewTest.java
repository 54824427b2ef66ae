package com.evtavo.airmentor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.evtavo.airmentor.ui.AirPlanWheelView.AirPlanWheelViewChild;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The wheel's focus, tap and multiple-tap rules, driven as HomeFragment drives it. */
@RunWith(RobolectricTestRunner.class)
public class AirPlanWheelViewTest {

    /** 900 x 400: children 300 px apart, the focused one centred at (450, 140). */
    private AirPlanWheelView mWheel;
    private final List<AirPlanWheelViewChild> mFocusReports = new ArrayList<>();
    private final List<String> mMultiple = new ArrayList<>();
    private long mTime;

    @Before
    public void setUp() {
        mWheel = new AirPlanWheelView(RuntimeEnvironment.getApplication());
        mWheel.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        mWheel.layout(0, 0, 900, 400);
        mWheel.setOnItemClickListener(new AirPlanWheelView.OnItemClickListener() {
            @Override
            public void onItemClick(View parent, AirPlanWheelViewChild focus) {
                mFocusReports.add(focus);
            }
        });
        mWheel.setOnItemMultipleClickListener(new AirPlanWheelView.OnItemMultipleClickListener() {
            @Override
            public void onItemLongPressed(View view, AirPlanWheelViewChild item) {
                mMultiple.add("long:" + item.getStrindID());
            }

            @Override
            public void onDoubleItemClick(View view, AirPlanWheelViewChild item, int count) {
                mMultiple.add(item.getStrindID() + ":" + count);
            }
        });
        mTime = SystemClock.uptimeMillis();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void touch(int action, float x, long downTime) {
        MotionEvent event = MotionEvent.obtain(downTime, mTime, action, x, 140, 0);
        mWheel.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A tap at x, down and up 50 ms apart, starting gapMs after the previous event. */
    private void tap(float x, long gapMs) {
        mTime += gapMs;
        long down = mTime;
        touch(MotionEvent.ACTION_DOWN, x, down);
        mTime += 50;
        touch(MotionEvent.ACTION_UP, x, down);
    }

    @Test
    public void focusFollowsCreateInsertDeleteAndScrollToNext() {
        AirPlanWheelViewChild a = mWheel.createChildView("A");
        a.setName("Kitchen");
        AirPlanWheelViewChild b = mWheel.createChildView("B");
        AirPlanWheelViewChild c = mWheel.createChildView("C");
        // The first child takes the focus, reported once its caller has set it up.
        assertSame(a, mWheel.getCurrentFocus());
        assertTrue(mFocusReports.isEmpty());
        idle();
        assertEquals(1, mFocusReports.size());
        assertEquals("Kitchen", mFocusReports.get(0).getName());
        assertEquals("AirMentor", a.getSourceType());

        // HomeFragment's outdoor child goes in front and does not take the focus.
        AirPlanWheelViewChild outdoor = mWheel.createChildView(0, "Outdoor");
        assertSame(a, mWheel.getCurrentFocus());

        mWheel.setCurrentFocus(c);
        mWheel.scrollToNext();
        assertSame(outdoor, mWheel.getCurrentFocus());
        idle();
        assertSame(outdoor, mFocusReports.get(mFocusReports.size() - 1));

        // Deleting a child that has no focus keeps the focus; deleting the focused one hands it
        // to newFocus, or to the neighbour when newFocus is not on the wheel.
        mWheel.deletChildView(a, c);
        assertSame(outdoor, mWheel.getCurrentFocus());
        mWheel.deletChildView(outdoor, c);
        assertSame(c, mWheel.getCurrentFocus());
        mWheel.deletChildView(c, outdoor);
        assertSame(b, mWheel.getCurrentFocus());
        mFocusReports.clear();
        mWheel.deletChildView(b, null);
        idle();
        assertNull(mWheel.getCurrentFocus());
        assertEquals(1, mFocusReports.size());
        assertNull(mFocusReports.get(0));
    }

    @Test
    public void tapFocusesTheTappedChildAndDragMovesToTheNearest() {
        AirPlanWheelViewChild a = mWheel.createChildView("A");
        AirPlanWheelViewChild b = mWheel.createChildView("B");
        AirPlanWheelViewChild c = mWheel.createChildView("C");
        idle();
        mFocusReports.clear();

        tap(750, 0);  // B sits one spacing right of the middle
        assertSame(b, mWheel.getCurrentFocus());
        idle();
        assertEquals(1, mFocusReports.size());
        assertSame(b, mFocusReports.get(0));
        assertTrue(mMultiple.isEmpty());

        // A slow drag to the left by more than half a spacing brings C to the middle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        mTime = SystemClock.uptimeMillis();
        long down = mTime;
        touch(MotionEvent.ACTION_DOWN, 600, down);
        for (int x = 580; x >= 400; x -= 20) {
            mTime += 100;
            touch(MotionEvent.ACTION_MOVE, x, down);
        }
        mTime += 500;
        touch(MotionEvent.ACTION_UP, 400, down);
        assertSame(c, mWheel.getCurrentFocus());
    }

    @Test
    public void quickTapsReportDoubleTapAsOneAndTheTenthAsTen() {
        mWheel.createChildView("A");
        mWheel.createChildView("B");
        idle();

        tap(450, 0);
        tap(450, 150);
        assertEquals("A:1", mMultiple.get(0));
        for (int i = 3; i <= 10; i++)
            tap(450, 150);
        assertEquals(9, mMultiple.size());
        assertEquals("A:10", mMultiple.get(8));

        // A slow tap starts a new run, and a tap on another child does too.
        mMultiple.clear();
        tap(450, 1000);
        tap(750, 100);
        assertTrue(mMultiple.isEmpty());

        // A long press is not a tap; it names the child under the finger (B, now in the middle).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        mTime = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 450, mTime);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("long:B", mMultiple.get(0));
    }
}
