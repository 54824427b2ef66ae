package com.evtavo.airmentor;

import static com.evtavo.testutil.LocalServerRule.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.evtavo.airmentor.database.AirPlanDatabaseHelper;
import com.evtavo.airmentor.ui.AirPlanWheelView;
import com.evtavo.airmentor.ui.VerticalViewPager;
import com.evtavo.airmentor.util.Utils;
import com.evtavo.standin.device.FakeAirSensor;
import com.evtavo.standin.host.AndroidHost;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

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
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final long mNow = System.currentTimeMillis() / 1000;
    private FakeAirSensor mSensor;
    private ActivityController<HomeActivity> mHome;

    private static FakeAirSensor.Reading reading(long time, int base) {
        return new FakeAirSensor.Reading(time, base, base + 10, base + 600, base + 100, 20 + base / 10.0, base + 40, base + 20);
    }

    /** Binds the sensor as Device Center does, opens the app and lets the service connect it. */
    private HomeFragment start(String model, FakeAirSensor.Reading... records) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        mSensor = new FakeAirSensor(MAC, "Air Mentor Pro").setModelName(model).setFirmwareVersion("1.0").setBattery(80);
        for (FakeAirSensor.Reading record : records)
            mSensor.addRecord(record);
        mApp.getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS).edit().putBoolean("OOBE", true)
                .putStringSet("BleAddresses", Collections.singleton(MAC)).commit();
        device().edit().putBoolean("bind", true).putBoolean("connect", true).putString("name", "Air Mentor Pro").commit();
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

    private static long u32(byte[] v) {
        return ((v[1] & 0xFFL) << 24) | ((v[2] & 0xFFL) << 16) | ((v[3] & 0xFFL) << 8) | (v[4] & 0xFFL);
    }
}
