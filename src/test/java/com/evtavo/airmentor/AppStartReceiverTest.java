/*
 * Checks that the app's manifest receiver starts AirPlanService for each of two broadcast actions.
 * Each action is sent to the application in turn, the main looper is drained, and the next started
 * service is taken from the application's shadow.
 */
package com.evtavo.airmentor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.evtavo.airmentor.service.AirPlanService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartReceiverTest {

    /** The manifest receiver starts the service on the app's start and on the service's own destroy. */
    @Test
    public void startBroadcastsStartTheService() {
        Application app = RuntimeEnvironment.getApplication();
        for (String action : new String[] { "com.coasia.airmentor.service.APP_START",
                "com.coasia.airmentor.service.SERVER_DESTROY" }) {
            app.sendBroadcast(new Intent(action));
            // Broadcasts are delivered on the main looper. Without idling, no service would have
            // started yet, getNextStartedService would return null, and the test would fail on
            // getComponent rather than on the assertion.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(action, AirPlanService.class.getName(), started.getComponent().getClassName());
        }
    }
}
