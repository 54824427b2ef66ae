/*
 * Shows and edits the settings of one Bluetooth LE device, chosen by the "macAddress" extra of the
 * launching intent, and keeps them in a SharedPreferences file named "DEVICE_" plus that address.
 * Preference listeners write a value to that file and then broadcast an intent carrying the
 * address, so that other components act on the device. mReceiver, registered only between onResume
 * and onPause, takes the replies (calibration, rename, connection, version and firmware progress)
 * and refreshes rows through updatePrefSummary, which builds every summary and icon from the
 * stored values and the GATT connection state. A firmware update runs as a chain of HTTP callbacks
 * in updateFirmware; it reports each step through the same progress broadcast that mReceiver turns
 * into a progress dialog. The nested dialog fragments take the address from their arguments and
 * write to the same preferences file.
 */
package com.evtavo.airmentor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.evtavo.airmentor.server.AirPlanServer;
import com.evtavo.airmentor.service.AirPlanDevice;
import com.evtavo.airmentor.ui.ImageSwitchPreference;
import com.evtavo.airmentor.util.Utils;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.CRC32;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A PreferenceFragment for a single device. It needs the activity's intent to carry "macAddress"
 * and the preference_device XML to define the keys that onCreate dereferences without a null
 * check.
 */
public class AirPlanDevicePreferenceFragment extends PreferenceFragment {
    /**
     * Used with the android Log TAG below. The firmware query logs the same version line to both.
     */
    private final static Logger LOG = LoggerFactory.getLogger(AirPlanDevicePreferenceFragment.class);
    private static String TAG = "AirPlanDevicePreferenceFragment";
    /**
     * Holds the last rename dialog shown, so a second click dismisses the old one before a new one
     * opens.
     */
    RenameDialog mRenameDialog;
    /**
     * Per-device store opened in onCreate. Keys read here include name, connect, LightLevel,
     * SoundNotification, the sleep keys, SKU, PM_TYPE, version and deviceStatus. Several methods
     * reopen the same file by name with MODE_MULTI_PROCESS instead of using this field.
     */
    SharedPreferences devicePreference;
    /**
     * Set from the intent in onCreate. Every broadcast sent from this fragment and most incoming
     * ones are matched against it, ignoring case.
     */
    String macAddress = "";
    BluetoothManager bluetoothManager;
    /**
     * True while an upgrade is in progress. Any progress broadcast whose state is not DONE sets
     * it, whichever device it names. A DONE event for this device clears it. The connection branch
     * of mReceiver reads it to report a lost connection.
     */
    boolean bUpdateing = false;
   /**
    * Static so that the static SleepModeDialog can read the colors. SELECTED is loaded from
    * resources in onCreate. DEFAULT is never reassigned in this class and stays 0, which as an
    * ARGB color is fully transparent.
    */
   static int TAB_COLOR_SELECTED = 0;
   static int TAB_COLOR_DEFAULT =  0;
    /**
     * Each names array is parallel to its values array by index. updatePrefSummary finds the
     * stored value's index and shows the name at that index.
     */
    String[] powerNames;
    String[] powerValues;
    String[] lightNames;
    String[] lightValues;
    String[] soundNotificationNames;
    String[] soundNotificationValues;

    /**
     * Created on the first progress event for this device and reused afterwards. It is dismissed
     * on a DONE event and in onResume.
     */
    private ProgressDialog mProgress = null;

    /**
     * The last firmware image downloaded to the cache directory. The DONE handler in mReceiver
     * deletes it, but the field is not cleared.
     */
    private File tmpFile = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order here matters. The XML must be added before any findPreference call.
        // macAddress, devicePreference and bluetoothManager must be set before initSummary,
        // because the ConnectionStatus summary reads all three.
        super.onCreate(savedInstanceState);

        // Must run before any SleepModeDialog opens, since the dialog highlights its active tab
        // with this static color.
        TAB_COLOR_SELECTED = getActivity().getResources().getColor(R.color.preference_item_tab_select);
        addPreferencesFromResource(R.xml.preference_device);
        powerNames = getActivity().getResources().getStringArray(R.array.preference_power_names);
        powerValues = getActivity().getResources().getStringArray(R.array.preference_power_values);
        lightNames = getActivity().getResources().getStringArray(R.array.preference_device_light_names);
        lightValues = getActivity().getResources().getStringArray(R.array.preference_device_light_values);
        soundNotificationNames = getActivity().getResources().getStringArray(R.array.preference_device_notification_names);
        soundNotificationValues = getActivity().getResources().getStringArray(R.array.preference_device_notification_values);

        bluetoothManager = (BluetoothManager) getActivity().getSystemService(android.content.Context.BLUETOOTH_SERVICE);

        // getStringExtra returns null when the extra is missing, and every later lookup then uses
        // that null address.
        macAddress = getActivity().getIntent().getStringExtra("macAddress");
        devicePreference = getActivity().getSharedPreferences("DEVICE_" + macAddress, Context.MODE_MULTI_PROCESS);

        // Fills in every row once at start-up. The ConnectionStatus row also enables or disables
        // the device-only settings through enableDeviceSetting.
        initSummary(getPreferenceScreen());

