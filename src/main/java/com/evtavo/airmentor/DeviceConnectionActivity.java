package com.evtavo.airmentor;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * Settings of one bound sensor: hosts AirPlanDevicePreferenceFragment (declared in
 * activity_device_connection), which reads the sensor's MAC from this Intent's "macAddress" extra.
 */
public class DeviceConnectionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String macAddress = getIntent().getStringExtra("macAddress");
        setTitle(getSharedPreferences("DEVICE_" + macAddress, Context.MODE_MULTI_PROCESS)
                .getString("name", macAddress));
        setContentView(R.layout.activity_device_connection);
    }
}
