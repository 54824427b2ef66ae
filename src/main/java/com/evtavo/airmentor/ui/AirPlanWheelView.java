package com.evtavo.airmentor.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The home screen's wheel of sources (outdoor site, bound sensors, cloud sensors). The children
 * sit side by side on an arc; the focused one is in the middle and drawn largest, each with its
 * icon (a circle when it has none), its name and its value.
 *
 * Focus: the first child created takes the focus; a drag or fling moves it to the child that
 * ends up in the middle, a tap to the tapped child, scrollToNext to the next child (wrapping).
 * Every focus change is reported to the OnItemClickListener (posted, so a caller can finish
 * setting up a child it has just created); a tap reports at once, and triggerFocusListener
 * reports the current focus again after its data changed.
 *
 * Multiple taps: quick taps on the same child (each down within the double-tap timeout of the
 * previous up) form a run. The second tap of a run reports onDoubleItemClick with count 1 (one
 * double tap); every further tap reports the number of taps in the run, so the tenth reports 10.
 */
public class AirPlanWheelView extends View {

    private static final String TAG = "AirPlanWheelView";

    /** Source type of a child nobody set one for: a sensor of this app. */
    private static final String DEFAULT_SOURCE_TYPE = "AirMentor";

    /** Duration of the slide that brings a newly focused child to the middle. */
    private static final long SETTLE_DURATION = 250;

    /** Duration of one beat of the warning pulse. */
    private static final long PULSE_DURATION = 600;

    private final List<AirPlanWheelViewChild> mChildren = new ArrayList<AirPlanWheelViewChild>();

    private AirPlanWheelViewChild mCurrentFocus = null;

    private OnItemClickListener mOnItemClickListener = null;

    private OnItemMultipleClickListener mOnItemMultipleClickListener = null;

    /**
     * Horizontal shift, in pixels, of every child from its resting place (positive = to the
     * right). A drag changes it; it slides back to 0 after the focus settles.
     */
    private float mScrollOffset = 0;

    private ValueAnimator mSettleAnimator = null;

    private final GestureDetector mGestureDetector;

    private boolean mDragging = false;

    /** -1, 0 or 1: the step a fling asked for during the current gesture. */
    private int mFlingStep = 0;

    private AirPlanWheelViewChild mLastTapChild = null;

    private long mLastTapUpTime = 0;

    private int mTapCount = 0;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Paint mNamePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint mPulsePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** Reports the focus to the OnItemClickListener; posted by focus changes. */
    private final Runnable mFocusNotifier = new Runnable() {
        @Override
        public void run() {
            triggerFocusListener();
        }
    };

    public AirPlanWheelView(Context context) {
        this(context, null);
    }

