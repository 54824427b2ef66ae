package com.evtavo.airmentor;

import static com.evtavo.testutil.LocalServerRule.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.Preference;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.evtavo.airmentor.database.AirPlanDatabaseHelper;
import com.evtavo.airmentor.ui.AirPlanWheelView;
import com.evtavo.airmentor.ui.VerticalViewPager;
import com.evtavo.airmentor.util.Utils;
import com.evtavo.standin.device.FakeAirSensor;
import com.evtavo.standin.host.AndroidHost;
import com.evtavo.testutil.LocalServerRule;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** History, the wheel's taps and the sensor's settings, each from its start as a person does it. */
@RunWith(RobolectricTestRunner.class)
public class SensorHistorySettingsTest {
    private static final String MAC = "AA:BB:CC:DD:EE:01";
    @Rule
    public final LocalServerRule mServers = new LocalServerRule();
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final long mNow = System.currentTimeMillis() / 1000;
    private FakeAirSensor mSensor;
    private ActivityController<HomeActivity> mHome;
    private Activity mCenter;
    /** Whether the binding stored the sensor's name (Device Center does; older bindings did not). */
    private boolean mNamed = true;

    /** The debug flag file (it shows the drawer's Get history) must not reach later tests. */
    @After
    public void dropDebugFlag() {
        new File(Environment.getExternalStorageDirectory(), "AirMentor.debug").delete();
    }

    private static FakeAirSensor.Reading reading(long time, int base) {
        return new FakeAirSensor.Reading(time, base, base + 10, base + 600, base + 100, 20 + base / 10.0, base + 40, base + 20);
    }

