/*
 * A switch preference that keeps its row view and shows a caller-supplied drawable and swipe
 * listener on the view with id preference_toggle_image. getView builds the row once and reuses it
 * until setEnabled, setTitle or setSummary clears it, which forces a rebuild on the next call. The
 * drawable and listener may be set before any view exists: they are stored and applied by the next
 * getView, or at once if a row is already built.
 */
package com.evtavo.airmentor.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evtavo.airmentor.R;

public class ImageSwitchPreference extends SwitchPreference {
    /**
     * Cached row returned by getView; null means the next getView asks the superclass to build a
     * fresh one.
     */
    View mView = null;
    Drawable mDrawable = null;
    OnSwipeTouchListener mOnSwipeTouchListener = null;

    public ImageSwitchPreference(Context context) {
        super(context);
    }

    public ImageSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageSwitchPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Dropping the cached row makes the next getView rebuild it, so the changed state is drawn
        // instead of the stale row.
        mView = null;
        super.setEnabled(enabled);
    }

    @Override
    public void setTitle(CharSequence title) {
        mView = null;
        super.setTitle(title);
    }

    @Override
    public void setSummary(CharSequence summary) {
        mView = null;
        super.setSummary(summary);
    }
    @Override
    public View getView(View convertView, ViewGroup parent) {

        // While a row is cached, the convertView passed in is ignored and the same view object is
        // returned.
        if (mView == null) {
            mView = super.getView(convertView, parent);
        }
        setImageDrawable();
        if (mOnSwipeTouchListener == null) {

        }
        if (mView != null) {
            ImageView toggleImage = (ImageView) mView.findViewById(R.id.preference_toggle_image);
            if (mOnSwipeTouchListener == null) {
                toggleImage.setOnTouchListener(null);
            } else {
                toggleImage.setOnTouchListener(mOnSwipeTouchListener);
            }
        }
        return mView;
    }

    public void setImageDrawable(Drawable drawable) {
        mDrawable = drawable;
        setImageDrawable();
    }

    /**
     * Does nothing until both a row and a drawable exist, so getView calls it again each time to
     * catch a drawable set earlier.
     */
    public void setImageDrawable() {
        if (mView != null && mDrawable != null) {
            ImageView toggleImage = (ImageView) mView.findViewById(R.id.preference_toggle_image);
            if (toggleImage != null) {
                toggleImage.setImageDrawable(mDrawable);
            }
        }
    }

    /**
     * Passing null removes any listener from an already built row; otherwise the new listener is
     * attached at once.
     */
    public void setOnSwipeTouchListener(OnSwipeTouchListener onSwipeTouchListener) {
        mOnSwipeTouchListener = onSwipeTouchListener;
        if (mView != null) {
            ImageView toggleImage = (ImageView) mView.findViewById(R.id.preference_toggle_image);
            if (mOnSwipeTouchListener == null) {
                toggleImage.setOnTouchListener(null);
            } else {
                toggleImage.setOnTouchListener(mOnSwipeTouchListener);
            }
        }
    }
}
