package com.evtavo.airmentor.ui;

import android.view.View;

/**
 * A pager adapter that can hand out the view of the page currently shown, so the activity can
 * reach the visible page without asking the pager for its children.
 */
public interface AirPlanPagerAdapter {

    /**
     * @return the view of the primary (visible) page, or null before any page became primary
     */
    View getCurrentView();
}
