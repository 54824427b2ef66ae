/*
 * Checks that the packaged app resources resolve the generated R.string.app_name id to "AirMentor"
 * when run under Robolectric.
 */
package com.evtavo.airmentor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    /** The built resource package answers R.java's own ids. */
    @Test
    public void readsStringThroughCommittedId() {
        assertEquals("AirMentor", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
