package com.evtavo.airmentor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.evtavo.airmentor.service.AirPlanService;
import com.evtavo.standin.device.FakeAirSensor;
import com.evtavo.standin.host.AndroidHost;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 7 jobs 1-3: the service runs, a sensor is bound, its live data reaches the home screen. */
@RunWith(RobolectricTestRunner.class)
public class SensorServiceJobsTest {
    private static final String MAC = "AA:BB:CC:00:00:07";
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mApp.getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS).edit().putBoolean("OOBE", true).commit();
    }

    private boolean sent(String action, String extra) {
        for (Intent i : shadowOf(mApp).getBroadcastIntents())
            if (action.equals(i.getAction()) && (extra == null || i.hasExtra(extra)))
                return true;
        return false;
    }

    /** Taps the drawer entry with the given command. */
    private static void tapMenu(HomeActivity home, String command) {
        ListView drawer = (ListView) home.findViewById(R.id.lsv_drawer_menu);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++)
            if (command.equals(((HomeActivity.AirPlanMenu) drawer.getAdapter().getItem(i)).command)) {
                shadowOf(drawer).performItemClick(i);
                return;
            }
        throw new AssertionError("no menu " + command);
    }

    /** Starts the app with its OOBE done, lets the service start, and binds the sensor from Device Center. */
    private HomeActivity bindFromDeviceCenter(FakeAirSensor sensor) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        HomeActivity home = AndroidHost.launch(HomeActivity.class, new Intent(mApp, HomeActivity.class));
        tapMenu(home, "BLE");
        DeviceCenterActivity center = (DeviceCenterActivity) AndroidHost.follow(home);
        center.findViewById(R.id.device_center_search).performClick();
        sensor.advertise();
        shadowOf((ListView) center.findViewById(R.id.device_center_available_list)).performItemClick(0);
        AndroidHost.idle(Duration.ofSeconds(5));
        return home;
    }

    /** Job 2: Device Center binds a sensor; the service connects it, sends the init commands, stores its model. */
    @Test
    public void boundSensorIsConnectedAndInitialised() {
        FakeAirSensor sensor = new FakeAirSensor(MAC, "Air Mentor Pro").setModelName("Air Mentor").setFirmwareVersion("1.0.4");
        HomeActivity home = bindFromDeviceCenter(sensor);
        assertTrue(sensor.isConnected());
        StringBuilder ops = new StringBuilder();
        for (byte[] c : sensor.getCommands())
            ops.append(c[0]);
        assertEquals("34521", ops.toString());
        SharedPreferences device = mApp.getSharedPreferences("DEVICE_" + MAC, Context.MODE_MULTI_PROCESS);
        assertEquals("1.0.4", device.getString("version", null));
        assertEquals("Air Mentor", device.getString("ModelName", null));
        assertEquals("SKU2", device.getString("SKU", null));
        assertTrue(sent("com.evtavo.planair.device.modelchanged", "macAddress"));
    }

    /** Job 1: the start broadcast starts the service, it answers the check, Exit stops it. */
    @Test
    public void serviceStartsAnswersCheckAndStopsOnExit() {
        HomeActivity home = AndroidHost.launch(HomeActivity.class, new Intent(mApp, HomeActivity.class));
        AndroidHost.idle(Duration.ofSeconds(12));
        assertNotNull(AndroidHost.service(AirPlanService.class));
        assertTrue(sent("com.evtavo.planair.server.check.aqk", null));
        assertFalse(sent("com.coasia.airmentor.service.APP_START", "restartService"));

        tapMenu(home, "Exit");
        AndroidHost.idle(Duration.ofSeconds(1));
        assertTrue(home.isFinishing());
        assertNull(AndroidHost.service(AirPlanService.class));
    }
}
