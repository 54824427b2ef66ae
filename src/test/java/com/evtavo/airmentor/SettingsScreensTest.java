/*
 * Opens two preference screens under Robolectric and checks what they store or show. The app
 * settings screen writes into the default SharedPreferences: the temperature switch as a boolean,
 * and the refresh and upload intervals as millisecond strings that readers parse with
 * Long.parseLong. The device settings host takes the sensor's address from the "macAddress" extra.
 * It shows that sensor's DEVICE_ preferences in a fragment tagged "device_preference".
 */
package com.evtavo.airmentor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /** The settings store the keys the code reads, in the types it reads them (boolean, millisecond strings). */
    @Test
    @SuppressWarnings("deprecation")
    public void appSettingsStoreKeysInReadersTypes() {
        // setup() runs the whole lifecycle, so the preference hierarchy exists before
        // findPreference is called.
        PreferenceActivity activity = Robolectric.buildActivity(AirPlanPreferenceActivity.class).setup().get();
        ((TwoStatePreference) activity.findPreference("TemperaturUnit")).setChecked(false);
        ((EditTextPreference) activity.findPreference("AcerAOPRefresh")).setText("30000");

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        assertFalse(preferences.getBoolean("TemperaturUnit", true));
        // The interval is kept as text and becomes a number only when parsed on read.
        assertEquals(30000L, Long.parseLong(preferences.getString("AcerAOPRefresh", null)));
        // The test never sets this key, so 60000 must be the value the screen stored on its own.
        assertEquals(60000L, Long.parseLong(preferences.getString("AcerAOPUploadFrequency", null)));
    }

    /** The settings host shows the device preferences of the sensor named by the "macAddress" extra. */
    @Test
    public void deviceSettingsHostShowsSensorPreferences() {
        Application app = RuntimeEnvironment.getApplication();
        // Seeds the bound sensor's preferences under "DEVICE_" plus its address; the title
        // asserted below comes from this "name".
        app.getSharedPreferences("DEVICE_AA:BB:CC:DD:EE:01", Context.MODE_MULTI_PROCESS).edit()
                .putBoolean("bind", true).putString("name", "Kitchen").commit();
        Intent intent = new Intent(app, DeviceConnectionActivity.class).putExtra("macAddress", "AA:BB:CC:DD:EE:01");
        DeviceConnectionActivity activity = Robolectric.buildActivity(DeviceConnectionActivity.class, intent).setup().get();

        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager()
                .findFragmentByTag("device_preference");
        // Compared by simple name as a string, not by class reference.
        assertEquals("AirPlanDevicePreferenceFragment", fragment.getClass().getSimpleName());
        Preference status = fragment.findPreference("ConnectionStatus");
        assertEquals("Kitchen", status.getTitle().toString());
        // Only the start of the summary is fixed: it begins with the address, whatever text
        // follows.
        assertTrue(status.getSummary().toString().startsWith("AA:BB:CC:DD:EE:01"));
    }
}
