/*
 * Drives the device-center screen with a shadowed Bluetooth adapter whose LE scanner is preloaded
 * with two adverts, then checks the whole bind path in one test. Search filters the adverts into
 * the available list, and a tap on that row stores the binding in shared preferences and sends a
 * broadcast. The row then moves to the connected list, and a tap there starts the connection
 * settings screen with the device's MAC address. The steps must run in this order, since each
 * check reads state the previous tap left.
 */
package com.evtavo.airmentor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;

import com.evtavo.airmentor.util.Messages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceCenterActivityTest {

    /**
     * The ScanResult constructor used here is deprecated, hence the suppression. The scan record
     * is null, so the only thing that identifies the device is the name set on its shadow; the
     * RSSI of -50 and the timestamp of 0 are fixed values that no check reads.
     */
    @SuppressWarnings("deprecation")
    private static ScanResult advert(BluetoothAdapter adapter, String mac, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        return new ScanResult(device, null, -50, 0);
    }

    /** Search lists only sensors named "Air Mentor..."; tapping one binds it; tapping it bound opens its settings. */
    @Test
    public void scanFindsSensorAndTapBindsIt() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The adapter is enabled before the activity is built, so the screen finds Bluetooth on
        // from its first lifecycle step.
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(advert(adapter, "AA:BB:CC:DD:EE:01", "Air Mentor Pro"));
        // This advert's name does not look like a sensor's, and the count of one below proves it
        // is filtered out.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(advert(adapter, "AA:BB:CC:DD:EE:02", "Headset"));

        DeviceCenterActivity activity = Robolectric.buildActivity(DeviceCenterActivity.class).setup().get();
        activity.findViewById(R.id.device_center_search).performClick();
        ListView available = (ListView) activity.findViewById(R.id.device_center_available_list);
        assertEquals(1, available.getAdapter().getCount());

        shadowOf(available).performItemClick(0);

        // A binding is stored in two places: the global set of bound addresses, and a per-device
        // preferences file named "DEVICE_" plus the MAC.
        SharedPreferences global = app.getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS);
        assertTrue(global.getStringSet("BleAddresses", null).contains("AA:BB:CC:DD:EE:01"));
        SharedPreferences device = app.getSharedPreferences("DEVICE_AA:BB:CC:DD:EE:01", Context.MODE_MULTI_PROCESS);
        assertTrue(device.getBoolean("bind", false) && device.getBoolean("connect", false));
        assertEquals("Air Mentor Pro", device.getString("name", null));
        // Index 0 expects the binding broadcast to be the first intent the application sent in
        // this test.
        assertEquals(Messages.DEVICE_BINDDING_CHANGED, shadowOf(app).getBroadcastIntents().get(0).getAction());
        // Once bound, the sensor leaves the available list and shows only in the connected list.
        assertEquals(0, available.getAdapter().getCount());

        ListView connected = (ListView) activity.findViewById(R.id.device_center_connected_list);
        assertEquals(1, connected.getAdapter().getCount());
        shadowOf(connected).performItemClick(0);
        // If the click started no activity, getNextStartedActivity returns null and the next line
        // fails.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceConnectionActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("AA:BB:CC:DD:EE:01", settings.getStringExtra("macAddress"));
    }
}
