/*
 * Stand-in for the parts of the Android host that Robolectric leaves to the caller: bringing the activities
 * the app starts to the front, and creating and starting the services it asks for (one running instance of
 * each, as Android keeps them). Used by the start launcher (StartApp) and by the tests that run a feature from
 * its start.
 */
package com.evtavo.standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public final class AndroidHost {

    /** The services the app started, by class name, for the application they run in. */
    private static final Map<String, Service> SERVICES = new HashMap<>();
    private static Application sApplication;

    private AndroidHost() {
    }

    /**
     * Starts an activity as Android does: one that finishes in onCreate goes no further, and one that
     * starts another activity on its way up is paused before its posted work runs, as that one comes
     * to the front.
     */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        Intent lastStarted = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume();
            if (shadowOf(controller.get()).peekNextStartedActivity() != lastStarted) {
                controller.pause();
            } else {
                controller.visible();
            }
        }
        idle(Duration.ofSeconds(1));
        return controller.get();
    }

    /** Brings the activity that the given one started to the front, or returns null if it started none. */
    public static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            return null;
        }
        try {
            return launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The running instance of a service the app started, or null. */
    public static <T extends Service> T service(Class<T> type) {
        startServices();
        return type.cast(SERVICES.get(type.getName()));
    }

    /** Lets the main looper run for the given time, starting each service the app asks for on the way. */
    public static void idle(Duration duration) {
        long steps = Math.max(1, duration.toMillis() / 250);
        for (long i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            startServices();
        }
    }

    private static void startServices() {
        Application application = RuntimeEnvironment.getApplication();
        if (application != sApplication) {
            SERVICES.clear();
            sApplication = application;
        }
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            Service service = SERVICES.get(name);
            try {
                if (service == null) {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
                    SERVICES.put(name, service);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            service.onStartCommand(intent, 0, 1);
        }
        Intent stop;
        while ((stop = shadowOf(application).getNextStoppedService()) != null) {
            Service service = SERVICES.remove(stop.getComponent().getClassName());
            if (service != null) {
                service.onDestroy();
            }
        }
        for (Service service : SERVICES.values().toArray(new Service[0])) {
            if (shadowOf(service).isStoppedBySelf()) {	// stopSelf() ends a service as stopService does
                SERVICES.remove(service.getClass().getName());
                service.onDestroy();
            }
        }
    }
}
