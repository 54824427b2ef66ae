package com.evtavo.testutil;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * Waits for work that runs on a background thread and answers on the main looper
 * (AirPlanDatabaseHelper.asyncQuery): idles the main looper until the condition holds (5 s at most).
 */
public final class MainLooperWait {
    private MainLooperWait() {
    }

    public static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("condition not met in 5 s", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