    /** Binds the sensor as Device Center does, opens the app and lets the service connect it. */
    private HomeFragment start(String model, FakeAirSensor.Reading... records) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        mSensor = new FakeAirSensor(MAC, "Air Mentor Pro").setModelName(model).setFirmwareVersion("1.0").setBattery(80);
        for (FakeAirSensor.Reading record : records)
            mSensor.addRecord(record);
        mSensor.measure(reading(mNow, 20));
        mApp.getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS).edit().putBoolean("OOBE", true)
                .putStringSet("BleAddresses", Collections.singleton(MAC)).commit();
        device().edit().putBoolean("bind", true).putBoolean("connect", true)
                .putString("name", mNamed ? "Air Mentor Pro" : null).commit();
        mApp.sendBroadcast(new Intent("com.evtavo.planair.device.binddingchanged"));
        mHome = Robolectric.buildActivity(HomeActivity.class, new Intent(mApp, HomeActivity.class));
        mHome.create().start().postCreate(null).resume().visible();
        AndroidHost.idle(Duration.ofSeconds(10));
        assertTrue(mSensor.isConnected());
        return home();
    }

    private HomeFragment home() {
        return (HomeFragment) ((HomeActivity.AirPlanPagerHomeAdapter) pager().getAdapter()).getItem(0);
    }

    private VerticalViewPager pager() {
        return (VerticalViewPager) mHome.get().findViewById(R.id.home_pager);
    }

    private SharedPreferences device() {
        return mApp.getSharedPreferences("DEVICE_" + MAC, Context.MODE_MULTI_PROCESS);
    }

    private long historyTick() {
        return mApp.getSharedPreferences("HISTORY", Context.MODE_MULTI_PROCESS).getLong(MAC, 0);
    }

    /** Shows chart page `page` and waits until it draws `points` points; returns its last value. */
    private float chart(int page, int points) throws Exception {
        pager().setCurrentItem(page, false);
        AndroidHost.idle(Duration.ofMillis(500));
        AirPlanChartFragment fragment = (AirPlanChartFragment)
                ((HomeActivity.AirPlanPagerHomeAdapter) pager().getAdapter()).getCurrentFragment();
        AirPlanChartFragment.ChartView view = (AirPlanChartFragment.ChartView) fragment.getView().findViewById(R.id.airplan_chart);
        await(() -> view.getPointCount() == points);
        return view.getValue(points - 1);
    }

    /** SKU1: the records become the sensor's rows, HISTORY advances, and the six charts show them;
     *  the drawer's Get history fetches a newer record and the chart in view refreshes. */
    @Test
    public void historyIsStoredChartedAndFetchedAgainFromTheDrawer() throws Exception {
        new File(Environment.getExternalStorageDirectory(), "AirMentor.debug").createNewFile();
        Utils.applicationPath = Environment.getExternalStorageDirectory();   // as the service set it on an earlier start
        start("Air Mentor Pro", reading(mNow - 3 * 3600, 10), reading(mNow - 2 * 3600, 30));

        assertEquals((mNow - 2 * 3600) * 1000, historyTick());
        assertEquals(2, AirPlanDatabaseHelper.getDatabase(mApp).getReadableDatabase()
                .rawQuery("SELECT * FROM tblAQX WHERE macAddress=? AND aqxSite_id=-1", new String[] {MAC}).getCount());
        assertEquals(7, pager().getAdapter().getCount());
        float[] expected = {30, 40, 630, 130, 70, 23};   // PM2.5, PM10, CO2, VOC, humidity, temperature
        for (int page = 1; page <= 6; page++)
            assertEquals(expected[page - 1], chart(page, 2), 0.01f);

        mSensor.addRecord(reading(mNow - 600, 50));
        ListView drawer = (ListView) mHome.get().findViewById(R.id.lsv_drawer_menu);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++)
            if ("GetHistory".equals(((HomeActivity.AirPlanMenu) drawer.getAdapter().getItem(i)).command))
                shadowOf(drawer).performItemClick(i);
        AndroidHost.idle(Duration.ofSeconds(2));
        assertEquals(mNow - 2 * 3600, u32(mSensor.lastCommand((byte) 1)));
        assertEquals((mNow - 600) * 1000, historyTick());
        assertEquals(25, chart(6, 3), 0.01f);
    }

    /** SKU2 ("Air Mentor"): four charts, PM10, VOC (scaled by 3.6 as the service stores it), humidity, temperature. */
    @Test
    public void sku2ChartsShowPm10VocHumidityTemperature() throws Exception {
        start("Air Mentor", reading(mNow - 3 * 3600, 10), reading(mNow - 2 * 3600, 30));
        assertEquals(5, pager().getAdapter().getCount());
        float[] expected = {40, 130 * 3.6f, 70, 23};
        for (int page = 1; page <= 4; page++)
            assertEquals(expected[page - 1], chart(page, 2), 0.01f);
    }

    /** A tap at the middle of the wheel (the focused sensor) at the given time. */
    private void tapWheel(long time) {
        AirPlanWheelView wheel = (AirPlanWheelView) mHome.get().findViewById(R.id.airplan_home_wheel);
        float x = wheel.getWidth() / 2f, y = wheel.getHeight() * 0.4f;
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(time, action == MotionEvent.ACTION_DOWN ? time : time + 50, action, x, y, 0);
            wheel.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    private long readings() {
        return shadowOf(mApp).getBroadcastIntents().stream().filter(i -> "com.evtavo.planair.device.aqxupdate".equals(i.getAction())
                && MAC.equals(i.getStringExtra("deviceAddress"))).count();
    }

    /** A double tap asks the focused sensor to detect for 3 s and its reading follows; ten taps show its model. */
    @Test
    public void doubleTapDetectsAndTenTapsShowTheModel() {
        HomeFragment home = start("Air Mentor Pro");
        assertEquals(MAC, home.getMacByView(home.getCurrentFocus()));
        long before = readings();
        long t = SystemClock.uptimeMillis();
        tapWheel(t);
        tapWheel(t + 150);
        AndroidHost.idle(Duration.ofSeconds(2));
        assertArrayEquals(new byte[] {6, 3}, mSensor.lastCommand((byte) 6));
        assertEquals(before + 1, readings());

        t = SystemClock.uptimeMillis();
        for (int i = 0; i < 10; i++)
            tapWheel(t + i * 150);
        AndroidHost.idle(Duration.ofSeconds(2));
        assertEquals("ModelName:Air Mentor Pro", ShadowToast.getTextOfLatestToast());
    }

    /** From the home screen: Device Center, then a tap on the bound sensor opens its settings. */
    private AirPlanDevicePreferenceFragment openSettings() {
        mHome.pause().stop();
        mCenter = AndroidHost.launch(DeviceCenterActivity.class, new Intent(mApp, DeviceCenterActivity.class));
        shadowOf((ListView) mCenter.findViewById(R.id.device_center_connected_list)).performItemClick(0);
        return (AirPlanDevicePreferenceFragment) AndroidHost.follow(mCenter).getFragmentManager().findFragmentByTag("device_preference");
    }

    /** Back to the home screen. */
    private HomeFragment backHome() {
        mHome.restart().resume();
        AndroidHost.idle(Duration.ofSeconds(2));
        return home();
    }

    private static void click(AirPlanDevicePreferenceFragment settings, String key) {
        ListView list = (ListView) settings.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) instanceof Preference && key.equals(((Preference) list.getAdapter().getItem(i)).getKey()))
                shadowOf(list).performItemClick(i);
        AndroidHost.idle(Duration.ofMillis(500));
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void ok() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AndroidHost.idle(Duration.ofSeconds(1));
    }

    /** A binding without a name takes the sensor's own name from its first reading; rename then
     *  stores the new one as "name", shown on the settings and, back home, on the wheel. */
    @Test
    public void renameShowsOnTheWheel() {
        mNamed = false;
        start("Air Mentor Pro");
        assertEquals("Air Mentor Pro", device().getString("name", null));
        AirPlanDevicePreferenceFragment settings = openSettings();
        click(settings, "Rename");
        EditText name = (EditText) shadowOf(dialog()).getView();
        assertEquals("Air Mentor Pro", name.getText().toString());
        name.setText("Kitchen");
        ok();
        assertEquals("Kitchen", device().getString("name", null));
        assertEquals("Kitchen", settings.findPreference("ConnectionStatus").getTitle().toString());
        assertEquals("Kitchen", backHome().getCurrentFocus().getName());
    }

    /** Light level, sound notification and sleep mode each reach the sensor as their command. */
    @Test
    public void lightSoundAndSleepReachTheSensor() {
        start("Air Mentor Pro");
        AirPlanDevicePreferenceFragment settings = openSettings();
        click(settings, "LightLevel");
        shadowOf(dialog()).clickOnItem(1);   // Low = 3
        AndroidHost.idle(Duration.ofSeconds(1));
        assertArrayEquals(new byte[] {3, 3}, mSensor.lastCommand((byte) 3));
        click(settings, "SoundNotification");
        shadowOf(dialog()).clickOnItem(1);   // On = 1
        AndroidHost.idle(Duration.ofSeconds(1));
        assertArrayEquals(new byte[] {4, 1}, mSensor.lastCommand((byte) 4));
        click(settings, "SleepMode");
        dialog().findViewById(R.id.device_sleep_mode).performClick();
        ok();
        assertArrayEquals(new byte[] {5, 1, 0, 20, 0, 8, 0}, mSensor.lastCommand((byte) 5));
    }

    /** CO2 calibration: the title shows success or failure as the sensor answers. */
    @Test
    public void co2CalibrationShowsTheSensorsAnswer() {
        start("Air Mentor Pro");
        AirPlanDevicePreferenceFragment settings = openSettings();
        Preference co2 = settings.findPreference("CO2Calibrate");
        click(settings, "CO2Calibrate");
        ok();
        assertEquals(mApp.getString(R.string.preference_title_device_co2_calibration_success), co2.getTitle().toString());
        mSensor.setCalibrationResult(false);
        click(settings, "CO2Calibrate");
        ok();
        assertEquals(mApp.getString(R.string.preference_title_device_co2_calibration_failed), co2.getTitle().toString());
        assertTrue(co2.isEnabled());
    }

    /** The connection switch disconnects the sensor, and a second tap connects it again. */
    @Test
    public void connectionSwitchDisconnectsAndReconnects() {
        start("Air Mentor Pro");
        AirPlanDevicePreferenceFragment settings = openSettings();
        click(settings, "ConnectionStatus");
        AndroidHost.idle(Duration.ofSeconds(2));
        assertFalse(mSensor.isConnected());
        assertFalse(settings.findPreference("LightLevel").isEnabled());
        click(settings, "ConnectionStatus");
        AndroidHost.idle(Duration.ofSeconds(10));
        assertTrue(mSensor.isConnected());
        assertTrue(settings.findPreference("LightLevel").isEnabled());
    }

    /** Unbind: the sensor is disconnected, gone from Device Center and from the home screen's wheel. */
    @Test
    public void unbindDisconnectsForgetsAndLeavesTheHomeScreen() {
        start("Air Mentor Pro");
        AirPlanDevicePreferenceFragment settings = openSettings();
        click(settings, "UnbindDevice");
        ok();
        assertTrue(settings.getActivity().isFinishing());
        assertFalse(mSensor.isConnected());
        assertEquals(0, ((ListView) mCenter.findViewById(R.id.device_center_connected_list)).getAdapter().getCount());
        HomeFragment home = backHome();
        assertFalse(MAC.equals(home.getMacByView(home.getCurrentFocus())));
        assertEquals("", ((HomeActivity.AirPlanPagerHomeAdapter) pager().getAdapter()).getSensor());
        AndroidHost.idle(Duration.ofMinutes(4));
        assertFalse(mSensor.isConnected());
    }

    private static long u32(byte[] v) {
        return ((v[1] & 0xFFL) << 24) | ((v[2] & 0xFFL) << 16) | ((v[3] & 0xFFL) << 8) | (v[4] & 0xFFL);
    }
}