    public AirPlanWheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AirPlanWheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        float sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, getResources().getDisplayMetrics());
        mNamePaint.setColor(Color.WHITE);
        mNamePaint.setTextAlign(Paint.Align.CENTER);
        mNamePaint.setTextSize(14 * sp);
        mNamePaint.setShadowLayer(2, 1, 1, Color.BLACK);
        mValuePaint.setColor(Color.WHITE);
        mValuePaint.setTextAlign(Paint.Align.CENTER);
        mValuePaint.setTextSize(18 * sp);
        mValuePaint.setFakeBoldText(true);
        mValuePaint.setShadowLayer(2, 1, 1, Color.BLACK);
        mCirclePaint.setColor(Color.argb(160, 255, 255, 255));
        mPulsePaint.setStyle(Paint.Style.STROKE);
        mPulsePaint.setColor(Color.RED);
        mPulsePaint.setStrokeWidth(3 * sp);

        // A plain OnGestureListener (no double-tap listener), so every tap reaches onSingleTapUp
        // and this view counts the multiple taps itself.
        mGestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                if (mSettleAnimator != null)
                    mSettleAnimator.cancel();
                mDragging = false;
                mFlingStep = 0;
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onTap(e);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!mDragging) {
                    mDragging = true;
                    // Keeps the vertical pager around the wheel from taking the gesture over.
                    ViewParent parent = getParent();
                    if (parent != null)
                        parent.requestDisallowInterceptTouchEvent(true);
                }
                mScrollOffset -= distanceX;
                invalidate();
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                mTapCount = 0;
                AirPlanWheelViewChild child = findChildAt(e.getX(), e.getY());
                if (child != null && mOnItemMultipleClickListener != null)
                    mOnItemMultipleClickListener.onItemLongPressed(AirPlanWheelView.this, child);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (Math.abs(velocityX) > Math.abs(velocityY))
                    mFlingStep = velocityX < 0 ? 1 : -1;
                return true;
            }
        });
    }

    /**
     * Appends a child to the wheel. The first child becomes the focus.
     * @param id the child's string id (a sensor's MAC, or "Outdoor")
     */
    public AirPlanWheelViewChild createChildView(String id) {
        return createChildView(mChildren.size(), id);
    }

    /**
     * Inserts a child at index (0 = first). The focus stays on the child that had it; the first
     * child becomes the focus.
     */
    public AirPlanWheelViewChild createChildView(int index, String id) {
        AirPlanWheelViewChild child = new AirPlanWheelViewChild();
        child.mStringID = id;
        mChildren.add(Math.max(0, Math.min(index, mChildren.size())), child);
        if (mCurrentFocus == null)
            changeFocus(child, false);
        invalidate();
        return child;
    }

    /**
     * Removes a child. If it had the focus, the focus goes to newFocus when that is on the wheel,
     * else to the child next to the removed one, or to nobody on an empty wheel.
     */
    public void deletChildView(AirPlanWheelViewChild child, AirPlanWheelViewChild newFocus) {
        int index = mChildren.indexOf(child);
        if (index < 0)
            return;
        mChildren.remove(index);
        child.animation(false);
        if (child == mLastTapChild)
            mLastTapChild = null;
        if (child == mCurrentFocus) {
            if (newFocus == null || !mChildren.contains(newFocus))
                newFocus = mChildren.isEmpty() ? null : mChildren.get(Math.min(index, mChildren.size() - 1));
            mScrollOffset = 0;
            changeFocus(newFocus, false);
        }
        invalidate();
    }

    /** @return the focused child, or null when the wheel is empty */
    public AirPlanWheelViewChild getCurrentFocus() {
        return mCurrentFocus;
    }

    /**
     * Moves the focus to child (a child of this wheel), sliding it to the middle.
     */
    public void setCurrentFocus(AirPlanWheelViewChild child) {
        if (child != null && mChildren.contains(child))
            changeFocus(child, true);
    }

    /**
     * Reports the current focus to the OnItemClickListener now, so it shows the focused child's
     * latest data.
     */
    public void triggerFocusListener() {
        mHandler.removeCallbacks(mFocusNotifier);
        if (mOnItemClickListener != null)
            mOnItemClickListener.onItemClick(this, mCurrentFocus);
    }

    /**
     * Moves the focus to the next child, after the last one back to the first (auto-play).
     */
    public void scrollToNext() {
        if (mChildren.size() < 2)
            return;
        int index = mChildren.indexOf(mCurrentFocus);
        changeFocus(mChildren.get((index + 1) % mChildren.size()), true);
    }

    /** The listener told of focus changes and of taps, with the focused child. */
    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /** The listener told of long presses and quick multiple taps on a child. */
    public void setOnItemMultipleClickListener(OnItemMultipleClickListener listener) {
        mOnItemMultipleClickListener = listener;
    }

    /**
     * Sets the focus and reports it (posted) when it changed. With slide, the children keep
     * their place on screen and then slide until the new focus is in the middle.
     */
    private void changeFocus(AirPlanWheelViewChild child, boolean slide) {
        if (child == mCurrentFocus)
            return;
        Log.d(TAG, "focus: " + (child == null ? "none" : child.mStringID));
        int from = mChildren.indexOf(mCurrentFocus);
        int to = mChildren.indexOf(child);
        mCurrentFocus = child;
        if (slide && from >= 0 && to >= 0) {
            mScrollOffset += (to - from) * getSpacing();
            settle();
        }
        invalidate();
        mHandler.removeCallbacks(mFocusNotifier);
        mHandler.post(mFocusNotifier);
    }

    /** Slides the children back to their resting places. */
    private void settle() {
        if (mSettleAnimator != null)
            mSettleAnimator.cancel();
        mSettleAnimator = ValueAnimator.ofFloat(mScrollOffset, 0);
        mSettleAnimator.setDuration(SETTLE_DURATION);
        mSettleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mScrollOffset = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mSettleAnimator.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (mDragging) {
                mDragging = false;
                endDrag();
            } else if (mScrollOffset != 0 && (mSettleAnimator == null || !mSettleAnimator.isStarted())) {
                // The down stopped a slide and no drag followed: finish the slide.
                settle();
            }
        }
        return true;
    }

    /**
     * After a drag the child nearest the middle takes the focus; a fling moves at least one
     * child in its direction.
     */
    private void endDrag() {
        int index = mChildren.indexOf(mCurrentFocus);
        if (index < 0) {
            mScrollOffset = 0;
            invalidate();
            return;
        }
        int step = Math.round(-mScrollOffset / getSpacing());
        if (step == 0)
            step = mFlingStep;
        int target = Math.max(0, Math.min(index + step, mChildren.size() - 1));
        if (target != index)
            changeFocus(mChildren.get(target), true);
        else
            settle();
    }

    /**
     * A tap focuses the tapped child and reports it to the OnItemClickListener; quick taps on the
     * same child also go to the OnItemMultipleClickListener (see the class comment).
     */
    private void onTap(MotionEvent e) {
        AirPlanWheelViewChild child = findChildAt(e.getX(), e.getY());
        if (child == null) {
            mTapCount = 0;
            return;
        }
        if (child == mLastTapChild && mTapCount > 0
                && e.getDownTime() - mLastTapUpTime <= ViewConfiguration.getDoubleTapTimeout())
            mTapCount++;
        else
            mTapCount = 1;
        mLastTapChild = child;
        mLastTapUpTime = e.getEventTime();

        changeFocus(child, true);
        triggerFocusListener();

        if (mTapCount >= 2 && mOnItemMultipleClickListener != null)
            mOnItemMultipleClickListener.onDoubleItemClick(this, child, mTapCount == 2 ? 1 : mTapCount);
    }

    /** Distance between the middles of two neighbouring children. */
    private float getSpacing() {
        return Math.max(getWidth(), 1) / 3f;
    }

    /** Offset of a child from the middle, in spacings (0 = in the middle). */
    private float getPosition(int index) {
        return index - mChildren.indexOf(mCurrentFocus) + mScrollOffset / getSpacing();
    }

    /** Height kept under an icon for the name and the value. */
    private float getTextRoom() {
        return mNamePaint.getTextSize() + mValuePaint.getTextSize() * 1.5f;
    }

    /**
     * Icon size of a child at position: the largest in the middle (its "icon_size", else as large
     * as the wheel leaves room for), smaller to the sides.
     */
    private float getIconSize(AirPlanWheelViewChild child, float position) {
        Float size = child.mParameters.get("icon_size");
        float full = size != null ? size : Math.max(Math.min((getHeight() - getTextRoom()) * 0.85f, getSpacing() * 0.8f), 0);
        return full * (1 - 0.4f * Math.min(Math.abs(position), 1.5f) / 1.5f);
    }

    private float getCenterX(float position) {
        return getWidth() / 2f + position * getSpacing();
    }

    /** The children lie on an arc: the farther from the middle, the lower. */
    private float getCenterY(float position) {
        return (getHeight() - getTextRoom()) / 2 + position * position * getHeight() * 0.06f;
    }

    /**
     * @return the child whose icon or texts lie under (x, y), the one nearest the middle if
     *         several do, or null
     */
    private AirPlanWheelViewChild findChildAt(float x, float y) {
        AirPlanWheelViewChild found = null;
        float best = Float.MAX_VALUE;
        for (int i = 0; i < mChildren.size(); i++) {
            AirPlanWheelViewChild child = mChildren.get(i);
            float position = getPosition(i);
            float half = getIconSize(child, position) / 2;
            float cx = getCenterX(position);
            float cy = getCenterY(position);
            float bottom = cy + half + getTextRoom();
            if (Math.abs(x - cx) <= Math.max(half, getSpacing() / 2) && y >= cy - half && y <= bottom
                    && Math.abs(position) < best) {
                best = Math.abs(position);
                found = child;
            }
        }
        return found;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The middle child last, so it lies on top of its neighbours.
        int focus = mChildren.indexOf(mCurrentFocus);
        for (int i = 0; i < mChildren.size(); i++) {
            if (i != focus)
                drawChild(canvas, i);
        }
        if (focus >= 0)
            drawChild(canvas, focus);
    }

    /** Draws a child's icon (or a circle), its warning pulse, name, and description with value. */
    private void drawChild(Canvas canvas, int index) {
        AirPlanWheelViewChild child = mChildren.get(index);
        float position = getPosition(index);
        if (Math.abs(position) > 2)
            return;
        float size = getIconSize(child, position);
        float cx = getCenterX(position);
        float cy = getCenterY(position);
        int alpha = child.mEnabled ? 255 : 90;

        if (child.mIcon != null) {
            child.mIcon.setBounds(Math.round(cx - size / 2), Math.round(cy - size / 2),
                    Math.round(cx + size / 2), Math.round(cy + size / 2));
            child.mIcon.setAlpha(alpha);
            child.mIcon.draw(canvas);
            // The drawable may be shared by several children.
            child.mIcon.setAlpha(255);
        } else {
            mCirclePaint.setAlpha(alpha * 160 / 255);
            canvas.drawCircle(cx, cy, size / 2, mCirclePaint);
        }

        if (child.mEnableAnimation) {
            // Never quite transparent, so a still picture shows the warning too.
            mPulsePaint.setAlpha(Math.round(255 * (1 - 0.7f * child.mPulse)));
            canvas.drawCircle(cx, cy, size / 2 * (1 + 0.1f * child.mPulse), mPulsePaint);
        }

        mNamePaint.setAlpha(alpha);
        mValuePaint.setAlpha(alpha);
        float y = cy + size / 2 + mNamePaint.getTextSize();
        canvas.drawText(child.mName == null ? "" : child.mName, cx, y, mNamePaint);
        canvas.drawText(child.getValueText(), cx, y + mValuePaint.getTextSize() * 1.2f, mValuePaint);
    }

    /** Told of focus changes and taps. */
    public interface OnItemClickListener {
        /**
         * @param parent the wheel
         * @param focus the focused child, null when the wheel became empty
         */
        void onItemClick(View parent, AirPlanWheelViewChild focus);
    }

    /** Told of long presses and quick multiple taps. */
    public interface OnItemMultipleClickListener {
        void onItemLongPressed(View view, AirPlanWheelViewChild item);

        /**
         * @param doubleClickCount 1 for a double tap, then the number of quick taps so far
         *        (10 on the tenth)
         */
        void onDoubleItemClick(View view, AirPlanWheelViewChild item, int doubleClickCount);
    }

    /**
     * One source on the wheel. Setters that change what is drawn redraw the wheel.
     */
    public class AirPlanWheelViewChild {
        private String mName = "";
        private String mSourceType = DEFAULT_SOURCE_TYPE;
        private String mDescription = "";
        /** Float.MIN_VALUE until a value is known ("--" is drawn). */
        private float mValue = Float.MIN_VALUE;
        private Drawable mIcon = null;
        private Object mTag = null;
        private String mStringID = null;
        /** True while the source is connected; a disabled child is drawn faded. */
        private boolean mEnabled = true;
        private boolean mEnableAnimation = false;
        private ValueAnimator mPulseAnimator = null;
        /** Phase of the warning pulse, 0 to 1. */
        private float mPulse = 0;
        private final Map<String, Float> mParameters = new HashMap<String, Float>();

        public String getName() {
            return mName;
        }

        public void setName(String name) {
            mName = name;
            postInvalidate();
        }

        /** "AirMentor" (the default) for a sensor of this app, "ACER_AOP" for a cloud sensor. */
        public String getSourceType() {
            return mSourceType;
        }

        public void setSourceType(String sourceType) {
            mSourceType = sourceType;
        }

        /** The label drawn before the value, e.g. "IAQ" or "PSI". */
        public void setDescription(String description) {
            mDescription = description;
            postInvalidate();
        }

        /** The value drawn under the name; Float.MIN_VALUE means none yet. */
        public void setValue(float value) {
            mValue = value;
            postInvalidate();
        }

        public void setIcon(Drawable icon) {
            mIcon = icon;
            postInvalidate();
        }

        public Object getTag() {
            return mTag;
        }

        public void setTag(Object tag) {
            mTag = tag;
        }

        /** The child's string id: a sensor's MAC address. */
        public String getStrindID() {
            return mStringID;
        }

        public void setStrindID(String id) {
            mStringID = id;
        }

        public boolean isEnabled() {
            return mEnabled;
        }

        /** Enabled while the source is connected; redrawn by invalidate(). */
        public void setEnabled(boolean enabled) {
            mEnabled = enabled;
        }

        /** Redraws the wheel, which draws this child. */
        public void invalidate() {
            postInvalidate();
        }

        /** @return true while the warning pulse runs */
        public boolean getEnableAnimation() {
            return mEnableAnimation;
        }

        /**
         * Starts (true) or stops (false) the warning pulse: a ring around the icon that grows and
         * fades over and over, to draw the eye to a sensor that needs attention.
         */
        public void animation(boolean enable) {
            mEnableAnimation = enable;
            if (!enable) {
                if (mPulseAnimator != null)
                    mPulseAnimator.cancel();
                mPulseAnimator = null;
                mPulse = 0;
            } else if (mPulseAnimator == null) {
                mPulseAnimator = ValueAnimator.ofFloat(0, 1);
                mPulseAnimator.setDuration(PULSE_DURATION);
                mPulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
                mPulseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        mPulse = (Float) animation.getAnimatedValue();
                        postInvalidate();
                    }
                });
                mPulseAnimator.start();
            }
            postInvalidate();
        }

        /**
         * Sets a drawing parameter: "icon_size" is the icon's size in pixels in the middle of the
         * wheel (else it follows the wheel's size).
         */
        public void setParameters(String key, float value) {
            mParameters.put(key, value);
            postInvalidate();
        }

        /** "IAQ 42", or "IAQ --" while no value is known. */
        private String getValueText() {
            String value = mValue == Float.MIN_VALUE ? "--" : String.valueOf(Math.round(mValue));
            return mDescription == null || mDescription.length() == 0 ? value : mDescription + " " + value;
        }
    }
}