        Preference button = findPreference("Rename");
        button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (mRenameDialog != null)
                    mRenameDialog.dismiss();
                // The default name is the stored name or, if none is stored, the address.
                // RenameDialog falls back to this default when the stored name is empty.
                mRenameDialog = RenameDialog.newInstance(macAddress,
                        devicePreference.getString("name", macAddress));
                mRenameDialog.show(getActivity().getFragmentManager(), "dialog");
                return true;
            }
        });

        button = findPreference("ConnectionStatus");
        button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Flips the stored "connect" flag. A missing key counts as true, so the first
                // click on a new device stores false and starts a disconnect.
                boolean connect = !devicePreference.getBoolean("connect", true);
                SharedPreferences.Editor editor = devicePreference.edit();
                editor.putBoolean("connect", connect);
                editor.apply();

                String strSummary;
                // The row stays disabled until the connection branch of mReceiver enables it
                // again. When disconnecting from a device that GATT already reports as
                // disconnected, the row is enabled again at once.
                preference.setEnabled(false);

                ImageSwitchPreference closeButton = (ImageSwitchPreference) preference;
                if (connect) {
                    strSummary = getActivity().getString(R.string.preference_device_try_to_connect);
                    closeButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.toggle_on));
                } else {
                    strSummary = getActivity().getString(R.string.preference_device_try_to_disconnect);
                    closeButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.toggle_off));

                    BluetoothAdapter adapter = bluetoothManager.getAdapter();
                    BluetoothDevice device = adapter.getRemoteDevice(macAddress);
                    int state = bluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
                    if (state == BluetoothProfile.STATE_DISCONNECTED)
                        preference.setEnabled(true);
                }

                preference.setTitle(devicePreference.getString("name", macAddress));
                // No space separates the parts, for example "AA:BB:CC:DD:EE:FF(" followed by the
                // disconnect text and ")".
                preference.setSummary(String.format("%s(%s)", macAddress, strSummary));

                // The broadcast carries no extras, so listeners have to read the new "connect"
                // value from the preferences file. That is why the value is applied before
                // sending.
                Intent intent = new Intent();
                intent.setAction("com.evtavo.planair.device.binddingchanged");
                getActivity().sendBroadcast(intent);

                return true;
            }
        });

        Preference preferenceCO2 = findPreference("CO2Calibrate");
        // The row may be missing from the screen, and enableCO2Calibrate can also remove its
        // category, so it is null-checked.
        if (preferenceCO2 != null) {
            preferenceCO2.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The dialog only asks for confirmation. Its OK button sends
                    // reqco2calibration, and mReceiver, which also listens for that action, then
                    // disables this row until the ".done" result arrives.
                    DialogFragment co2CalibrationAlertDialog = Co2CalibrationAlertDialog.newInstance(macAddress);
                    co2CalibrationAlertDialog.show(getActivity().getFragmentManager(), "dialog");

                    return true;
                }

            });
            // Removes the calibration category at start-up when the stored SKU is SKU2.
            enableCO2Calibrate();
        }
        // The chosen value goes into the device file rather than only into the ListPreference's
        // own store. updatePrefSummary then reads it back from that file. Returning true lets the
        // list accept the new value as well.
        findPreference("LightLevel").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String newValueStr = (String) newValue;
                SharedPreferences.Editor editor = devicePreference.edit();
                editor.putString("LightLevel", newValueStr);
                editor.apply();
                // Tells listeners which device changed. They read the level itself from the
                // preferences file.
                Intent i = new Intent("com.evtavo.planair.device.reference.light");
                i.putExtra("macAddress", macAddress);
                getActivity().sendBroadcast(i);
                updatePrefSummary(preference);
                return true;
            }
        });

        // Clicking does not toggle the switch. It opens a dialog, and the dialog's callback
        // refreshes the icon and summary.
        ImageSwitchPreference sleepModePreference = (ImageSwitchPreference) findPreference("SleepMode");
        if (sleepModePreference != null) {
            sleepModePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    showSleepModeConfiguration();
                    return true;
                }
            });
        }

        // Same pattern as LightLevel: store the string, broadcast with the address, then rebuild
        // the summary from the device file, where a missing value reads as "0".
        findPreference("SoundNotification").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String newValueStr = (String) newValue;
                SharedPreferences.Editor editor = devicePreference.edit();
                editor.putString("SoundNotification", newValueStr);
                editor.apply();
                Intent i = new Intent("com.evtavo.planair.device.reference.soundnotification");
                i.putExtra("macAddress", macAddress);
                getActivity().sendBroadcast(i);

                updatePrefSummary(preference);
                return true;
            }
        });

        Preference unBindDeviceButton = findPreference("UnbindDevice");

        // Confirmation goes through UnbindAlertDialog, which clears the binding and closes this
        // activity.
        unBindDeviceButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                DialogFragment unbindAlertDialog = UnbindAlertDialog.newInstance(macAddress);
                unbindAlertDialog.show(getActivity().getFragmentManager(), "dialog");

                return true;
            }
        });

        Preference updateNowPreference = findPreference("UpdateNow");
        updateNowPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                updateFirmware();
                return true;
            }
        });
    }

    protected void showSleepModeConfiguration() {
        // The callback runs only after the dialog has applied the sleep keys, so the broadcast and
        // the summary refresh both see the new values. The callback is held on the dialog
        // instance, not in its arguments, so a recreated dialog has none.
        SleepModeDialog sleepModeDialog = SleepModeDialog.newInstance(macAddress, new SleepModeDialog.Callback() {
            @Override
            public void done() {
                Intent i = new Intent("com.evtavo.planair.device.reference.sleepMode");
                i.putExtra("macAddress", macAddress);
                getActivity().sendBroadcast(i);

                Preference sleepModePreference = findPreference("SleepMode");
                if (sleepModePreference != null)
                    updatePrefSummary(sleepModePreference);
            }
        });
        sleepModeDialog.show(getFragmentManager(), "dialog");
    }

    /**
     * Despite its name, this never enables anything. When the stored SKU equals "SKU2" (ignoring
     * case) it removes the whole SensorCalibrate category from the screen. It is called again from
     * onResume and on each connection event, because the SKU may be stored only after the device
     * connects.
     */
    private void enableCO2Calibrate() {
        Preference preferenceCO2 = findPreference("CO2Calibrate");
        if (preferenceCO2 == null)
            return;
        // Reopens the file instead of using the field, so that a SKU written by another process is
        // picked up.
        SharedPreferences devicePreference = getActivity().getSharedPreferences(
                "DEVICE_" + macAddress, Context.MODE_MULTI_PROCESS);
        String SKU = devicePreference.getString("SKU", "SKU1");
        if (SKU.equalsIgnoreCase("SKU2")) {
            // Once the category is removed it is no longer found, so repeated calls do nothing
            // more.
            PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference("SensorCalibrate");
            if (preferenceCategory != null)
                getPreferenceScreen().removePreference(preferenceCategory);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Removes the default padding around the preference list.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        ListView lv = (ListView) v.findViewById(android.R.id.list);
        lv.setPadding(0, 0, 0, 0);
        return v;
    }

    /**
     * Registered for six actions in onResume and unregistered in onPause. It is registered without
     * a handler, so it runs on the main thread, where the preference and dialog updates below are
     * allowed. Each action is matched ignoring case.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The same broadcast the calibration dialog sends. The row shows the "start" title and
            // stays disabled until the result arrives. This branch does not check the address.
            if (intent.getAction().equalsIgnoreCase("com.evtavo.planair.device.reqco2calibration")) {
                Preference button = findPreference("CO2Calibrate");
                if (button != null) {
                    button.setTitle(R.string.preference_title_device_co2_calibration_start);
                    button.setEnabled(false);
                }
            } else if (intent.getAction().equalsIgnoreCase("com.evtavo.planair.device.reqco2calibration.done")) {
                // A missing "result" extra counts as failure.
                boolean result = intent.getBooleanExtra("result", false);
                Preference button = findPreference("CO2Calibrate");
                if (button != null) {
                    if (result)
                        button.setTitle(R.string.preference_title_device_co2_calibration_success);
                    else
                        button.setTitle(R.string.preference_title_device_co2_calibration_failed);
                    button.setEnabled(true);
                }
            } else if (intent.getAction().equalsIgnoreCase("com.evtavo.planair.device.versionchanged")) {
                // Applied only when the event names this device. The "version" extra is put into a
                // format string from resources.
                if (intent.hasExtra("macAddress") &&
                        intent.getStringExtra("macAddress").equalsIgnoreCase(macAddress)) {

                    Preference updatePreference = findPreference("UpdateNow");
                    if (updatePreference != null) {
                        String strVersion = intent.getStringExtra("version");
                        String summary = String.format(getActivity().getString(R.string.preference_device_version_changed), strVersion);
                        updatePreference.setSummary(summary);
                    }
                }

            }
            else if (intent.getAction().equalsIgnoreCase("com.evtavo.planair.device.rename")) {
                // Rebuilds the ConnectionStatus title from the stored name. RenameDialog sends its
                // address under "mac", and this branch ignores extras entirely.
                Preference prefConnStatus = findPreference("ConnectionStatus");
                updatePrefSummary(prefConnStatus);
            } else if (intent.getAction().equalsIgnoreCase("com.evtavo.planair.device.connection")) {
                // Enables the row again after the click handler disabled it. For an event about
                // this device, the branch then may report a lost upgrade and resets the UpdateNow
                // summary. It always ends by calling enableCO2Calibrate. Everything down to that
                // call belongs to this branch.
                Preference prefConnStatus = findPreference("ConnectionStatus");
                if (prefConnStatus != null) {
                    updatePrefSummary(prefConnStatus);
                    prefConnStatus.setEnabled(true);
                }
            if (intent.hasExtra("macAddress")) {
                String macAddr = intent.getStringExtra("macAddress");
                if (macAddr.equalsIgnoreCase(macAddress)) {
                    // A connection change during an upgrade means the upgrade was lost
                    if (bUpdateing) {
                        // The progress broadcast is queued and reaches this receiver only after
                        // the current onReceive returns. So the version summary set below is shown
                        // first, and the DONE handling then replaces it with the lost-connection
                        // text and closes the dialog.
                        Intent intentBroadcase = new Intent("com.evtavo.planair.device.progressfirewareupgrade");
                        intentBroadcase.putExtra("UpgradeState", AirPlanDevice.FirmwareUpgradeState.DONE.getValue());
                        intentBroadcase.putExtra("UpgradeResult", AirPlanDevice.FirmwareUpgradeResult.LOST_CONNECTION.getValue());
                        intentBroadcase.putExtra("UpgradeProgress", 0);
                        intentBroadcase.putExtra("macAddress", macAddress);
                        if (context != null) {
                            try {
                                context.sendBroadcast(intentBroadcase);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }


                    prefConnStatus = findPreference("UpdateNow");
                    if (prefConnStatus != null) {
                        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(
                                "DEVICE_" + macAddress, Context.MODE_MULTI_PROCESS
                        );
                        // A connection event resets the UpdateNow summary to the stored firmware
                        // version, or to the "unknown" text if none is stored.
                        String version = sharedPreferences.getString("version", getActivity().getString(R.string.preference_device_version_unknown));
                        prefConnStatus.setSummary(version);
                    }
                }
            }

                enableCO2Calibrate();
            } else if (intent.getAction().equalsIgnoreCase("com.evtavo.planair.device.progressfirewareupgrade")) {
                // A missing state counts as CHECKVERSION. The flag below is set before the address
                // is checked, so events for other devices also set it.
                int state = intent.getIntExtra("UpgradeState", AirPlanDevice.FirmwareUpgradeState.CHECKVERSION.getValue());
                if (state != AirPlanDevice.FirmwareUpgradeState.DONE.getValue())
                    bUpdateing = true;
                int progress = intent.getIntExtra("UpgradeProgress", 0);
                String macAddr = intent.getStringExtra("macAddress");
                // Events without a matching address only affect bUpdateing. This includes the
                // CHECKVERSION event sent at the start of updateFirmware, which carries no
                // address, because equalsIgnoreCase(null) returns false.
                if (macAddress.equalsIgnoreCase(macAddr)) {
                    if (mProgress == null) {
                        // The dialog cannot be cancelled, so only a DONE event or onResume closes
                        // it. It uses the default 0 to 100 range, which matches the percentages
                        // sent from the download's onProgress.
                        mProgress = new ProgressDialog(getActivity());
                        mProgress.setCanceledOnTouchOutside(false);
                        mProgress.setCancelable(false);

                        mProgress.setTitle(R.string.preference_device_updrage_title);
                        mProgress.setMessage(getActivity().getString(R.string.preference_device_updrage_description));
                        mProgress.setProgress(0);
                        mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

                        mProgress.show();

                    } else
                        mProgress.show();

                    if (mProgress != null && mProgress.isShowing()) {
                        // Picks the text for the state. Any state not listed keeps the "prepare"
                        // text.
                        String message = getActivity().getString(R.string.preference_device_updrage_message_prepare);
                        if (state == AirPlanDevice.FirmwareUpgradeState.CHECKVERSION.getValue()) {
                            message = getActivity().getString(R.string.preference_device_updrage_message_checkversion);
                        } else if (state == AirPlanDevice.FirmwareUpgradeState.DOWNLOD_FIRMWARE.getValue()) {
                            message = getActivity().getString(R.string.preference_device_updrage_message_downloading);
                        } else if (state == AirPlanDevice.FirmwareUpgradeState.PREPARE.getValue() ||
                                state == AirPlanDevice.FirmwareUpgradeState.READY_DESCRIPTOR.getValue() ||
                                state == AirPlanDevice.FirmwareUpgradeState.DOWNLOAD.getValue()) {
                            message = getActivity().getString(R.string.preference_device_updrage_message_prepare);
                        } else if (state == AirPlanDevice.FirmwareUpgradeState.TRANSFER.getValue()) {
                            message = getActivity().getString(R.string.preference_device_updrage_message_transfer);
                        } else if (state == AirPlanDevice.FirmwareUpgradeState.VERIFY.getValue() ||
                                state == AirPlanDevice.FirmwareUpgradeState.VERIFIED.getValue()) {
                            message = getActivity().getString(R.string.preference_device_updrage_message_verify);
                        }

                        mProgress.setMessage(message);
                        mProgress.setProgress(progress);

                        // A DONE event ends the upgrade. It clears the flag, closes the dialog and
                        // turns the result code into the UpdateNow summary.
                        if (state == AirPlanDevice.FirmwareUpgradeState.DONE.getValue()) {
                            bUpdateing = false;
                            mProgress.dismiss();

                            // A missing result counts as USER_ABORD. A code matching none of the
                            // branches keeps the success text set just below.
                            int upgradeResult = intent.getIntExtra("UpgradeResult", AirPlanDevice.FirmwareUpgradeResult.USER_ABORD.getValue());
                            String result = getActivity().getString(R.string.preference_device_updrage_success);
                            if (upgradeResult == AirPlanDevice.FirmwareUpgradeResult.SUCCESS.getValue()) {
                                result = getActivity().getString(R.string.preference_device_updrage_success);
                            } else if (upgradeResult == AirPlanDevice.FirmwareUpgradeResult.NETWORK_NOT_AVAILABLE.getValue()) {
                                result = getActivity().getString(R.string.preference_device_updrage_no_notwork);
                            } else if (upgradeResult == AirPlanDevice.FirmwareUpgradeResult.VERIFY_FAILED.getValue()) {
                                result = getActivity().getString(R.string.preference_device_updrage_verify_failed);
                            } else if (upgradeResult == AirPlanDevice.FirmwareUpgradeResult.USER_ABORD.getValue()) {
                                result = getActivity().getString(R.string.preference_device_updrage_user_abord);
                            } else if (upgradeResult == AirPlanDevice.FirmwareUpgradeResult.LOST_CONNECTION.getValue()) {
                                result = getActivity().getString(R.string.preference_device_updrage_lost_connect);
                            } else if (upgradeResult == AirPlanDevice.FirmwareUpgradeResult.NO_OTA_SERVICE.getValue()) {
                                result = getActivity().getString(R.string.preference_device_updrage_no_ota);
                            } else if (upgradeResult == AirPlanDevice.FirmwareUpgradeResult.CURRENT_VERSION.getValue()) {
                                SharedPreferences sharedPreferences = getActivity().getSharedPreferences(
                                        "DEVICE_" + macAddress, Context.MODE_MULTI_PROCESS);
                                // CURRENT_VERSION shows the stored version. LATSTET_VERSION shows
                                // the stored version followed by the "latest" text from resources.
                                result = sharedPreferences.getString("version", getActivity().getString(R.string.preference_device_version_unknown));
                            } else if (upgradeResult == AirPlanDevice.FirmwareUpgradeResult.LATSTET_VERSION.getValue()) {
                                SharedPreferences sharedPreferences = getActivity().getSharedPreferences(
                                        "DEVICE_" + macAddress, Context.MODE_MULTI_PROCESS);
                                result = sharedPreferences.getString("version", getActivity().getString(R.string.preference_device_version_unknown));
                                result += getActivity().getString(R.string.preference_device_latest_version);
                            } else if (upgradeResult == AirPlanDevice.FirmwareUpgradeResult.NO_NEW_VERSION.getValue()) {
                                result = getActivity().getString(R.string.preference_device_updrage_no_new_version);
                            } else if (upgradeResult == AirPlanDevice.FirmwareUpgradeResult.INTERNAL_ERROR.getValue()
                                    || upgradeResult == AirPlanDevice.FirmwareUpgradeResult.DOWNLOAD_FAILED.getValue()) {
                                result = getActivity().getString(R.string.preference_device_updrage_internal_error);
                            } else if (upgradeResult == AirPlanDevice.FirmwareUpgradeResult.NO_DC.getValue()) {
                                result = getActivity().getString(R.string.preference_device_updrage_nodc);
                            }

                            Preference updatePreference = findPreference("UpdateNow");
                            if (updatePreference != null) {
                                updatePreference.setSummary(result);
                            }

                            // Deletes the downloaded image after any finished attempt, whether it
                            // succeeded or not. Errors while deleting are ignored.
                            try {
                                if (tmpFile != null && tmpFile.exists())
                                    tmpFile.delete();
                            } catch (Exception ex) {
                            }

                        }
                    }
                }
            }
        }
    };

    @Override
    public void onResume() {
        // Each call adds one filter to the same receiver, and the single unregisterReceiver in
        // onPause removes all six. Broadcasts sent while the fragment is paused are missed.
        super.onResume();
        if (getActivity() != null) {
            getActivity().registerReceiver(mReceiver, new IntentFilter("com.evtavo.planair.device.reqco2calibration"));
            getActivity().registerReceiver(mReceiver, new IntentFilter("com.evtavo.planair.device.reqco2calibration.done"));
            getActivity().registerReceiver(mReceiver, new IntentFilter("com.evtavo.planair.device.rename"));
            getActivity().registerReceiver(mReceiver, new IntentFilter("com.evtavo.planair.device.connection"));
            getActivity().registerReceiver(mReceiver, new IntentFilter("com.evtavo.planair.device.progressfirewareupgrade"));
            getActivity().registerReceiver(mReceiver, new IntentFilter("com.evtavo.planair.device.versionchanged"));
        }

        // Closes any dialog left from before the pause. It then asks for this device's upgrade
        // status, so that a progress event arriving afterwards brings the dialog back through
        // mReceiver.
        if (mProgress != null && mProgress.isShowing())
            mProgress.dismiss();

        Intent intent = new Intent("com.evtavo.planair.device.reqfirewareupgrade.status");
        intent.putExtra("macAddress", macAddress);
        getActivity().sendBroadcast(intent);


        // The SKU may have been stored while the fragment was paused.
        enableCO2Calibrate();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(mReceiver);
    }

    /**
     * Starts a firmware check for this device. Every path ends by broadcasting either a DONE
     * progress event with a result code, or a reqfirewareupgrade request carrying the path of an
     * image file. The HTTP calls are asynchronous, so each callback checks getActivity() in case
     * the fragment has been detached by then.
     */
    private void updateFirmware() {
        Intent intent = new Intent();
        intent.setAction("com.evtavo.planair.device.progressfirewareupgrade");
        // Sent without an address, so mReceiver only marks an upgrade as running and shows no
        // dialog for this event.
        intent.putExtra("UpgradeState", AirPlanDevice.FirmwareUpgradeState.CHECKVERSION.getValue());
        intent.putExtra("UpgradeProgress", 0);
        getActivity().sendBroadcast(intent);


        String strURL = AirPlanServer.url("https://firmware-service.example/services/queryFirmwareVersion.php");
        // A firmware image placed in the application path is used instead of querying the server
        try {
            // If this file exists in the application path, it is sent as is. No server query,
            // version comparison or CRC check is done.
            File f = new File(Utils.applicationPath, "PlanAir-BCM920737TAG_Q32-rom-ram-Wiced-release.ota.bin");
            if (f.exists()) {
                Intent i = new Intent("com.evtavo.planair.device.reqfirewareupgrade");
                i.putExtra("macAddress", macAddress);
                i.putExtra("firewarePath", f.getAbsolutePath());
                getActivity().sendBroadcast(i);
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Queries the server for the newest firmware description. The response is expected to be
        // JSON with "ret" and, on success, a "firmware" object.
        AirPlanServer.getServer(getActivity()).get(strURL,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                            byte[] responseBody) {
                        // The response is decoded as UTF-8 before JSON parsing. The raw text is
                        // logged at debug level.
                        String strResponse = new String(responseBody, Utils.UTF8_CHARSET);
                        LOG.debug("onSuccess:" + strResponse);

                        if (getActivity() != null) {
                            // Pre-filled as a DONE event with DOWNLOAD_FAILED. Each early exit
                            // overrides only the result and sends this intent. Falling out of the
                            // try block, because "ret" is not RET_OK or parsing failed, sends it
                            // with DOWNLOAD_FAILED at the end.
                            Intent data = new Intent("com.evtavo.planair.device.progressfirewareupgrade");
                            data.putExtra("macAddress", macAddress);
                            data.putExtra("UpgradeState", AirPlanDevice.FirmwareUpgradeState.DONE.getValue());
                            data.putExtra("UpgradeResult", AirPlanDevice.FirmwareUpgradeResult.DOWNLOAD_FAILED.getValue());


                            try {
                                JSONObject jsonResponse = new JSONObject(strResponse);
                                // getString throws JSONException when "ret" is missing, which ends
                                // in DOWNLOAD_FAILED.
                                String strRet = jsonResponse.getString("ret");
                                if (strRet != null && strRet.equalsIgnoreCase("RET_OK")) {
                                    // From here on, a missing "firmware" object, or a missing
                                    // version or downloadPath, is reported as NO_NEW_VERSION.
                                    data.putExtra("UpgradeResult", AirPlanDevice.FirmwareUpgradeResult.NO_NEW_VERSION.getValue());
                                    if (jsonResponse.has("firmware") == false) {
                                        data.putExtra("UpgradeProgress", 0);
                                        getActivity().sendBroadcast(data);
                                        return ;
                                    }
                                    // Picks the entry for this device. Start from "firmware"; if
                                    // the stored PM_TYPE is "07" and "firmware07" exists, use that
                                    // instead; then, if the SKU is SKU2 and the chosen object has
                                    // a nested "SKU2" object, use that. Example: PM_TYPE "07" and
                                    // SKU "SKU2" select firmware07.SKU2 when both exist.
                                    JSONObject jsonfirmware = jsonResponse.getJSONObject("firmware");

                                    final SharedPreferences sharedPreferences = getActivity().getSharedPreferences(
                                            "DEVICE_" + macAddress, Context.MODE_MULTI_PROCESS
                                    );
                                    String strPMType = sharedPreferences.getString("PM_TYPE", "");

                                    if (strPMType.equalsIgnoreCase("07") &&
                                            jsonResponse.has("firmware07")) {
                                        jsonfirmware = jsonResponse.getJSONObject("firmware07");
                                    }

                                    String strSKU = sharedPreferences.getString("SKU", "SKU1");
                                    if (strSKU.equalsIgnoreCase("SKU2") &&
                                            jsonfirmware.has("SKU2")) {
                                        jsonfirmware = jsonfirmware.getJSONObject("SKU2");
                                    }


                                    if (jsonfirmware.has("version") == false ||
                                            jsonfirmware.has("downloadPath") == false) {
                                        data.putExtra("UpgradeProgress", 0);
                                        getActivity().sendBroadcast(data);
                                        return;
                                    }

                                    String version = jsonfirmware.getString("version");
                                    String downloadPath = jsonfirmware.getString("downloadPath");
                                    LOG.info(String.format("current lasted version is %s (%s)",
                                            version, downloadPath));
                                    Log.i(TAG, String.format("current lasted version is %s (%s)",
                                            version, downloadPath));

                                    // Trimmed strings are compared ignoring case, not as version
                                    // numbers. Any difference, including the "unknown" text when
                                    // no version is stored, starts a download. Example: the
                                    // server's "1.0.3" against a stored "1.0.3 " counts as equal.
                                    String strPlanAirVersion = sharedPreferences.getString("version", getActivity().getString(R.string.preference_device_version_unknown));
                                    strPlanAirVersion = strPlanAirVersion.trim();
                                    version = version.trim();
                                    if (!version.equalsIgnoreCase(strPlanAirVersion)) {
                                        // "crc32" is optional. An empty value skips the checksum
                                        // step after download.
                                        String crc32 = "";
                                        if (jsonfirmware.has("crc32"))
                                            crc32 = jsonfirmware.getString("crc32");

                                        // A final copy, so the inner handler can read it.
                                        final String finalCRC32 = String.format("%s", crc32);
                                        // An empty path sends the pre-filled intent, which at this
                                        // point carries NO_NEW_VERSION.
                                        if (downloadPath.length() > 0) {
                                            AirPlanServer.getServer(getActivity()).get(downloadPath,
                                                    new AsyncHttpResponseHandler() {
                                                        @Override
                                                        public void onSuccess(
                                                                int statusCode,
                                                                Header[] headers,
                                                                byte[] responseBody) {
                                                            if (getActivity() != null) {
                                                                // The image is kept in the app's cache directory.
                                                                File outputDir = getActivity()
                                                                        .getCacheDir(); // context
                                                                                        // being
                                                                                        // the
                                                                                        // Activity
                                                                                        // pointer
                                                                File outputFile = null;
                                                                try {
                                                                    // The file name uses the fixed prefix and the
                                                                    // current UTC time as its suffix. The whole response
                                                                    // body is written in one call.
                                                                    outputFile = File
                                                                            .createTempFile(
                                                                                    "PlanAir_rom",
                                                                                    Utils.datetimeFormat_UTC
                                                                                            .format(Calendar
                                                                                                    .getInstance()
                                                                                                    .getTime()),
                                                                                    outputDir);
                                                                    FileOutputStream outputStream = new FileOutputStream(
                                                                            outputFile);
                                                                    outputStream
                                                                            .write(responseBody);
                                                                    outputStream.close();
                                                                    // Recorded so that the DONE handler in mReceiver
                                                                    // deletes this file.
                                                                    tmpFile = outputFile;
                                                                } catch (IOException e) {
                                                                    // A file that cannot be created or written ends the
                                                                    // attempt as DOWNLOAD_FAILED.
                                                                    Intent intentError = new Intent();
                                                                    intentError.putExtra("macAddress", macAddress);
                                                                    intentError.setAction("com.evtavo.planair.device.progressfirewareupgrade");
                                                                    intentError.putExtra("UpgradeState", AirPlanDevice.FirmwareUpgradeState.DONE.getValue());
                                                                    intentError.putExtra("UpgradeProgress", 0);
                                                                    intentError.putExtra("UpgradeResult", AirPlanDevice.FirmwareUpgradeResult.DOWNLOAD_FAILED.getValue());
                                                                    getActivity().sendBroadcast(intentError);
                                                                    return;
                                                                }

                                                                if (outputFile.exists()) {
                                                                    // The file is read back in 64 KiB chunks into CRC32.
                                                                    // The result is compared, ignoring case, as "0x"
                                                                    // plus Long.toHexString, which has no leading zeros.
                                                                    // Example: checksum 0x0A1B2C3D becomes "0xa1b2c3d",
                                                                    // which matches a server value of "0xA1B2C3D" but
                                                                    // not "0x0a1b2c3d".
                                                                    if (finalCRC32.length() > 0) {
                                                                        try {
                                                                            long checksum 
                                                                                = 0;
                                                                            FileInputStream fis = new FileInputStream(
                                                                                    outputFile);
                                                                            CRC32 crcMaker = new CRC32();
                                                                            byte[] buffer = new byte[64 * 1024];
                                                                            int numOfReadBytes = 0;
                                                                            while ((numOfReadBytes = fis
                                                                                    .read(buffer)) != -1) {
                                                                                crcMaker.update(
                                                                                        buffer,
                                                                                        0,
                                                                                        numOfReadBytes);
                                                                            }
                                                                            fis.close();
                                                                            checksum = crcMaker
                                                                                    .getValue();
                                                                            String strCRC32 = String
                                                                                    .format("0x%s",
                                                                                            Long.toHexString(checksum));
                                                                            LOG.info("File RCR code is "
                                                                                    + Long.toHexString(checksum));                                                                                
                                                                            LOG.info("Server file CRC code is "
                                                                                    + finalCRC32);
                                                                            // A mismatch reports VERIFY_FAILED. The DONE handler
                                                                            // then deletes the temp file.
                                                                            if (!strCRC32
                                                                                    .equalsIgnoreCase(finalCRC32)) {
                                                                                Intent dataA = new Intent();
																				dataA.putExtra("macAddress", macAddress);
																				dataA.setAction("com.evtavo.planair.device.progressfirewareupgrade");
																				dataA.putExtra("UpgradeState", AirPlanDevice.FirmwareUpgradeState.DONE.getValue());
																				dataA.putExtra("UpgradeProgress", 0);
																				dataA.putExtra("UpgradeResult", AirPlanDevice.FirmwareUpgradeResult.VERIFY_FAILED.getValue());
																				getActivity().sendBroadcast(dataA);																				
																                return;
                                                                            }

                                                                        } catch (Exception ex) {

                                                                        	Intent dataA = new Intent();
																			dataA.putExtra("macAddress", macAddress);
																			dataA.setAction("com.evtavo.planair.device.progressfirewareupgrade");
																			dataA.putExtra("UpgradeState", AirPlanDevice.FirmwareUpgradeState.DONE.getValue());
																			dataA.putExtra("UpgradeProgress", 0);
																			dataA.putExtra("UpgradeResult", AirPlanDevice.FirmwareUpgradeResult.DOWNLOAD_FAILED.getValue());
																			getActivity().sendBroadcast(dataA);
                                                                        
                                                                            return;
                                                                        }
                                                                    }
                                                                    // Hands over the image path. This fragment sends no
                                                                    // further progress for this attempt, and later
                                                                    // states reach mReceiver from whatever handles this
                                                                    // request.
                                                                    Intent i = new Intent("com.evtavo.planair.device.reqfirewareupgrade");
                                                                    i.putExtra("macAddress", macAddress);
                                                                    i.putExtra("firewarePath", outputFile.getAbsolutePath());
                                                                    getActivity().sendBroadcast(i);
                                                                }
                                                            }
                                                        }

                                                        @Override
                                                        public void onProgress(long bytesWritten, long totalSize) {
                                                            if (getActivity() != null) {
                                                                // Multiplication happens in long before dividing, so
                                                                // large files cannot overflow. Example: 32768 of
                                                                // 131072 bytes gives (100 * 32768) / 131072 = 25.
                                                                // The DOWNLOD_FIRMWARE state shows the downloading
                                                                // text in the dialog.
                                                                int percent = (int) ((100 * bytesWritten) / totalSize);
                                                                Intent data = new Intent("com.evtavo.planair.device.progressfirewareupgrade");
                                                                data.putExtra("macAddress", macAddress);
                                                                data.putExtra("UpgradeState", AirPlanDevice.FirmwareUpgradeState.DOWNLOD_FIRMWARE.getValue());
                                                                data.putExtra("UpgradeProgress", percent);
                                                                getActivity().sendBroadcast(data);
                                                            }
                                                        }

                                                        @Override
                                                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                                                Throwable error) {
                                                            if (getActivity() != null) {
                                                                Intent intentError = new Intent("com.evtavo.planair.device.progressfirewareupgrade");
                                                                intentError.putExtra("macAddress", macAddress);
                                                                intentError.putExtra("UpgradeState", AirPlanDevice.FirmwareUpgradeState.DONE.getValue());
                                                                intentError.putExtra("UpgradeProgress", 0);
                                                                intentError.putExtra("UpgradeResult", AirPlanDevice.FirmwareUpgradeResult.DOWNLOAD_FAILED.getValue());
                                                                getActivity().sendBroadcast(intentError);
                                                            }
                                                        }
                                                    });
                                        } else {
                                            data.putExtra("UpgradeProgress", 0);
                                            getActivity().sendBroadcast(data);
                                        }
                                        
                                    } else {
                                        // Same version as stored. LATSTET_VERSION makes mReceiver
                                        // show the stored version followed by the "latest" text.
                                        data.putExtra("macAddress", macAddress);
                                        data.setAction("com.evtavo.planair.device.progressfirewareupgrade");
                                        data.putExtra("UpgradeState", AirPlanDevice.FirmwareUpgradeState.DONE.getValue());
                                        data.putExtra("UpgradeProgress", 0);
                                        data.putExtra("UpgradeResult", AirPlanDevice.FirmwareUpgradeResult.LATSTET_VERSION.getValue());
                                        getActivity().sendBroadcast(data);


                                        Intent intent2 = new Intent("com.evtavo.planair.device.progressfirewareupgrade");
                                        intent2.putExtra("macAddress", macAddress);
                                        data.setAction("com.evtavo.planair.device.progressfirewareupgrade");
                                        intent2.putExtra("UpgradeState", AirPlanDevice.FirmwareUpgradeState.DONE.getValue());
                                        intent2.putExtra("UpgradeProgress", 0);
                                        intent2.putExtra("UpgradeResult", AirPlanDevice.FirmwareUpgradeResult.LATSTET_VERSION.getValue());
                                        getActivity().sendBroadcast(data);

                                    }
                                    // Ends every RET_OK path here, so that the common send at the
                                    // end does not run a second time.
                                    return;
                                }
                            } catch (JSONException e) {
                                // Logs the parse error together with the raw body, then falls
                                // through to send DOWNLOAD_FAILED.
                                LOG.error("parse json failed:" + e.toString());
                                LOG.error(new String(responseBody,
                                        Utils.UTF8_CHARSET));
                                data.putExtra("UpgradeResult", AirPlanDevice.FirmwareUpgradeResult.DOWNLOAD_FAILED.getValue());                                
                            } catch (Exception ex) {
                                LOG.error("parse json failed:" + ex.toString());
                                LOG.error(new String(responseBody,
                                        Utils.UTF8_CHARSET));
                                data.putExtra("UpgradeResult", AirPlanDevice.FirmwareUpgradeResult.DOWNLOAD_FAILED.getValue());
                                
                            }

                            // Reached when "ret" is not RET_OK or when an exception was caught.
                            // The intent still carries DONE with DOWNLOAD_FAILED.
                            data.putExtra("UpgradeProgress", 0);
                            getActivity().sendBroadcast(data);
                            
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            byte[] responseBody, Throwable error) {                        
                    	Intent data = new Intent("com.evtavo.planair.device.progressfirewareupgrade");
						data.putExtra("macAddress", macAddress);
						data.putExtra("UpgradeState", AirPlanDevice.FirmwareUpgradeState.DONE.getValue());
						data.putExtra("UpgradeProgress", 0);
						data.putExtra("UpgradeResult", AirPlanDevice.FirmwareUpgradeResult.NETWORK_NOT_AVAILABLE.getValue());
						if (getActivity() != null)
							getActivity().sendBroadcast(data);				        
                    }
                });

    }

    /**
     * Walks the tree depth-first. Groups such as the screen and its categories are only recursed
     * into; each leaf gets its summary.
     */
    private void initSummary(Preference p) {
        if (p instanceof PreferenceGroup) {
            PreferenceGroup pGrp = (PreferenceGroup) p;
            for (int i = 0; i < pGrp.getPreferenceCount(); ++i) {
                initSummary(pGrp.getPreference(i));
            }
        } else {
            updatePrefSummary(p);
        }
    }

    /**
     * A preference can pass several checks below. The type-based summary is set first and the
     * key-based blocks then overwrite it. For example, LightLevel first shows getEntry() and is
     * then replaced by the name found for the value in the device file. Each leaf that reaches the
     * key checks needs a non-null key.
     */
    private void updatePrefSummary(Preference p) {

        if (p == null)
            return;
        if (p instanceof ListPreference) {
            ListPreference listPref = (ListPreference) p;
            p.setSummary(listPref.getEntry());
        }
        if (p instanceof EditTextPreference) {
            EditTextPreference editTextPref = (EditTextPreference) p;
            // Masks the value when the title contains "password", matched with case.
            if (p.getTitle().toString().contains("password")) {
                p.setSummary("******");
            } else {
                p.setSummary(editTextPref.getText());
            }
        }

        if (p instanceof MultiSelectListPreference) {
            EditTextPreference editTextPref = (EditTextPreference) p;
            p.setSummary(editTextPref.getText());
        }

        // A checked switch shows the Celsius image, an unchecked one the Fahrenheit image.
        if (p.getKey().equalsIgnoreCase("TemperaturUnit")) {
            if (p instanceof ImageSwitchPreference) {
                ImageSwitchPreference preferenceBox = (ImageSwitchPreference) p;
                if (preferenceBox.isChecked())
                    preferenceBox.setImageDrawable(getActivity().getResources()
                            .getDrawable(R.drawable.bigger_c));
                else
                    preferenceBox.setImageDrawable(getActivity().getResources()
                            .getDrawable(R.drawable.bigger_f));
            }
        }


        if (p.getKey().equalsIgnoreCase("LightLevel")) {
            if (p instanceof ListPreference) {
                ListPreference preference = (ListPreference) p;
                // The stored value (default "8") is pushed into the ListPreference, whose own
                // storage is separate from the device file. The summary becomes the name at the
                // index of the matching value. The loop stops at the shorter of the two arrays.
                // With no match, the summary set from getEntry() above remains.
                String value = devicePreference.getString("LightLevel", "8");
                preference.setValue(value);
                int len = lightValues.length;
                int lenName = lightNames.length;
                for (int i = 0; i < len && i < lenName; i++) {
                    if (lightValues[i].equalsIgnoreCase(value)) {
                        preference.setSummary(lightNames[i]);
                    }
                }
            }
        }
        if (p.getKey().equalsIgnoreCase("SoundNotification")) {
            if (p instanceof ListPreference) {
                ListPreference preference = (ListPreference) p;
                // Same lookup as LightLevel, with "0" as the default.
                String value = devicePreference.getString("SoundNotification", "0");
                preference.setValue(value);
                int len = soundNotificationValues.length;
                int lenName = soundNotificationNames.length;
                for (int i = 0; i < len && i < lenName; i++) {
                    if (soundNotificationValues[i].equalsIgnoreCase(value)) {
                        preference.setSummary(soundNotificationNames[i]);
                    }
                }
            }
        }

        if (p.getKey().equalsIgnoreCase("ConnectionStatus")) {
            if (p instanceof ImageSwitchPreference) {
                ImageSwitchPreference closeButton = (ImageSwitchPreference) p;

                if (devicePreference != null) {
                    BluetoothAdapter adapter = bluetoothManager.getAdapter();
                    BluetoothDevice device = adapter.getRemoteDevice(macAddress);
                    String strSummary = macAddress;
                    int state = bluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
                    // All device settings are disabled first. They are enabled again only when
                    // GATT reports connected and "connect" is true.
                    enableDeviceSetting(false);
                    if (state == BluetoothProfile.STATE_CONNECTED) {
                        // Cases: connected with connect true shows on and the bare address;
                        // connected with connect false shows off and "(try to disconnect)"; not
                        // connected with connect true shows on and "(try to connect)" when
                        // deviceStatus is 16 or missing, otherwise the connect_exclusde text; not
                        // connected with connect false shows off and the bare address.
                        if (devicePreference.getBoolean("connect", true)) {
                            closeButton.setImageDrawable(getActivity()
                                    .getResources().getDrawable(R.drawable.toggle_on));

                            enableDeviceSetting(true);
                        } else {
                            closeButton.setImageDrawable(getActivity()
                                    .getResources().getDrawable(R.drawable.toggle_off));
                            strSummary += "(";
                            strSummary += getActivity().getString(
                                    R.string.preference_device_try_to_disconnect);
                            strSummary += ")";
                        }

                    } else {
                        if (devicePreference.getBoolean("connect", true)) {
                            int status = devicePreference.getInt("deviceStatus", 16);
                            if (status != 16) {
                                closeButton.setImageDrawable(getActivity()
                                        .getResources().getDrawable(R.drawable.toggle_on));

                                strSummary += "(";
                                strSummary += getActivity().getString(R.string.connect_exclusde);
                                strSummary += ")";

                            } else {
                                closeButton.setImageDrawable(getActivity()
                                        .getResources().getDrawable(R.drawable.toggle_on));

                                strSummary += "(";
                                strSummary += getActivity().getString(
                                        R.string.preference_device_try_to_connect);
                                strSummary += ")";
                            }

                        } else {
                            closeButton.setImageDrawable(getActivity()
                                    .getResources().getDrawable(R.drawable.toggle_off));

                        }
                    }

                    // The title comes from the stored name, falling back to the address. The
                    // rename branch of mReceiver relies on this.
                    p.setTitle(devicePreference.getString("name", macAddress));
                    p.setSummary(strSummary);
                }
            }
        }

        if (p.getKey().equalsIgnoreCase("SleepMode")) {
            if (p instanceof ImageSwitchPreference) {
                ImageSwitchPreference sleepBox = (ImageSwitchPreference) p;

                if (devicePreference != null) {
                    // When on, the summary fills a format string from resources with the from hour
                    // and minute and the finish hour and minute. The defaults 20, 0, 8 and 0 match
                    // those in SleepModeDialog. When off, the summary is empty.
                    if (devicePreference.getBoolean("sleepMode", false)) {
                        sleepBox.setImageDrawable(getActivity()
                                .getResources().getDrawable(R.drawable.toggle_on));
                        String strSummary = getActivity().getString(R.string.device_setting_sleep_time_formatter);
                        strSummary = String.format(strSummary,
                                devicePreference.getInt("sleepFromHour", 20),
                                devicePreference.getInt("sleepFromMinute", 0),
                                devicePreference.getInt("sleepFinishHour", 8),
                                devicePreference.getInt("sleepFinishMinute", 0)

                                );
                        sleepBox.setSummary(strSummary);
                    } else {
                        sleepBox.setImageDrawable(getActivity()
                                .getResources().getDrawable(R.drawable.toggle_off));
                        sleepBox.setSummary("");
                    }

                }
            }
        }

    }

    /**
     * Turns on or off the rows that only make sense while connected. Rows missing from the screen,
     * such as a removed CO2Calibrate, are skipped by enablePreference.
     */
    private void enableDeviceSetting(boolean b) {
        enablePreference("SleepMode", b);
        enablePreference("LightLevel", b);
        enablePreference("SoundNotification", b);
        enablePreference("CO2Calibrate", b);
        enablePreference("UpdateNow", b);
    }

    void enablePreference(String name, boolean b) {

        Preference p = findPreference(name);
        if (p != null)
            p.setEnabled(b);
    }

    public boolean isBusy() {
        return false;
    }

    /**
     * Confirms unbinding. The address is kept in the arguments, so it survives the fragment being
     * recreated.
     */
    public static class UnbindAlertDialog extends DialogFragment {
        public static UnbindAlertDialog newInstance(String macAddress) {
            UnbindAlertDialog frag = new UnbindAlertDialog();
            Bundle args = new Bundle();
            args.putString("mac", macAddress);

            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final String macAddress = getArguments().getString("mac");
            final SharedPreferences devicePreference = getActivity()
                    .getSharedPreferences("DEVICE_" + macAddress,
                            Context.MODE_MULTI_PROCESS);

            String message = getString(R.string.preference_device_unbind_waring_message);

            AlertDialog.Builder builer = new AlertDialog.Builder(getActivity());
            builer.setIcon(android.R.drawable.ic_dialog_alert);
            builer.setTitle(R.string.preference_device_unbind_waring_title);
            builer.setMessage(message);
            builer.setPositiveButton(R.string.button_ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Clears both "connect" and "bind" before broadcasting, because the
                            // broadcast carries no extras and listeners read the file.
                            SharedPreferences.Editor editor = devicePreference.edit();
                            editor.putBoolean("connect", false);
                            editor.putBoolean("bind", false);
                            editor.apply();
                            Intent data = new Intent();
                            data.setAction("com.evtavo.planair.device.binddingchanged");
                            getActivity().sendBroadcast(data);

                            // finish() only schedules the activity's end, so getActivity() still
                            // returns it for the system-bond removal below.
                            getActivity().finish();
                            BluetoothManager bluetoothManager = (BluetoothManager) getActivity()
                                    .getSystemService(android.content.Context.BLUETOOTH_SERVICE);

                            if (bluetoothManager != null && bluetoothManager.getAdapter() != null) {
                                Set<BluetoothDevice> devices = bluetoothManager.getAdapter()
                                        .getBondedDevices();
                                // Removes the system pairing of each bonded device whose address
                                // matches, ignoring case.
                                Iterator<BluetoothDevice> iterator = devices.iterator();
                                while (iterator.hasNext()) {
                                    BluetoothDevice elem = iterator.next();
                                    if (elem.getAddress() != null &&
                                            elem.getAddress().equalsIgnoreCase(macAddress))
                                        AirPlanDevice.unpairDevice(elem);
                                }                                
                            }
                        }
                    }
                    );
            builer.setNegativeButton(R.string.button_cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                            dialog.dismiss();
                        }
                    }
                    );
            builer.setCancelable(true);

            return builer.create();
        }
    }

    /**
     * Confirms a CO2 calibration. OK broadcasts reqco2calibration with the address. The outcome
     * comes back to mReceiver as the ".done" action with a "result" flag.
     */
    public static class Co2CalibrationAlertDialog extends DialogFragment {
        public static Co2CalibrationAlertDialog newInstance(String macAddress) {
            Co2CalibrationAlertDialog frag = new Co2CalibrationAlertDialog();
            Bundle args = new Bundle();
            args.putString("mac", macAddress);

            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final String macAddress = getArguments().getString("mac");

            String message = getString(R.string.preference_device_co2_calibration_message);

            AlertDialog.Builder builer = new AlertDialog.Builder(getActivity());
            builer.setIcon(android.R.drawable.ic_dialog_alert);
            builer.setTitle(R.string.preference_device_co2_calibration_title);
            builer.setMessage(message);
            builer.setPositiveButton(R.string.button_ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent("com.evtavo.planair.device.reqco2calibration");
                            i.putExtra("macAddress", macAddress);
                            getActivity().sendBroadcast(i);
                        }
                    }
                    );
            builer.setNegativeButton(R.string.button_cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                            dialog.dismiss();
                        }
                    }
                    );
            builer.setCancelable(true);

            return builer.create();
        }
    }

    /**
     * Edits the name of the device. The name is stored in the device file and announced with a
     * rename broadcast.
     */
    public static class RenameDialog extends DialogFragment {
        public static RenameDialog newInstance(String macAddress, String defaultName) {
            RenameDialog frag = new RenameDialog();
            Bundle args = new Bundle();
            args.putString("mac", macAddress);
            args.putString("defaultName", defaultName);

            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final String macAddress = getArguments().getString("mac");
            String defaultName = getArguments().getString("defaultName");
            final SharedPreferences sharedPreferences = getActivity()
                    .getSharedPreferences("DEVICE_" + macAddress,
                            Context.MODE_MULTI_PROCESS);
            // The stored name wins. defaultName is used only when the stored name is empty.
            String strName = sharedPreferences.getString("name", "");
            if (strName == null || strName.length() == 0)
                strName = defaultName;

            final EditText inputName = new EditText(getActivity());
            inputName.setText(strName);
            inputName.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
                    ));
            inputName.setSingleLine(true);

            AlertDialog.Builder builer = new AlertDialog.Builder(getActivity());

            builer.setTitle(R.string.dialog_sensor_rename);
            builer.setView(inputName);
            builer.setPositiveButton(R.string.button_ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Empty input closes the dialog without saving or broadcasting.
                            String strName = inputName.getText().toString();
                            if (strName != null && strName.length() > 0) {
                                SharedPreferences sharedPreferences = getActivity().getSharedPreferences(
                                        "DEVICE_" + macAddress, Context.MODE_MULTI_PROCESS
                                        );
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putString("name", strName);
                                editor.apply();


                                Intent i = new Intent("com.evtavo.planair.device.rename");
                                // The address goes under "mac" here, not "macAddress" as in the
                                // other broadcasts in this class.
                                i.putExtra("mac", macAddress);
                                i.putExtra("name", strName);
                                getActivity().sendBroadcast(i);
                            }
                        }
                    }
                    );

            return builer.create();
        }
    }

    /**
     * Edits the sleep mode: an on/off box, a sleep-light box and two times, "from" and "finish".
     * One TimePicker serves both times. Each time is kept in its own pair of fields, saved from
     * the picker when its tab loses focus, and written to the device file on OK.
     */
    public static class SleepModeDialog extends DialogFragment {

        SharedPreferences mDevicePreference;
        TimePicker timePicker;
        CheckBox checkSleepMode;
        CheckBox checkSleepLight;

        /**
         * Hours come from TimePicker, which uses 0 to 23. Minutes range 0 to 59. The fields are
         * loaded in onCreateDialog with the defaults 20:00 and 08:00.
         */
        int deviceSettingSleepFromHour;
        int deviceSettingSleepFromMinute;
        int deviceSettingSleepFinishHour;
        int deviceSettingSleepFinishMinute;
        TextView deviceSettingSleepFromTab;
        TextView deviceSettingSleepFinishTab;
        // -1: "from" tab, 1: "finish" tab, 0: none selected yet
        int currentTimePicker = 0;

        /**
         * Saves the picker into the pair of the tab being left, then loads the new tab's pair and
         * highlights that tab. Example: on the from tab the user changes 20:00 to 21:30 and taps
         * finish; the from time becomes 21:30 and the picker shows 08:00. Choosing the current tab
         * again does nothing, and from the initial 0 nothing is saved.
         */
        public void timePickerTabChanged(int tab) {
            if (currentTimePicker != tab) {
                if (currentTimePicker == 1) {
                    deviceSettingSleepFinishHour = timePicker.getCurrentHour();
                    deviceSettingSleepFinishMinute = timePicker.getCurrentMinute();
                } else if (currentTimePicker == -1) {
                    deviceSettingSleepFromHour = timePicker.getCurrentHour();
                    deviceSettingSleepFromMinute = timePicker.getCurrentMinute();
                }
                currentTimePicker = tab;

                // Both tabs are reset to the default color before the chosen one is highlighted.
                deviceSettingSleepFromTab.setBackgroundColor(
                        AirPlanDevicePreferenceFragment.TAB_COLOR_DEFAULT
                        );
                deviceSettingSleepFinishTab.setBackgroundColor(
                        AirPlanDevicePreferenceFragment.TAB_COLOR_DEFAULT
                        );
                if (currentTimePicker == 1) {
                    timePicker.setCurrentHour(deviceSettingSleepFinishHour);
                    timePicker.setCurrentMinute(deviceSettingSleepFinishMinute);
                    deviceSettingSleepFinishTab.setBackgroundColor(
                            AirPlanDevicePreferenceFragment.TAB_COLOR_SELECTED
                            );
                } else if (currentTimePicker == -1) {
                    timePicker.setCurrentHour(deviceSettingSleepFromHour);
                    timePicker.setCurrentMinute(deviceSettingSleepFromMinute);
                    deviceSettingSleepFromTab.setBackgroundColor(
                            AirPlanDevicePreferenceFragment.TAB_COLOR_SELECTED
                            );
                }
            }
        }

        /**
         * The light box, both tabs and the picker follow the sleep-mode box. Each is null-checked
         * because the layout lookups may fail.
         */
        void enableSleepMode(boolean enable) {
            if (checkSleepLight != null) {
                checkSleepLight.setEnabled(enable);
            }
            if (deviceSettingSleepFromTab != null) {
                deviceSettingSleepFromTab.setEnabled(
                        enable
                        );
            }
            if (deviceSettingSleepFinishTab != null) {
                deviceSettingSleepFinishTab.setEnabled(
                        enable
                        );
            }
            if (timePicker != null) {
                timePicker.setEnabled(enable);
            }
        }

        /**
         * The callback is set on the instance, not in the arguments, so it is lost when the system
         * recreates the fragment. The OK handler checks for that.
         */
        public static SleepModeDialog newInstance(String macAddress, Callback callback) {
            SleepModeDialog frag = new SleepModeDialog();
            Bundle args = new Bundle();
            args.putString("mac", macAddress);

            frag.setArguments(args);
            frag.setCallback(callback);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final String macAddress = getArguments().getString("mac");
            mDevicePreference = getActivity().getSharedPreferences(
                    "DEVICE_" + macAddress,
                    Context.MODE_MULTI_PROCESS);

            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            View view = layoutInflater
                    .inflate(R.layout.dialog_setting_sleep_mode_setting, null);

            // Starts from the stored values, with sleep mode and light off by default.
            if (mDevicePreference != null) {
                // setting sleep
                checkSleepMode = (CheckBox) view.findViewById(R.id.device_sleep_mode);
                if (checkSleepMode != null) {
                    checkSleepMode.setChecked(mDevicePreference
                            .getBoolean("sleepMode", false));
                }
                checkSleepLight = (CheckBox) view
                        .findViewById(R.id.device_sleep_mode_light);
                if (checkSleepLight != null) {
                    checkSleepLight.setChecked(mDevicePreference
                            .getBoolean("sleepLight", false));
                }

                deviceSettingSleepFromHour = mDevicePreference.getInt(
                        "sleepFromHour", 20);
                deviceSettingSleepFromMinute = mDevicePreference.getInt(
                        "sleepFromMinute", 0);
                deviceSettingSleepFinishHour = mDevicePreference.getInt(
                        "sleepFinishHour", 8);
                deviceSettingSleepFinishMinute = mDevicePreference.getInt(
                        "sleepFinishMinute", 0);

                timePicker = (TimePicker) view.findViewById(R.id.device_sleep_time_picker);
                deviceSettingSleepFromTab = (TextView) view.findViewById(R.id.device_setting_sleep_from_tab);
                deviceSettingSleepFinishTab = (TextView) view.findViewById(R.id.device_setting_sleep_finish_tab);

                // The tabs are wired only when the picker and both tabs were found. Otherwise
                // currentTimePicker stays 0 and OK writes back the loaded times unchanged.
                if (timePicker != null) {
                    if (deviceSettingSleepFromTab != null && deviceSettingSleepFinishTab != null) {
                        deviceSettingSleepFromTab.setClickable(true);
                        deviceSettingSleepFromTab
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                timePickerTabChanged(-1);
                            }
                        });
                        deviceSettingSleepFinishTab
                        .setClickable(true);
                        deviceSettingSleepFinishTab
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                timePickerTabChanged(1);
                            }

                        });
                        // Opens on the from tab, loading the from time into the picker.
                        timePickerTabChanged(-1);
                    }
				}

            }
            if (checkSleepMode != null) {
                checkSleepMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        enableSleepMode(isChecked);
                    }
                });
                // Sets the initial enabled state to match the stored sleep-mode flag.
                enableSleepMode(checkSleepMode.isChecked());
            }

            AlertDialog.Builder builer = new AlertDialog.Builder(getActivity());
            builer.setTitle(R.string.dialog_device_setting_sleep_mode_title);
            builer.setView(view);
            builer.setPositiveButton(R.string.button_ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences.Editor editor = mDevicePreference.edit();
                            editor.putBoolean("sleepMode", checkSleepMode.isChecked());
                            editor.putBoolean("sleepLight",
                                    checkSleepLight.isChecked());

                            // The active tab's edits are kept only in the picker until the tab
                            // changes, so they are copied into their fields before all four times
                            // are written.
                            if (currentTimePicker == 1) {
                                deviceSettingSleepFinishHour = timePicker
                                        .getCurrentHour();
                                deviceSettingSleepFinishMinute = timePicker
                                        .getCurrentMinute();
                            } else if (currentTimePicker == -1) {
                                deviceSettingSleepFromHour = timePicker
                                        .getCurrentHour();
                                deviceSettingSleepFromMinute = timePicker
                                        .getCurrentMinute();
                            }
                            editor.putInt("sleepFromHour", deviceSettingSleepFromHour);
                            editor.putInt("sleepFromMinute", deviceSettingSleepFromMinute);
                            editor.putInt("sleepFinishHour", deviceSettingSleepFinishHour);
                            editor.putInt("sleepFinishMinute", deviceSettingSleepFinishMinute);
                            editor.apply();

                            if (mCallback != null) {
                                mCallback.done();
                            } else { // recreated (after a rotation) without the screen's callback: tell the service itself
                                Intent i = new Intent("com.evtavo.planair.device.reference.sleepMode");
                                i.putExtra("macAddress", macAddress);
                                getActivity().sendBroadcast(i);
                            }
                        }
                    }
                    );

            return builer.create();
        }

        /**
         * Called by newInstance. The dialog keeps the callback only as an instance field.
         */
        public void setCallback(Callback callback) {
            this.mCallback = callback;
        }

        /**
         * done() runs after the sleep keys have been applied.
         */
        public interface Callback {
            void done();
        }
        Callback mCallback;
    }
}
