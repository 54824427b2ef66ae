/*
 * Runs the home screen, AirPlanService and FakeAirSensor devices together under Robolectric.
 * AndroidHost launches activities, finds the running service and advances time with idle. Every
 * test starts with the OOBE flag set in the GLOBAL preferences and the Bluetooth adapter enabled.
 * Helpers check the recorded broadcasts, tap drawer entries by command, bind a sensor through
 * Device Center and read the information grid as name=value pairs. The tests cover the service's
 * start, check and stop; the init commands and model of a newly bound sensor; readings on the home
 * screen; and one notification per bound sensor.
 */
package com.evtavo.airmentor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.evtavo.airmentor.service.AirPlanService;
import com.evtavo.airmentor.ui.AirPlanWheelView;
import com.evtavo.data.provider.AQXSite;
import com.evtavo.standin.device.FakeAirSensor;
import com.evtavo.standin.host.AndroidHost;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

/** Each from its start: the service runs, a sensor is bound, its live data reaches the home screen. */
@RunWith(RobolectricTestRunner.class)
public class AirPlanServiceTest {
    /**
     * Preference files for a sensor are named "DEVICE_" followed by this address, as at 801.
     */
    private static final String MAC = "AA:BB:CC:00:00:07";
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // commit writes the flag before the test launches anything. The first test turns Bluetooth
        // support off only for its final OOBE part.
        mApp.getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS).edit().putBoolean("OOBE", true).commit();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * Returns true when any broadcast recorded since the last clear has this action. A null extra
     * matches on the action alone; otherwise the intent must also carry that extra.
     */
    private boolean sent(String action, String extra) {
        for (Intent i : shadowOf(mApp).getBroadcastIntents())
            if (action.equals(i.getAction()) && (extra == null || i.hasExtra(extra)))
                return true;
        return false;
    }

    private HomeActivity launchHome() {
        return AndroidHost.launch(HomeActivity.class, new Intent(mApp, HomeActivity.class));
    }

    /** Taps the drawer entry with the given command. */
    private static void tapMenu(HomeActivity home, String command) {
        // Drawer items are HomeActivity.AirPlanMenu objects matched on their command rather than
        // their shown text. An unknown command throws, so a renamed entry fails the test at once.
        ListView drawer = (ListView) home.findViewById(R.id.lsv_drawer_menu);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++)
            if (command.equals(((HomeActivity.AirPlanMenu) drawer.getAdapter().getItem(i)).command)) {
                shadowOf(drawer).performItemClick(i);
                return;
            }
        throw new AssertionError("no menu " + command);
    }

    /**
     * Drawer, Device Center, Search, the sensor advertises, the user taps it and goes back home
     * (the home screen is paused meanwhile), then the connection and its init run.
     */
    private static void bind(HomeActivity home, FakeAirSensor sensor, Runnable beforeInit) {
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        tapMenu(home, "BLE");
        // Home is paused before the Device Center takes over and resumed only after that screen
        // finishes, which mirrors leaving and coming back.
        host.callActivityOnPause(home);
        DeviceCenterActivity center = (DeviceCenterActivity) AndroidHost.follow(home);
        center.findViewById(R.id.device_center_search).performClick();
        // The sensor advertises only after Search is clicked, so the available list holds it as
        // entry 0 for the tap.
        sensor.advertise();
        shadowOf((ListView) center.findViewById(R.id.device_center_available_list)).performItemClick(0);
        center.finish();
        host.callActivityOnResume(home);
        // beforeInit runs after the resume but before the 5-second idle. Anything it registers
        // therefore sees the page rebuilds that the connection and init cause.
        beforeInit.run();
        AndroidHost.idle(Duration.ofSeconds(5));
    }

    /** The start broadcast starts the service, it answers the check (no restart), Exit stops it and its sensor checks. */
    @Test
    public void serviceStartsAnswersCheckAndStopsOnExit() {
        // With the address listed in BleAddresses and its bind flag true, the sensor counts as
        // bound before launch. The test expects it to be connected at 814 without the Device
        // Center steps.
        mApp.getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS).edit().putStringSet("BleAddresses", Set.of(MAC)).commit();
        mApp.getSharedPreferences("DEVICE_" + MAC, Context.MODE_MULTI_PROCESS).edit().putBoolean("bind", true).commit();
        FakeAirSensor sensor = new FakeAirSensor(MAC, "Air Mentor Pro");
        HomeActivity home = launchHome();
        assertNotNull(AndroidHost.service(AirPlanService.class));
        // the home screen opened again starts the running service again: it keeps one set of receivers
        mApp.sendBroadcast(new Intent("com.coasia.airmentor.service.APP_START"));
        AndroidHost.idle(Duration.ofSeconds(1));
        // After this clear, the assertions at 813 and 815 see only broadcasts caused by the pause
        // and resume.
        shadowOf(mApp).clearBroadcastIntents();
        // the user leaves and comes back: onResume checks the running service, which answers once
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        AndroidHost.idle(Duration.ofSeconds(11));
        // No APP_START with restartService was sent, so the check found the service running.
        assertFalse(sent("com.coasia.airmentor.service.APP_START", "restartService"));
        assertTrue(sensor.isConnected());
        assertEquals(1, shadowOf(mApp).getBroadcastIntents().stream()
                .filter(i -> "com.evtavo.planair.server.check.aqk".equals(i.getAction())).count());

        // Exit must finish home and stop the service without sending SERVER_DESTROY.
        tapMenu(home, "Exit");
        AndroidHost.idle(Duration.ofSeconds(1));
        assertTrue(home.isFinishing());
        assertNull(AndroidHost.service(AirPlanService.class));
        assertFalse(sent("com.coasia.airmentor.service.SERVER_DESTROY", null));
        AndroidHost.idle(Duration.ofMinutes(11));	// the stopped service's checks are gone with it
        // The sensor stays disconnected through 11 idle minutes after the stop.
        assertFalse(sensor.isConnected());

        // OOBE on a phone without Bluetooth offers only Close, which stops the service too
        mApp.sendBroadcast(new Intent("com.coasia.airmentor.service.APP_START"));
        // This APP_START arrives with no service running, so it must start one again before the
        // OOBE part.
        AndroidHost.idle(Duration.ofSeconds(1));
        assertNotNull(AndroidHost.service(AirPlanService.class));
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        OOBEActivity oobe = AndroidHost.launch(OOBEActivity.class, new Intent(mApp, OOBEActivity.class));
        // The decline button closes OOBE; the service started at 828 must be gone afterwards.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_decline).performClick();
        AndroidHost.idle(Duration.ofSeconds(1));
        assertTrue(oobe.isFinishing());
        assertNull(AndroidHost.service(AirPlanService.class));
    }

    /** The tapped sensor is connected and initialised; its model turns the home pages into SKU2's. */
    @Test
    public void boundSensorIsConnectedAndInitialised() {
        // The advertised name says Pro, but the model read during init is "Air Mentor". The stored
        // ModelName and SKU2 at 859 and 860 must come from that model.
        FakeAirSensor sensor = new FakeAirSensor(MAC, "Air Mentor Pro").setModelName("Air Mentor").setFirmwareVersion("1.0.4");
        HomeActivity home = launchHome();
        ViewPager pager = (ViewPager) home.findViewById(R.id.home_pager);
        // Records the page count at each adapter change, in order, so the last entry is the final
        // rebuild.
        List<Integer> rebuilds = new ArrayList<Integer>();
        bind(home, sensor, () -> pager.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                rebuilds.add(pager.getAdapter().getCount());
            }
        }));

        assertTrue(sensor.isConnected());
        StringBuilder opcodes = new StringBuilder();
        // The first byte of each command is its opcode. The expected order 3, 4, 5, 2, 1 is named
        // in the assertion message.
        for (byte[] command : sensor.getCommands())
            opcodes.append(command[0]);
        assertEquals("light, sound, sleep, real-time, history", "34521", opcodes.toString());
        SharedPreferences device = mApp.getSharedPreferences("DEVICE_" + MAC, Context.MODE_MULTI_PROCESS);
        assertEquals("1.0.4", device.getString("version", null));
        assertEquals("Air Mentor", device.getString("ModelName", null));
        assertEquals("SKU2", device.getString("SKU", null));
        // The focused sensor shows 7 pages before its model is known. The rebuild after
        // modelchanged leaves 5 pages.
        assertTrue("pages of the focused sensor before its model is known", rebuilds.contains(7));
        assertEquals("rebuilt on modelchanged", Integer.valueOf(5), rebuilds.get(rebuilds.size() - 1));
        // the SKU is stored before its broadcast arrives: a layout in between keeps the pages shown
        device.edit().putString("SKU", "SKU1").apply();
        // The file now says SKU1, but the pages stay at 5, so a layout alone must not rebuild them
        // from the stored SKU.
        pager.requestLayout();
        AndroidHost.idle(Duration.ofMillis(100));
        assertEquals(5, pager.getAdapter().getCount());
    }

    /** The information grid as "name=value" pairs. */
    private static Map<String, String> grid(HomeActivity home) {
        Map<String, String> cells = new LinkedHashMap<String, String>();
        // Cells are the children of the first child of home_information_data, and children without
        // a name label are skipped. LinkedHashMap keeps layout order, so the toString comparisons
        // check that order too.
        ViewGroup grid = (ViewGroup) ((ViewGroup) home.findViewById(R.id.home_information_data)).getChildAt(0);
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView name = (TextView) grid.getChildAt(i).findViewById(R.id.data_item_name);
            if (name != null)
                cells.put(name.getText().toString(),
                        ((TextView) grid.getChildAt(i).findViewById(R.id.data_item_value)).getText().toString());
        }
        return cells;
    }

    /** Readings reach the wheel, the grid (SKU1 and SKU2 layouts) and the notification; -40 degC shows failed sensors. */
    @Test
    public void liveReadingsReachHomeScreen() {
        FakeAirSensor pro = new FakeAirSensor(MAC, "Air Mentor Pro").setModelName("Air Mentor Pro");
        FakeAirSensor basic = new FakeAirSensor("AA:BB:CC:00:00:08", "Air Mentor Basic").setModelName("Air Mentor");
        HomeActivity home = launchHome();
        bind(home, pro, () -> { });
        // The assertions map the values this way: 12 to PM2.5, 30 to PM10, 800 to CO2, 150 to VOC,
        // 24.5 to Temperature, 45 to Humidity and 42 to PSI.
        pro.measure(new FakeAirSensor.Reading(1700000000L, 12, 30, 800, 150, 24.5, 45, 42));
        AndroidHost.idle(Duration.ofSeconds(1));

        AirPlanWheelView wheel = (AirPlanWheelView) home.findViewById(R.id.airplan_home_wheel);
        AirPlanWheelView.AirPlanWheelViewChild focus = wheel.getCurrentFocus();
        assertEquals("Air Mentor Pro", focus.getName());
        // The focused wheel child carries an AQXSite whose current condition holds the reading's
        // PSI.
        assertEquals(42, ((AQXSite) focus.getTag()).getCurrentCondition().getPSI(), 0);
        assertEquals("{PM2.5=12, CO2=800, Temperature=24.5°C, PM10=30, VOC=150, Humidity=45%}", grid(home).toString());
        assertNotNull(shadowOf(AndroidHost.service(AirPlanService.class)).getLastForegroundNotification());

        // With temperature at -40 and humidity at 0, both cells show the not-ready text instead of
        // numbers.
        pro.measure(new FakeAirSensor.Reading(1700000060L, 12, 30, 800, 150, -40, 0, 42));
        AndroidHost.idle(Duration.ofSeconds(1));
        String failed = home.getString(R.string.airplan_sensor_data_not_ready);
        assertEquals(failed, grid(home).get("Temperature"));
        assertEquals(failed, grid(home).get("Humidity"));

        bind(home, basic, () -> { });
        // The Basic layout shows PM10 30 as Dust and shows Gas as 540, not the raw 150.
        // Temperature 22 is shown with one decimal as 22.0°C.
        basic.measure(new FakeAirSensor.Reading(1700000000L, 0, 30, 0, 150, 22, 50, 17));
        AndroidHost.idle(Duration.ofSeconds(1));
        wheel.scrollToNext();
        // The idle lets the scroll finish before the focused child is read.
        AndroidHost.idle(Duration.ofSeconds(2));
        assertEquals("Air Mentor Basic", wheel.getCurrentFocus().getName());
        assertEquals("{Dust=30, Temperature=22.0°C, Gas=540, Humidity=50%}", grid(home).toString());
    }

    /** Each bound sensor's readings show its own notification: its name, IAQ and recommendation, following the last one. */
    @Test
    public void readingsShowEachBoundSensorsNotification() {
        String other = "AA:BB:CC:00:00:08";
        mApp.getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS).edit().putStringSet("BleAddresses", Set.of(MAC, other)).commit();
        // Only the first sensor has a stored name. The second sensor's notification is expected
        // under its advertised name, "Air Mentor Basic".
        mApp.getSharedPreferences("DEVICE_" + MAC, Context.MODE_MULTI_PROCESS).edit().putBoolean("bind", true).putString("name", "Kitchen").commit();
        mApp.getSharedPreferences("DEVICE_" + other, Context.MODE_MULTI_PROCESS).edit().putBoolean("bind", true).commit();
        FakeAirSensor kitchen = new FakeAirSensor(MAC, "Air Mentor Pro"), basic = new FakeAirSensor(other, "Air Mentor Basic");
        launchHome();
        // Both bound sensors are given 12 seconds to connect before any reading is sent.
        AndroidHost.idle(Duration.ofSeconds(12));
        // There are two rounds. Kitchen sends PSI 20 and then 160, and the other sensor sends 10
        // and then 150. Adding the PSI to the time gives each round its own publish time, and the
        // notifications must show the second round.
        for (int psi : new int[]{20, 160}) {
            kitchen.measure(new FakeAirSensor.Reading(1700000000L + psi, 12, 30, 800, 150, 24.5, 45, psi));
            basic.measure(new FakeAirSensor.Reading(1700000000L + psi, 12, 30, 800, 150, 24.5, 45, psi - 10));
            AndroidHost.idle(Duration.ofSeconds(1));
        }
        Map<String, String> texts = new LinkedHashMap<String, String>();
        // Notifications are keyed by title, so a later notification for the same sensor replaces
        // the earlier one in the map.
        for (Notification n : shadowOf(mApp.getSystemService(NotificationManager.class)).getAllNotifications())
            texts.put(n.extras.getString(Notification.EXTRA_TITLE), String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        String aiq = mApp.getString(R.string.aqx_condition_data_aiq);
        // The expected text is the IAQ label, the PSI and the recommendation for that PSI,
        // separated by spaces.
        assertEquals(aiq + " 160 " + RecommendActivity.getRecommend(mApp, 160), texts.get("Kitchen"));
        assertEquals(aiq + " 150 " + RecommendActivity.getRecommend(mApp, 150), texts.get("Air Mentor Basic"));
        // The service's foreground notification is separate from the per-sensor ones and has the
        // app's name as its title.
        assertEquals(mApp.getString(R.string.app_name), shadowOf(AndroidHost.service(AirPlanService.class))
                .getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
    }
}
