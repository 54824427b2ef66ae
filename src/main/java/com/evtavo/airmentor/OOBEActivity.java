/*
 * Runs the first-use wizard, which leads the user from a welcome screen through an optional cloud
 * sign-in to a Bluetooth LE scan for the device, or into a demo mode based on the network
 * location. A single counter, mWizardSteps, selects the screen. Every transition sets it and calls
 * showWizard(), which first cancels any step-3 animation, timeout and scan and then draws the new
 * step. Lifecycle callbacks feed the same loop: onResume() and the permission and login results
 * call showWizard() again, while onStart()/onStop() initialise and release the SDK client. One
 * template dialog, mAlertDialog, serves every prompt by having its text and button listeners
 * rewritten. Both the device path and the demo path end by starting HomeActivity with extras and
 * finishing.
 */
package com.evtavo.airmentor;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.acer.aop.exception.AcerCloudException;
import com.acer.aop.exception.AcerCloudIllegalArgumentException;
import com.acer.aop.exception.AcerCloudIllegalStateException;
import com.acer.aop.serviceclient.CcdiClient;
import com.evtavo.airmentor.database.AirPlanDatabaseHelper;
import com.evtavo.airmentor.server.AirPlanServer;
import com.evtavo.byoc.BYOC;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONObject;

public class OOBEActivity extends Activity {
    private static final String TAG = "OOBEActivity";

    /**
     * Delay between animation ticks. Three ticks make one full cycle of the two bound views, so
     * the pattern repeats every 1500 ms.
     */
    private static long BLUETOOTH_ANIMATION_TIMER = 500; // milliseconds
    /**
     * 5 × 60 × 1000 = 300000 ms. If no matching device is seen within this time after step 3 is
     * drawn, mBluetoothDetectionTimeout moves the wizard to the step-4 reminder.
     */
    private static long BLUETOOTH_DETECTION_TIMEOUT = 5 * 60 * 1000; // milliseconds
    /**
     * 20 × 1000 = 20000 ms. This is each round of waiting for a demo location before the user is
     * asked whether to keep waiting.
     */
    private static long LOCATION_SEARCH_TIMEOUT = 20 * 1000; // milliseconds

    /**
     * Used for every coarse-location request. onRequestPermissionsResult keeps it apart from the
     * storage request code owned by BYOC.
     */
    public static final int REQUEST_CODE_ASK_PERMISSIONS = 123;

    //===================================================
    // Local Variables
    //===================================================
    private Context mContext;
    /**
     * Created on the main thread in onCreate, so the animation, timeout and location runnables all
     * run on the UI thread. Posting them through this one handler is what lets removeCallbacks
     * cancel them.
     */
    private Handler mHandler;
    /**
     * Built the first time step 3 finds permissionCheck false and reused afterwards, so its
     * listeners are bound only once.
     */
    private Dialog mPermissionDialog = null;
    /**
     * Shared by every prompt. Each use rewrites the content text and the buttons it needs; a
     * button's visibility and listener from an earlier prompt persist unless that use resets them.
     */
    private Dialog mAlertDialog = null;
    /**
     * Current screen: 0 is the welcome screen, 1 to 4 are the pairing steps, and 5 is sign-in.
     * onBackPressed decrements it, and showWizard ignores any other value.
     */
    private long mWizardSteps = 0;
    /**
     * Tracks at most one progress dialog. Callers dismiss it before showing another, and onPause
     * dismisses it and sets it to null.
     */
    private ProgressDialog mProgressDialog = null;
    private CcdiClient mCcdiClient;
    /**
     * Set true only by an initSDK callback with result 0 and cleared in onStop. Step 5's login
     * button and step 1's skip button both depend on it.
     */
    private boolean mIsSDKInit = false;
    /**
     * Refreshed from isLoggedIn() in step 5 and when the login activity returns. It keeps its old
     * value whenever that call throws.
     */
    private boolean mIsSignedIn = false;

    //===================================================
    // System Functions
    //===================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The template dialog is built once here. setContentView must come before the findViewById
        // lookups on it.
        super.onCreate(savedInstanceState);
        mContext = this;
        mHandler = new Handler();

        mAlertDialog = new Dialog(mContext, R.style.AirPlanDialog);
        if (mAlertDialog != null) {
            mAlertDialog.setContentView(R.layout.dialog_airplan_template);
            mAlertDialog.findViewById(R.id.dialog_button_accept).setClickable(true);
            mAlertDialog.findViewById(R.id.dialog_button_decline).setClickable(true);
        }
        ((TextView) mAlertDialog.findViewById(R.id.dialog_title)).setText(R.string.app_name);


