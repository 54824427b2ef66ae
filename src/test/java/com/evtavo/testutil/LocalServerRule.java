package com.evtavo.testutil;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evtavo.airmentor.server.AirPlanServer;
import com.evtavo.standin.server.LocalServers;

import org.junit.rules.ExternalResource;

import java.util.function.BooleanSupplier;

/**
 * Starts the servers' stand-in on a free port for one test and points the app at it through the
 * "airmentor.server" setting; stops it and clears the setting afterwards.
 */
public class LocalServerRule extends ExternalResource {
    public LocalServers servers;

    @Override
    protected void before() throws Throwable {
        servers = LocalServers.start();
        System.setProperty(AirPlanServer.SERVER_PROPERTY, servers.url());
    }

    @Override
    protected void after() {
        servers.stop();
        System.clearProperty(AirPlanServer.SERVER_PROPERTY);
    }

    /** Runs the main looper until the condition holds (HTTP answers arrive on it), at most 20 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
