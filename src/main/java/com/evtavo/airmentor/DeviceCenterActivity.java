/*
 * Lets the user find sensors over Bluetooth LE, bind them, and see the ones already bound.
 * Pressing Search toggles a scan, and the scan callback adds each new, unbound sensor to the
 * available list. Tapping a sensor there moves it out of that list and binds it through shared
 * preferences, which refreshConnected then reads back to rebuild the bound list. The bound list is
 * also rebuilt on resume and on each connection or binding broadcast, which is received only
 * between onResume and onPause. Each list row is a three-string array, and the MAC in slot 1 is
 * what both lists and isBound key on.
 */
package com.evtavo.airmentor;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evtavo.airmentor.util.Messages;
import com.evtavo.airmentor.util.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Device Center: scans for sensors (advertised names starting with "Air Mentor"), lists the ones
 * found and binds the one the user taps, and lists the bound sensors with their connection state;
 * tapping a bound sensor opens its settings (DeviceConnectionActivity).
 */
public class DeviceCenterActivity extends Activity {
    private static final String TAG = "DeviceCenterActivity";

    /** Advertised name prefix of the sensors, compared ignoring case as OOBEActivity does. */
    static final String SENSOR_NAME_PREFIX = "air mentor";

    /**
     * Null when the system offers no Bluetooth service or adapter; startScan checks it before any
     * use.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mScanner;
    /**
     * True only between a started scan and stopScan; the Search button toggles on it and its label
     * follows it.
     */
    private boolean mScanning = false;
    private Button mSearchButton;
    /** Rows are {name, MAC, status}. */
    private DeviceAdapter mConnectedAdapter;
    /**
     * Sensors seen in the current scan and not yet bound; startScan empties it before each new
     * scan.
     */
    private DeviceAdapter mAvailableAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_center);

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // getSystemService may give null here, and the adapter is then left null rather than
        // failing.
        mBluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();

        mSearchButton = (Button) findViewById(R.id.device_center_search);
        mSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mScanning) {
                    stopScan();
                } else {
                    startScan();
                }
            }
        });

        mConnectedAdapter = new DeviceAdapter(this);
        ListView connectedList = (ListView) findViewById(R.id.device_center_connected_list);
        connectedList.setAdapter(mConnectedAdapter);
        connectedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(DeviceCenterActivity.this, DeviceConnectionActivity.class);
                // Slot 1 of the row is the MAC, which the settings screen receives as macAddress.
                intent.putExtra("macAddress", mConnectedAdapter.getItem(position)[1]);
                startActivity(intent);
            }
        });

        mAvailableAdapter = new DeviceAdapter(this);
        ListView availableList = (ListView) findViewById(R.id.device_center_available_list);
        availableList.setAdapter(mAvailableAdapter);
        availableList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String[] row = mAvailableAdapter.getItem(position);
                // Removed first so the sensor does not linger here. The refresh in bindDevice then
                // lists it among the bound ones, and later scan results skip it because it is now
                // bound.
                mAvailableAdapter.remove(row);
                bindDevice(row[1], row[0]);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(Messages.DEVICE_CONNECTION);
        filter.addAction(Messages.DEVICE_BINDDING_CHANGED);
        // Registered here and unregistered in onPause, so broadcasts arrive only while the screen
        // is in front; the refresh right after covers changes made while it was paused.
        registerReceiver(mReceiver, filter);
        refreshConnected();
    }

    @Override
    protected void onPause() {
        // a scan left running would keep the radio busy after the screen is gone
        stopScan();
        unregisterReceiver(mReceiver);
        super.onPause();
    }

    /** Connection changes and (un)binding from the settings screen refresh the bound list. */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshConnected();
        }
    };

    /** Starts the LE scan, turning Bluetooth on first when it is off. */
    void startScan() {
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.bluetooth_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!mBluetoothAdapter.isEnabled()) {
            // enable() only starts turning the radio on and returns at once, so the scanner
            // fetched next can still be null. The toast then shows, and a later tap on Search
            // tries again.
            mBluetoothAdapter.enable();
        }
        mScanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (mScanner == null) {
            Toast.makeText(this, R.string.bluetooth_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }
        mScanning = true;
        mSearchButton.setText(R.string.device_center_button_stop);
        mAvailableAdapter.clear();
        mScanner.startScan(mScanCallback);
    }

    void stopScan() {
        // onPause calls this even when no scan ran, so the scanner is stopped only if one was
        // started; the flag and button label are reset either way.
        if (mScanning && mScanner != null) {
            mScanner.stopScan(mScanCallback);
        }
        mScanning = false;
        mSearchButton.setText(R.string.device_center_button_search);
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            String name = device.getName();
            // Falls back to the name in the advertisement when the device object has no name.
            if (name == null && result.getScanRecord() != null) {
                name = result.getScanRecord().getDeviceName();
            }
            // Lower-casing lets a name such as "AIR MENTOR Pro" match the lowercase prefix;
            // devices with no name at all are skipped.
            if (name == null || !name.toLowerCase().startsWith(SENSOR_NAME_PREFIX)) {
                return;
            }
            String mac = device.getAddress();
            if (isBound(mac)) {
                return;
            }
            // The same device is reported repeatedly during a scan, so a MAC already listed is not
            // added again.
            for (int i = 0; i < mAvailableAdapter.getCount(); i++) {
                if (mAvailableAdapter.getItem(i)[1].equals(mac)) {
                    return;
                }
            }
            Log.i(TAG, "found " + name + " " + mac);
            mAvailableAdapter.add(new String[] { name, mac, "" });
        }
    };

    private boolean isBound(String mac) {
        // A MAC with no preferences of its own reads as unbound.
        return getSharedPreferences("DEVICE_" + mac, Context.MODE_MULTI_PROCESS).getBoolean("bind", false);
    }

    /**
     * Binds a sensor the way the service and the home screen read it: its MAC joins GLOBAL
     * "BleAddresses", DEVICE_<mac> gets bind and connect true and its name, and binddingchanged
     * makes the service connect it.
     */
    void bindDevice(String mac, String name) {
        SharedPreferences globalPreferences = getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS);
        // the set handed out by getStringSet must not be changed in place
        Set<String> macAddresses = new HashSet<String>(
                globalPreferences.getStringSet("BleAddresses", new HashSet<String>()));
        macAddresses.add(mac);
        // apply() updates the in-memory preferences at once and writes to disk later, so
        // refreshConnected below already sees the new MAC.
        globalPreferences.edit().putStringSet("BleAddresses", macAddresses).apply();

        getSharedPreferences("DEVICE_" + mac, Context.MODE_MULTI_PROCESS).edit()
                .putBoolean("bind", true)
                .putBoolean("connect", true)
                .putString("name", name)
                .apply();

        // Besides reaching the service, this broadcast also reaches this activity's own receiver
        // while resumed, which refreshes the list once more.
        sendBroadcast(new Intent(Messages.DEVICE_BINDDING_CHANGED));
        refreshConnected();
    }

    /** Lists the bound sensors (in BleAddresses with bind true) with their connection state. */
    void refreshConnected() {
        String[] states = getResources().getStringArray(R.array.device_status);
        Set<String> macAddresses = getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS)
                .getStringSet("BleAddresses", new HashSet<String>());
        List<String[]> rows = new ArrayList<String[]>();
        for (String mac : macAddresses) {
            SharedPreferences devicePreferences = getSharedPreferences("DEVICE_" + mac, Context.MODE_MULTI_PROCESS);
            // Entries of BleAddresses whose bind flag is false are left out of the list.
            if (!devicePreferences.getBoolean("bind", false)) {
                continue;
            }
            int state = Utils.getBluetoothDeviceState(this, mac);
            // The state indexes device_status; a state outside the array, such as -1, gives an
            // empty status.
            String status = state >= 0 && state < states.length ? states[state] : "";
            // The stored name, or the MAC when no name was saved.
            rows.add(new String[] { devicePreferences.getString("name", mac), mac, status });
        }
        // The whole list is replaced each time, so a sensor unbound elsewhere disappears here on
        // the next refresh.
        mConnectedAdapter.clear();
        mConnectedAdapter.addAll(rows);
    }

    /** item_ble_device rows: name, MAC and status. */
    static class DeviceAdapter extends ArrayAdapter<String[]> {
        DeviceAdapter(Context context) {
            super(context, R.layout.item_ble_device);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row view when the list offers one, so only new rows are
            // inflated.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.item_ble_device, parent, false);
            String[] row = getItem(position);
            ((TextView) view.findViewById(R.id.item_ble_device_title)).setText(row[0]);
            ((TextView) view.findViewById(R.id.item_ble_device_subtitle)).setText(row[1]);
            ((TextView) view.findViewById(R.id.item_ble_device_status)).setText(row[2]);
            return view;
        }
    }
}