        //===================================================
        // Detect BLE Support
        //===================================================
        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter stays null when there is no Bluetooth service. Every later use of
        // mBluetoothAdapter in onPause and showWizard guards against that null or runs only after
        // this dialog.
        if (mBluetoothManager != null) {
            mBluetoothAdapter = mBluetoothManager.getAdapter();
        }
        // With no adapter, a blocking dialog offers only a close button, and onCreate still goes
        // on to create mCcdiClient.
        if (mBluetoothAdapter == null) {
            ((TextView) mAlertDialog.findViewById(R.id.dialog_content)).setText(R.string.airplan_no_ble_supported);
            mAlertDialog.findViewById(R.id.dialog_button_accept).setVisibility(View.GONE);

            Button buttonDecline = (Button) mAlertDialog.findViewById(R.id.dialog_button_decline);
            if (buttonDecline != null) {
                buttonDecline.setVisibility(View.VISIBLE);
                buttonDecline.setText(R.string.button_close);
                buttonDecline.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // The terminate action is broadcast before finishing. An exception from
                        // sending it is printed, and the activity finishes anyway.
                        try {
                            Intent intent = new Intent();
                            intent.setAction("com.evtavo.planair.service.terminate");
                            sendBroadcast(intent);
                        }catch(Exception ex){
                            ex.printStackTrace();
                        }
                        finish();
                    }
                });
            }
            mAlertDialog.show();
        }

        // Given the application context instead of the activity. onStart, onStop and step 5 all
        // share this one client.
        mCcdiClient = new CcdiClient(getApplicationContext());
    }

    /**
     * Reports whether both external-storage permissions are already granted, without prompting.
     * Below API 23 it always returns true, because runtime grants do not exist there.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean checkAOPPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheckWrite = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int permissionCheckRead = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            // The list is only counted. For example, with write granted and read denied, the size
            // is 1 and the result is false, so true needs both permissions.
            ArrayList<String> listPermission = new ArrayList();
            if (permissionCheckWrite != PackageManager.PERMISSION_GRANTED)
                listPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheckRead != PackageManager.PERMISSION_GRANTED)
                listPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);

            if (listPermission.size() > 0)
                return false;
        }
        return true;
    }

    /**
     * Same check as checkAOPPermission, but it also prompts. A false result means a dialog or
     * system request is now pending, and step 5 stops until the answer comes back.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean requireAOPPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheckWrite = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int permissionCheckRead = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            ArrayList<String> listPermission = new ArrayList();
            if (permissionCheckWrite != PackageManager.PERMISSION_GRANTED)
                listPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheckRead != PackageManager.PERMISSION_GRANTED)
                listPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);

            if (listPermission.size() > 0) {
                // Only the permissions still absent are requested. If write is already granted,
                // the array holds just READ_EXTERNAL_STORAGE.
                final String[] arrayPermission = listPermission.toArray(new String[0]);
                // Whether to explain first is decided by the write permission alone. The
                // explanation dialog appears when the system reports a rationale is due for it.
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ((TextView) mAlertDialog.findViewById(R.id.dialog_content)).setText(R.string.dialog_permission_writeread_storage_message);

                    View buttonAccept = mAlertDialog.findViewById(R.id.dialog_button_accept);
                    buttonAccept.setVisibility(View.VISIBLE);
                    buttonAccept.setSelected(true);
                    buttonAccept.setOnClickListener(new Button.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            mAlertDialog.dismiss();
                            // This request code sends the answer to the BYOC case in
                            // onRequestPermissionsResult, which re-runs the current step.
                            requestPermissions(arrayPermission, BYOC.ACTIVITY_RESULT_AOP_ASK_PERMISSIONS);
                        }
                    });

                    View buttonDecline = mAlertDialog.findViewById(R.id.dialog_button_decline);
                    if (buttonDecline != null) {
                        buttonDecline.setVisibility(View.VISIBLE);
                        buttonDecline.setOnClickListener(new Button.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                mAlertDialog.dismiss();
                                // Declining skips sign-in entirely and goes straight to pairing
                                // step 1.
                                mWizardSteps = 1;
                                showWizard();
                            }
                        });
                    }
                    // The dialog is not cancelable, so the user has to choose one of the two
                    // buttons.
                    mAlertDialog.setCancelable(false);
                    mAlertDialog.show();
                } else {
                    // With no rationale due, the system dialog is requested directly. After a
                    // permanent denial the result comes back at once as denied.
                    requestPermissions(arrayPermission, BYOC.ACTIVITY_RESULT_AOP_ASK_PERMISSIONS);
                }
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Paired with the unregister in onPause().
        registerReceiver(mBluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        // Draws whatever step mWizardSteps holds. This makes a return from settings, a permission
        // dialog or the login activity land on the same step, and it restarts step 3's timers and
        // scan that onPause stopped.
        showWizard();
    }
    @Override
    protected void onPause(){
        unregisterReceiver(mBluetoothStateReceiver);
        // The step 3 animation, timeout and LE scan stop here too; onResume() starts them again.
        mHandler.removeCallbacks(mBluetoothDetectionRunnable);
        mHandler.removeCallbacks(mBluetoothDetectionTimeout);
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        // Stops demo-mode location updates. A SecurityException from removing them is swallowed.
        if (mLocationListener != null && mLocationManager != null) {
            try {
                mLocationManager.removeUpdates(mLocationListener);
            }catch(SecurityException se){
            }
        }
        // The progress dialog is closed and dropped so no dialog window outlives the pause.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        // Cancelling this timeout together with the progress dialog ends the demo wait. On resume,
        // showWizard redraws step 0, and the wait does not restart until demo is pressed again.
        mHandler.removeCallbacks(runnableLocationSearchTimeout);
        super.onPause();
    }
    //===================================================
    // UI Helper Functions
    //===================================================
    @TargetApi(Build.VERSION_CODES.M)
    private void showWizard(){
        mHandler.removeCallbacks(mBluetoothDetectionRunnable);
        mHandler.removeCallbacks(mBluetoothDetectionTimeout);
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }

        // Welcome screen. Start leads to sign-in (step 5), demo runs mButtonDemoClicked, and the
        // third button opens a web page whose address comes from a string resource.
        if (mWizardSteps == 0) {    // Show OOBE Activity
            setContentView(R.layout.activity_oobe);
            ((Button)findViewById(R.id.oobe_button_started)).setOnClickListener(mButtonStartClicked);
            ((Button)findViewById(R.id.oobe_button_demo)).setOnClickListener(mButtonDemoClicked);
            ((Button)findViewById(R.id.oobe_button_cancel)).setOnClickListener(new Button.OnClickListener(){
                @Override
                public void onClick(View v) {
                    String strURL = getResources().getString(R.string.oobe_url_airmentor);
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(strURL));
                    startActivity(browserIntent);
                }
            });

        }else if (mWizardSteps == 1) {
            // Step 1 gates on the system's LE feature flag, which is separate from the adapter
            // check in onCreate.
            setContentView(R.layout.activity_oobe_wizard1);
            ((Button)findViewById(R.id.oobe_button_cancel)).setOnClickListener(mButtonExitOOBE);
            ((Button)findViewById(R.id.oobe_button_next_wizard)).setOnClickListener(new Button.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // check BLE support
                    final boolean hasBLE = getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
                    // Without LE support, an OK-only dialog appears and the wizard stays on step
                    // 1.
                    if (!hasBLE) {
                        ((TextView) mAlertDialog.findViewById(R.id.dialog_content)).setText(R.string.no_ble_support);

                        View buttonAccept = mAlertDialog.findViewById(R.id.dialog_button_accept);
                        buttonAccept.setVisibility(View.VISIBLE);
                        buttonAccept.setSelected(true);
                        buttonAccept.setOnClickListener(new Button.OnClickListener(){
                            @Override
                            public void onClick(View arg0) {
                                mAlertDialog.dismiss();
                            }
                        });
                        mAlertDialog.findViewById(R.id.dialog_button_decline).setVisibility(View.GONE);
                        mAlertDialog.setCancelable(false);
                        mAlertDialog.show();
                    }else {
                        mWizardSteps = 2;
                        showWizard();
                    }
                }
            });
            // The skip button appears only when the SDK is initialised and the user is signed in.
            // Otherwise it is hidden, so a signed-out user has to finish pairing.
            if (mIsSDKInit && mIsSignedIn) {
                ((Button)findViewById(R.id.oobe_button_skip_airmentor)).setOnClickListener(new Button.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // Writes the completion flag to the shared "GLOBAL" preferences with
                        // MODE_MULTI_PROCESS. commit() writes synchronously before HomeActivity
                        // starts, while the scan path uses apply().
                        SharedPreferences globalSharedPreferences = getSharedPreferences("GLOBAL", MODE_MULTI_PROCESS);
                        SharedPreferences.Editor globalEditor = globalSharedPreferences.edit();
                        globalEditor.putBoolean("OOBE", true);
                        globalEditor.commit();
                        try {
                            Intent intent = new Intent(mContext, HomeActivity.class);
                            startActivity(intent);
                            // finish() runs whether or not starting HomeActivity throws, so the
                            // wizard never stays behind it.
                            finish();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            finish();
                        }
                    }
                });
                ((Button) findViewById(R.id.oobe_button_skip_airmentor)).setVisibility(View.VISIBLE);
            }else {
                ((Button) findViewById(R.id.oobe_button_skip_airmentor)).setVisibility(View.GONE);
            }
        }else if (mWizardSteps == 2) {
            // Step 2 is an instruction screen only. Next goes on to the scan in step 3.
            setContentView(R.layout.activity_oobe_wizard2);
            ((Button)findViewById(R.id.oobe_button_cancel)).setOnClickListener(mButtonExitOOBE);
            ((Button)findViewById(R.id.oobe_button_next_wizard)).setOnClickListener(new Button.OnClickListener(){
                @Override
                public void onClick(View v) {
                    mWizardSteps = 3;
                    showWizard();
                }
            });

        }else if (mWizardSteps == 3) {
            // Step 3 binds the animation views and schedules the animation and the timeout. It
            // then gates the scan, in order, on location permission, an enabled location provider,
            // the one-time Bluetooth dialog and the adapter being on.
            setContentView(R.layout.activity_oobe_wizard3);
            ((Button)findViewById(R.id.oobe_button_cancel)).setOnClickListener(mButtonExitOOBE);
            mBluetoothAnimationBound1 = findViewById(R.id.oobe_wizard_bluetooth_bounds_1);
            mBluetoothAnimationBound2 = findViewById(R.id.oobe_wizard_bluetooth_bounds_2);

            // Both runnables are posted before the permission checks, so they run even while a
            // prompt below is showing. The next call to showWizard removes them before posting
            // again.
            mHandler.postDelayed(mBluetoothDetectionRunnable, BLUETOOTH_ANIMATION_TIMER);
            mHandler.postDelayed(mBluetoothDetectionTimeout, BLUETOOTH_DETECTION_TIMEOUT);

            //Handle AirMentor control required permission
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    // The rationale dialog's accept button requests permission under
                    // REQUEST_CODE_ASK_PERMISSIONS. A grant there redraws this step, and decline
                    // finishes the activity.
                    if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ((TextView)mAlertDialog.findViewById(R.id.dialog_content)).setText(R.string.dialog_permission_location_message);

                        View buttonAccept = mAlertDialog.findViewById(R.id.dialog_button_accept);
                        buttonAccept.setVisibility(View.VISIBLE);
                        buttonAccept.setSelected(true);
                        buttonAccept.setOnClickListener(new Button.OnClickListener(){
                            @Override
                            public void onClick(View arg0) {
                                mAlertDialog.dismiss();
                                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_ASK_PERMISSIONS);
                            }
                        });

                        View buttonDecline = mAlertDialog.findViewById(R.id.dialog_button_decline);
                        if (buttonDecline != null) {
                            buttonDecline.setVisibility(View.VISIBLE);
                            buttonDecline.setOnClickListener(new Button.OnClickListener(){
                                @Override
                                public void onClick(View arg0) {
                                    mAlertDialog.dismiss();
                                    finish();
                                }
                            });
                        }
                        mAlertDialog.setCancelable(false);
                        mAlertDialog.show();
                        return;
                    }
                    // With no rationale due, permission is requested directly. The activity pauses
                    // for the system dialog, and the result handler and onResume draw the step
                    // again.
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_ASK_PERMISSIONS);
                    return;
                }
                // Check if GPS or NetWork provider is enabled
                LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                // Each provider is checked in its own try block, so a failure on one still leaves
                // the other's answer. A failed check counts as disabled.
                boolean gps_enabled = false;
                boolean network_enabled = false;
                try {
                    gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                } catch (Exception ex) {
                }
                try {
                    network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                } catch (Exception ex) {
                }

                // With both GPS and network location off, the user is sent to the location
                // settings screen. Coming back triggers onResume, which runs step 3 again.
                if (!gps_enabled && !network_enabled) {
                    ((TextView)mAlertDialog.findViewById(R.id.dialog_content)).setText(R.string.dialog_turnon_location_message);

                    View buttonAccept = mAlertDialog.findViewById(R.id.dialog_button_accept);
                    buttonAccept.setVisibility(View.VISIBLE);
                    buttonAccept.setSelected(true);
                    buttonAccept.setOnClickListener(new Button.OnClickListener(){
                        @Override
                        public void onClick(View arg0) {
                            mAlertDialog.dismiss();
                            Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
                            myIntent.setFlags(Intent .FLAG_ACTIVITY_NEW_TASK);
                            startActivity(myIntent);
                        }
                    });

                    View buttonDecline = mAlertDialog.findViewById(R.id.dialog_button_decline);
                    if (buttonDecline != null) {
                        buttonDecline.setVisibility(View.VISIBLE);
                        buttonDecline.setOnClickListener(new Button.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                mAlertDialog.dismiss();
                                finish();
                            }
                        });
                    }
                    mAlertDialog.setCancelable(false);
                    mAlertDialog.show();
                    return;
                }
            }

            // The field permissionCheck starts false, so the first pass shows the Bluetooth
            // explanation dialog. Accepting it sets the field true only once the adapter is on or
            // turning on, and later passes then go straight to the scan branch.
            if (!permissionCheck) {
                // The dialog is created and wired only once, then shown again on each pass until
                // it is accepted.
                if (mPermissionDialog == null) {
                    mPermissionDialog = new Dialog(mContext, R.style.AirPlanDialog);
                    mPermissionDialog.setContentView(R.layout.dialog_airplan_template);
                    ((TextView)mPermissionDialog.findViewById(R.id.dialog_title)).setText(R.string.oobe_button_ble_permission_title);
                    ((TextView)mPermissionDialog.findViewById(R.id.dialog_content)).setText(R.string.oobe_button_ble_permission_content);

                    mPermissionDialog.setCanceledOnTouchOutside(false);
                    mPermissionDialog.findViewById(R.id.dialog_button_accept).setClickable(true);
                    mPermissionDialog.findViewById(R.id.dialog_button_decline).setClickable(true);

                    mPermissionDialog.findViewById(R.id.dialog_button_accept).setOnClickListener(new Button.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            // turn on Bluetooth if needed
                            boolean enable = mBluetoothAdapter.isEnabled();
                            if ( !enable ) {
                                // enable() reports whether turning on started. If it returns
                                // false, the dialog stays open so the user can press again or
                                // decline.
                                enable = mBluetoothAdapter.enable();
                            }
                            if ( enable ) {
                                mPermissionDialog.dismiss();
                                permissionCheck = true;
                                showWizard();
                            }
                        }
                    } );

                    mPermissionDialog.findViewById(R.id.dialog_button_decline).setOnClickListener(new Button.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            finish();
                        }
                    } );
                }
                mPermissionDialog.show();
            } else {
                // Later passes turn Bluetooth on in the same way as the dialog's accept button.
                boolean enable = mBluetoothAdapter.isEnabled();
                if ( !enable ) {
                    enable = mBluetoothAdapter.enable();
                }
                // If Bluetooth cannot be enabled, the wizard goes back to step 1. enable() only
                // starts turning it on, and a scan started before the adapter is on finds nothing:
                // then mBluetoothStateReceiver runs this step again once the adapter is on.
                if ( !enable ) {
                    mWizardSteps = 1;
                    showWizard();
                } else if ( mBluetoothAdapter.isEnabled() ) {
                    // The scan has no filter. Every advertising device reaches mLeScanCallback,
                    // which matches by name.
                    mBluetoothAdapter.startLeScan(mLeScanCallback);
                }
            }
        }else if (mWizardSteps == 4) {
            // Step 4 is reached only through the scan timeout. Next retries the scan at step 3,
            // and learn-how-to returns to step 1.
            setContentView(R.layout.activity_oobe_wizard4);
            ((Button)findViewById(R.id.oobe_button_cancel)).setOnClickListener(mButtonExitOOBE);
            ((Button)findViewById(R.id.oobe_button_next_wizard)).setOnClickListener(new Button.OnClickListener(){
                @Override
                public void onClick(View v) {
                    mWizardSteps = 3;
                    showWizard();
                }
            });
            ((Button)findViewById(R.id.oobe_button_learn_how_to)).setOnClickListener(new Button.OnClickListener(){
                @Override
                public void onClick(View v) {
                    mWizardSteps = 1;
                    showWizard();
                }
            });
        }else if (mWizardSteps == 5) {
            // Step 5 is sign-in. Storage permission comes first, then SDK initialisation, then the
            // login check. Each asynchronous stage ends by calling showWizard again, so this
            // branch runs several times in a row.
            setContentView(R.layout.activity_oobe_byoc);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // When this returns false, a request is pending, and the screen is left without
                // button listeners until the permission result runs this step again.
                if (!requireAOPPermission()) {
                    return;
                }
            }

            // Closes any progress dialog from an earlier pass before a new one may be shown.
            if (mProgressDialog != null) mProgressDialog.dismiss();
            // Runs when onStart skipped initialisation for lack of storage permission, or when its
            // callback has not arrived yet. A result of 0 sets the flag and re-enters step 5; any
            // other result falls back to step 1.
            if (!mIsSDKInit) {
                mProgressDialog = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.oobe_waiting_byoc_init), true);
                try {
                    String aop_app_title_id = getString(R.string.aop_app_title_id);
                    Log.i(TAG, "BYOC:initSDK->" + aop_app_title_id);
                    mCcdiClient.initSDK(new CcdiClient.OnSDKInitListener() {
                        @Override
                        public void onResult(int result) {
                            Log.i(TAG, "BYOC:initSDK-onResult:" + String.valueOf(result));
                            if (result == 0) {
                                mIsSDKInit = true;
                                // On that re-entry, the top of this branch dismisses the progress
                                // dialog shown here.
                                showWizard();
                            } else {
                                if (mProgressDialog != null) mProgressDialog.dismiss();
                                mWizardSteps = 1;
                                showWizard();
                            }
                        }
                    }, false);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    if (mProgressDialog != null) mProgressDialog.dismiss();
                    ((TextView)mAlertDialog.findViewById(R.id.dialog_content)).setText(e.toString());

                    View buttonAccept = mAlertDialog.findViewById(R.id.dialog_button_accept);
                    buttonAccept.setVisibility(View.VISIBLE);
                    buttonAccept.setSelected(true);
                    buttonAccept.setOnClickListener(new Button.OnClickListener(){
                        @Override
                        public void onClick(View arg0) {
                            mAlertDialog.dismiss();
                        }
                    });
                    mAlertDialog.findViewById(R.id.dialog_button_decline).setVisibility(View.GONE);
                    mAlertDialog.setCancelable(false);
                    mAlertDialog.show();
                }
            }
            // A user who is already signed in skips to step 1. If isLoggedIn throws, the error is
            // printed and mIsSignedIn keeps its previous value.
            try {
                mIsSignedIn = mCcdiClient.isLoggedIn();
                if (mIsSignedIn) {
                    mWizardSteps = 1;
                    showWizard();
                    return;
                }
            } catch (AcerCloudException e) {
                e.printStackTrace();
                if (mProgressDialog != null) mProgressDialog.dismiss();
            }
            ((Button)findViewById(R.id.oobe_button_cancel)).setOnClickListener(mButtonExitOOBE);
            // The login button works only while the SDK is initialised.
            if (mIsSDKInit) {
                ((Button)findViewById(R.id.oobe_button_byoc)).setEnabled(true);
                ((Button) findViewById(R.id.oobe_button_byoc)).setOnClickListener(new Button.OnClickListener() {
                    /**
                     * Starts the BYOC login; the result comes back in onActivityResult().
                     **/
                    @Override
                    public void onClick(View v) {
                        BYOC.login(mContext, BYOC.ACTIVITY_RESULT_AOP_LOGIN);
                    }
                });
            }else {
                ((Button)findViewById(R.id.oobe_button_byoc)).setEnabled(false);
            }

            // Next on this screen skips sign-in and goes to step 1.
            findViewById(R.id.oobe_button_next_wizard).setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mWizardSteps = 1;
                    showWizard();
                }
            });
        }
    }

    /**
     * Packs the coordinates into a JSON string under the "demoLocation" extra, starts HomeActivity
     * and finishes. On any exception the trace is printed and the activity stays open.
     */
    private void checkLocatoinData(Location location){
        try {
            JSONObject jsonLocation = new JSONObject();
            jsonLocation.put("latitude", location.getLatitude());
            jsonLocation.put("longitude", location.getLongitude());
            Intent intent = new Intent(mContext, HomeActivity.class);
            intent.putExtra("demoLocation", jsonLocation.toString());    // Pass demo location data to main activity
            startActivity(intent);
            finish();
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Reports that the connectivity probe failed. The dialog cannot be cancelled, and its only
     * button closes the activity.
     */
    void showNoNetworkAndFinish(){
        if (mProgressDialog != null) mProgressDialog.dismiss();
        AlertDialog.Builder adb = new AlertDialog.Builder(mContext);
        adb.setCancelable(false)
                .setPositiveButton(mContext.getString(R.string.button_close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        finish();
                    }
                });
        adb.setTitle(mContext.getString(R.string.app_name));
        adb.setMessage(mContext.getString(R.string.preference_device_updrage_no_notwork));
        adb.show();
    }

    //===================================================
    // Base Activity Override Functions
    //===================================================
    @Override
    public void onBackPressed () {
        // Step 5 is first mapped to 1 so that the decrement lands on the welcome screen: 5 becomes
        // 1, then 0. Steps 1 to 4 go back one each, so 4 returns to the scan at 3, and step 0
        // finishes the activity.
        if (mWizardSteps == 5) {
            mWizardSteps = 1;
        }
        if (mWizardSteps > 0) {
            mWizardSteps--;
            showWizard();
        }else {
            finish();
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Does nothing below API 23, where no runtime requests are made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            switch (requestCode) {
                // Checks the live permission state instead of grantResults. A denial finishes the
                // activity. A grant redraws the current step: step 3 resumes its checks, and step
                // 0 (from the demo button) just shows the welcome screen again.
                case REQUEST_CODE_ASK_PERMISSIONS: {
                    int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
                    if (permissionCheck != PackageManager.PERMISSION_GRANTED)
                        finish();
                    else
                        showWizard();
                    break;
                }
                // 4002 re-runs the current step. For step 5 that means requireAOPPermission()
                // checks the storage permissions again. A denial with no rationale to show is final
                // ("never ask again") and asking again would be refused at once, so sign-in is
                // abandoned for the pairing wizard, as the rationale dialog's decline does.
                case BYOC.ACTIVITY_RESULT_AOP_ASK_PERMISSIONS:
                    if (!checkAOPPermission() && !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                        mWizardSteps = 1;
                    showWizard(); // Permission: WRITE_EXTERNAL_STORAGE and READ_EXTERNAL_STORAGE
                    break;
                // Any other request code is passed to the superclass.
                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the login activity returns, a signed-in user moves to step 1. Otherwise
        // mWizardSteps is unchanged, and onResume redraws step 5. A failed status call is only
        // printed.
        if (requestCode == BYOC.ACTIVITY_RESULT_AOP_LOGIN) {
            try {
                mIsSignedIn = mCcdiClient.isLoggedIn();
                if (mIsSignedIn) {
                    mWizardSteps = 1;
                    showWizard();
                }
            } catch (AcerCloudException e) {
                e.printStackTrace();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Starts SDK initialisation early only when storage permission is already granted, so step
        // 5 may find it ready. Without the permission, step 5 requests it and runs initSDK itself.
        if (checkAOPPermission()){
            try {
                String aop_app_title_id = getString(R.string.aop_app_title_id);
                Log.i(TAG, "BYOC:initSDK->" + aop_app_title_id);
                mCcdiClient.initSDK(new CcdiClient.OnSDKInitListener() {
                    @Override
                    public void onResult(int result) {
                        Log.i(TAG, "BYOC:initSDK-onResult:" + String.valueOf(result));
                        // Any result other than 0 leaves mIsSDKInit false. The two exception types
                        // are printed and the activity carries on.
                        if (result == 0) {
                            mIsSDKInit = true;
                        }
                    }
                }, false);
            } catch (AcerCloudIllegalArgumentException e) {
                e.printStackTrace();
            } catch (AcerCloudIllegalStateException e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
        // Releasing the SDK on every stop forces onStart to initialise it again. If deInitSDK
        // throws, mIsSDKInit keeps its value.
        try {
            mCcdiClient.deInitSDK();
            mIsSDKInit = false;
        } catch (AcerCloudIllegalStateException e) {
            e.printStackTrace();
        }
    }
    //===================================================
    // All AirPlan Runnable Task
    //===================================================
    // Shown when no location arrived within LOCATION_SEARCH_TIMEOUT.
    Runnable runnableLocationSearchTimeout = new Runnable(){
        @Override
        public void run() {
            // Location updates stay registered while this dialog is up, so a location that arrives
            // now still reaches checkLocatoinData and HomeActivity.
            if (mProgressDialog != null) mProgressDialog.dismiss();

            AlertDialog.Builder adb = new AlertDialog.Builder(mContext);
            adb.setCancelable(false);
            // OK shows the progress dialog again and reposts this runnable, starting another 20000
            // ms round. Rounds are unlimited.
            adb.setPositiveButton(mContext.getString(R.string.button_ok),new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Keep waiting for location information
                    mProgressDialog = ProgressDialog.show(OOBEActivity.this, getString(R.string.app_name), getString(R.string.waiting_location_information), true);
                    mHandler.postDelayed(runnableLocationSearchTimeout, LOCATION_SEARCH_TIMEOUT);
                }
            });
            // Cancel stops waiting and opens HomeActivity in demo mode with a fixed coordinate
            // pair, using the same JSON extra format as checkLocatoinData.
            adb.setNegativeButton(mContext.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    try{
                        JSONObject jsonLocation = new JSONObject();
                        jsonLocation.put("latitude", 27.0);
                        jsonLocation.put("longitude", 127.0);
                        Intent intent = new Intent(mContext, HomeActivity.class);
                        intent.putExtra("demoLocation", jsonLocation.toString());    // Pass demo location data to main activity
                        startActivity(intent);
                        finish();
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
            });
            adb.setTitle(mContext.getString(R.string.app_name));
            adb.setMessage(mContext.getString(R.string.dialog_no_location_information));
            adb.show();
        }
    };

    //=========================================================================
    // BLE Scanning Detection
    //=========================================================================
    Runnable mBluetoothDetectionRunnable = new Runnable() {
        @Override
        public void run() {
            // The views stay null until step 3 first binds them. In that case the runnable returns
            // without reposting, which ends the animation.
            if (mBluetoothAnimationBound1== null || mBluetoothAnimationBound2 == null)
                return;
            // Cycle trace starting from two empty backgrounds: the first tick fills bound 1, the
            // second fills bound 2, and the third clears both. Then the cycle repeats.
            if (mBluetoothAnimationBound1.getBackground() != null && mBluetoothAnimationBound2.getBackground() != null) {
                mBluetoothAnimationBound1.setBackground(null);
                mBluetoothAnimationBound2.setBackground(null);
            }else {
                if (mBluetoothAnimationBound1.getBackground() == null) {
                    mBluetoothAnimationBound1.setBackgroundResource(R.drawable.oobe_bluetooth_bounds1);
                } else if (mBluetoothAnimationBound2.getBackground() == null) {
                    mBluetoothAnimationBound2.setBackgroundResource(R.drawable.oobe_bluetooth_bounds2);
                }
            }
            // Reposts itself every 500 ms until showWizard(), onPause() or a device match removes
            // it.
            mHandler.postDelayed(this, BLUETOOTH_ANIMATION_TIMER);
        }
    };

    /**
     * Registered while the activity is resumed. When the adapter reports it is on during step 3,
     * the step runs again, so its scan starts on an adapter that is on.
     */
    BroadcastReceiver mBluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Other states, and any state change outside step 3, are ignored. The ERROR default
            // means an intent without the state extra never matches.
            if (mWizardSteps == 3 && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON) {
                showWizard();
            }
        }
    };

    /**
     * Runs 5 minutes after step 3 starts unless a device match, a step change or onPause() cancels
     * it first.
     */
    Runnable mBluetoothDetectionTimeout = new Runnable() {
        @Override
        public void run() {
            // Give a reminder to let user to switch ON the Bluetooth device.
            mWizardSteps = 4;
            // Drawing step 4 goes through showWizard, which first stops the animation and the LE
            // scan.
            showWizard();
        }
    };

    //=========================================================================
    // Location and Bluetooth state
    //=========================================================================
    private LocationManager mLocationManager;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private View mBluetoothAnimationBound1;
    private View mBluetoothAnimationBound2;
    /**
     * Set true only by the accept button of the step-3 Bluetooth dialog and never reset. After one
     * acceptance, that dialog is not shown again for this activity instance.
     */
    boolean permissionCheck = false;

    //=========================================================================
    // BLE Scanning
    //=========================================================================
    BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Devices that advertise no name are skipped. The prefix match lowercases the name
            // first, so it ignores case.
            if (device != null && device.getName() != null) {
                Log.i(TAG, device.getName());
                if (device.getName().toLowerCase().startsWith("air mentor")) {
                    // AirMentor found: mark the OOBE as done
                    SharedPreferences globalSharedPreferences = getSharedPreferences("GLOBAL", MODE_MULTI_PROCESS);
                    SharedPreferences.Editor globalEditor = globalSharedPreferences.edit();
                    globalEditor.putBoolean("OOBE", true);
                    // Marks the wizard complete in the same "GLOBAL" key that the skip button
                    // writes. apply() saves in the background.
                    globalEditor.apply();

                    // Everything is stopped before leaving, so the timeout cannot move to step 4
                    // and later advertisements do not start HomeActivity again.
                    mHandler.removeCallbacks(mBluetoothDetectionRunnable);
                    mHandler.removeCallbacks(mBluetoothDetectionTimeout);
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);

                    try {
                        Intent intent = new Intent(mContext, HomeActivity.class);
                        // The launchBLESetting extra tells HomeActivity the device was found here.
                        // The demo paths send demoLocation instead.
                        intent.putExtra("launchBLESetting", true);
                        startActivity(intent);
                        finish();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    finish();
                }
            }
        }
    };

    //========================================================================
    // Location Listener for the demo location
    //========================================================================
    LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // The first non-null location goes to checkLocatoinData, and then the listener removes
            // itself. The pending search timeout is cleared by onPause when the finishing activity
            // pauses.
            if (location != null) {
                checkLocatoinData(location);
                // Stop listening location update event
                try{
                    if (mLocationListener != null && mLocationManager != null) {
                        mLocationManager.removeUpdates(mLocationListener);
                    }
                }catch(SecurityException se){
                }
            }
        }
        // The provider and status callbacks do nothing.
        public void onStatusChanged(String provider, int status, Bundle extras) {}
        public void onProviderEnabled(String provider) {}
        public void onProviderDisabled(String provider) {}
    };

    //===================================================
    // View On Click Listener
    //===================================================
    View.OnClickListener mButtonDemoClicked = new View.OnClickListener() {
        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void onClick(View v) {
            // Uses the same location-permission gate as step 3. The result comes back under
            // REQUEST_CODE_ASK_PERMISSIONS and redraws step 0, so the user has to press demo
            // again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int permissionCheck = ContextCompat.checkSelfPermission(OOBEActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ((TextView)mAlertDialog.findViewById(R.id.dialog_content)).setText(R.string.dialog_permission_location_message);

                        View buttonAccept = mAlertDialog.findViewById(R.id.dialog_button_accept);
                        buttonAccept.setVisibility(View.VISIBLE);
                        buttonAccept.setSelected(true);
                        buttonAccept.setOnClickListener(new Button.OnClickListener(){
                            @Override
                            public void onClick(View arg0) {
                                mAlertDialog.dismiss();
                                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_ASK_PERMISSIONS);
                            }
                        });

                        View buttonDecline = mAlertDialog.findViewById(R.id.dialog_button_decline);
                        if (buttonDecline != null) {
                            buttonDecline.setVisibility(View.VISIBLE);
                            buttonDecline.setOnClickListener(new Button.OnClickListener() {
                                @Override
                                public void onClick(View arg0) {
                                    mAlertDialog.dismiss();
                                    finish();
                                }
                            });
                        }
                        mAlertDialog.setCancelable(false);
                        mAlertDialog.show();
                        return;
                    }
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_ASK_PERMISSIONS);
                    return;
                }
            }
            // Trial data is cleared before any location lookup, even when the flow then stops at a
            // settings prompt.
            AirPlanDatabaseHelper.cleanTrialData(mContext);
            if (mLocationManager == null)
                mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            // Only the network provider counts here, while step 3 also accepts GPS. A failed check
            // is treated as disabled.
            boolean network_enabled = false;
            try{
                network_enabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            }catch(Exception e){}
            if (!network_enabled) {
                ((TextView)mAlertDialog.findViewById(R.id.dialog_content)).setText(R.string.dialog_turnon_location_message_demo);

                View buttonAccept = mAlertDialog.findViewById(R.id.dialog_button_accept);
                buttonAccept.setVisibility(View.VISIBLE);
                buttonAccept.setSelected(true);
                buttonAccept.setOnClickListener(new Button.OnClickListener(){
                    @Override
                    public void onClick(View arg0) {
                        mAlertDialog.dismiss();
                        Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
                        myIntent.setFlags(Intent .FLAG_ACTIVITY_NEW_TASK);
                        startActivity(myIntent);
                    }
                });

                View buttonDecline = mAlertDialog.findViewById(R.id.dialog_button_decline);
                if (buttonDecline != null) {
                    buttonDecline.setVisibility(View.VISIBLE);
                    buttonDecline.setOnClickListener(new Button.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            mAlertDialog.dismiss();
                            finish();
                        }
                    });
                }
                mAlertDialog.setCancelable(false);
                mAlertDialog.show();
            }else{
                // A last known network location is used at once. A null or failed lookup falls
                // through to waiting for updates.
                Location location = null;
                try{
                    location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }catch(Exception e){}
                if (location != null) {
                    checkLocatoinData(location);
                } else {
                    // The progress dialog is shown before the network probe. Both failure paths
                    // close it through showNoNetworkAndFinish.
                    mProgressDialog = ProgressDialog.show(OOBEActivity.this, getString(R.string.app_name), getString(R.string.waiting_location_information), true);
                    try {
                        // Check network connectivity before requesting location updates
                        AsyncHttpClient asyncHttpClient = AirPlanServer.getServer(mContext);
                        // A GET request through the app's server client serves as a connectivity
                        // probe. Only a success starts the location wait.
                        asyncHttpClient.get(AirPlanServer.url("https://www.devicevendor.example/services/tick.php"), new AsyncHttpResponseHandler(){
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                try {
                                    // Wait for location information until LOCATION_SEARCH_TIMEOUT
                                    mHandler.postDelayed(runnableLocationSearchTimeout, LOCATION_SEARCH_TIMEOUT);
                                    // Posts the 20000 ms timeout first, then asks for network
                                    // updates at most every 60000 ms or 10 m. If the request
                                    // throws a SecurityException, it is logged and the timeout
                                    // still fires.
                                    mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 10, mLocationListener);
                                }catch(SecurityException se){
                                    Log.e(TAG, se.toString());
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                showNoNetworkAndFinish();
                            }
                        });
                    }catch (Exception ex){
                        showNoNetworkAndFinish();
                    }
                }
            }
        }
    };

    /**
     * Start opens the sign-in step, and back from there returns to the welcome screen.
     */
    View.OnClickListener mButtonStartClicked = new View.OnClickListener(){
        @Override
        public void onClick(View arg0) {
            mWizardSteps = 5;
            showWizard();
            return;
        }
    };

    /**
     * Cancel on steps 1 to 5 returns to the welcome screen. Leaving step 3 this way also stops its
     * scan and timers.
     */
    View.OnClickListener mButtonExitOOBE = new View.OnClickListener(){
        @Override
        public void onClick(View arg0) {
            mWizardSteps = 0;
            showWizard();
        }
    };
}
