package com.evtavo.airmentor;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.acer.aop.accounts.AccountApi;
import com.acer.aop.exception.AcerCloudException;
import com.acer.aop.exception.AcerCloudIllegalArgumentException;
import com.acer.aop.exception.AcerCloudIllegalStateException;
import com.acer.aop.serviceclient.CcdiClient;
import com.evtavo.airmentor.database.AirPlanDatabaseHelper;
import com.evtavo.airmentor.database.ServerMessage;
import com.evtavo.airmentor.server.AirPlanServer;
import com.evtavo.airmentor.ui.AirPlanPagerAdapter;
import com.evtavo.airmentor.ui.VerticalViewPager;
import com.evtavo.airmentor.util.GeoService;
import com.evtavo.airmentor.util.Utils;
import com.evtavo.byoc.BYOC;
import com.evtavo.byoc.BYOCDataTask;
import com.evtavo.data.provider.AQXProvider;
import com.evtavo.data.provider.AQXProviderFactory;
import com.evtavo.data.provider.AQXSite;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HomeActivity extends FragmentActivity {

    private static final String    TAG = "HomeActivity";
    private static final Logger    LOG = LoggerFactory.getLogger(HomeActivity.class);

    // the meters distance to change the location of AQX
    private static final int DISTANCE_THREAD_FOR_RECHECK = 100;

    /**
     * Static, so its value outlives this activity. onCreate loads it from the "AutoPlay"
     * preference and the AutoPlay menu command toggles and saves it; while it is true, mAutoRunner
     * reposts itself every AUTO_RUNNABLE_TIMER milliseconds.
     */
    public static boolean AUTO_RUNNABLE = false;
    public static int AUTO_RUNNABLE_TIMER = 5000;

    public static boolean ENABLE_REALTIME_POST = false;
    public static int REALTIME_POST_DURATION = 60*1000; // 60 seconds

    /**
     * When non-null, this point replaces both the stored location in onCreate (where it is also
     * written back to preferences) and every fix that reaches mLocationListener, so the device's
     * own position is ignored.
     */
    public static GeoService.GeoPoint ASSIGN_POSITION = null;

    /**
     * Default delay in milliseconds between cloud sensor-data refreshes; onFinish uses it when the
     * refresh-interval preference is missing or does not parse as a long.
     */
    public static int TIMER_AOP_DATA_REFRESH = 60000;
    /**
     * Milliseconds onResume waits after broadcasting the service check. If the acknowledgement
     * action has not arrived by then, runnableRestartService fires and asks for a service restart.
     */
    private static final int   RESPONSE_SERVICE_ACK = 10000;
    /**
     * Set by selectMenuItem to the tapped row and reset to 0 in onResume.
     */
    private int mCurrentMenuItemPosition = 0;
    private LinearLayout mLlvDrawerContent;
    private ListView mLsvDrawerMenu;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Custom-layout dialog built once in onCreate; requireAOPPermission reuses it to show the
     * storage-permission rationale, rewiring its two buttons on each use.
     */
    private Dialog mAlertDialog;

    // BYOC
    private AccountApi mAccountApi;
    /**
     * Cloud SDK client. onStart and the login chain call initSDK and onStop calls deInitSDK;
     * isLoggedIn decides which cloud menu entries are shown and whether data refreshes run.
     */
    private CcdiClient mCcdiClient;
    /**
     * Shown only while a demo-mode site lookup is running; the lookup callback and onPause dismiss
     * it and set it to null.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Shown during SDK init and while the first cloud data load is waiting. byocError, onFinish on
     * first load and onPause dismiss it.
     */
    private ProgressDialog mAOPProgressDialog;

    /**
     * Created with the activity on the main thread, so every runnable posted here runs on the UI
     * thread, where it may touch views.
     */
    private Handler mHandler = new Handler();
    private Context mContext = null;

    /**
     * Point for which sites were last requested. A value with both coordinates 0 means "unknown",
     * because that is what a missing saved location reads back as.
     */
    private GeoService.GeoPoint mCurrentLocation = null;
    private LocationManager   mLocationManager = null;
    /**
     * Created lazily by the pager adapter for page 0, or captured in setPrimaryItem. It survives
     * page rebuilds because destroyItem never removes it, and the receiver and the cloud refresh
     * talk to it directly.
     */
    private HomeFragment      mHomeFragement = null;
    private AirPlanPagerHomeAdapter mHomePagerAdapter = null;
    private VerticalViewPager mHomePager = null;

    // Side menu list
    public class AirPlanMenu {
        /**
         * Label shown in the drawer row.
         */
        public String                 name;
        /**
         * Matched case-insensitively by selectMenuItem; a value no branch knows does nothing when
         * tapped.
         */
        public String                 command;
        /**
         * A disabled row is drawn gray, reports itself as not enabled to the list, and its clicks
         * are ignored in setDrawerMenu.
         */
        public boolean                enable;

        AirPlanMenu(String name, String command) {
            this.name = name;
            this.command = command;
            this.enable = true;
        }

        void setEnable(boolean enable) {
            this.enable = enable;
        }

        boolean getEnable() {
           return this.enable;
        }
    }

    /**
     * Group header row. Its children follow it directly in the flat list the drawer adapter
     * exposes, and its command defaults to the empty string.
     */
    class AirPlanMenuGroup extends AirPlanMenu {
        public List<AirPlanMenu>         menus = new ArrayList<AirPlanMenu>();

        AirPlanMenuGroup(String name) {
            super(name, "");
        }

    }

    /**
     * Top-level drawer entries in display order. initSideMenu fills it once, and refreshAOPMenu
     * finds or appends the cloud group and rebuilds that group's children.
     */
    private List<AirPlanMenu> mSideMenu = new ArrayList<AirPlanMenu>();
    /**
     * Non-null only when the launching intent carried a "demoLocation" JSON string with both
     * latitude and longitude. Demo mode hangs on this: no landscape switch, no saving of location,
     * a progress dialog on lookups, and a demo flag on the provider.
     */
    private GeoService.GeoPoint mDemoLocation = null;

    /**
     * True between onResume and onPause. refreshAOPMenu and runnableRefreshAOPSensorData return at
     * once when it is false, so callbacks that arrive while paused do nothing.
     */
    private Boolean isActive = false;

    ImageView ivMessageNotification = null;
    TextView tvMessageNotificationIndicator = null;

    /**
     * Set only by a successful initSDK result and cleared in onStop. progressBYOCLogin branches on
     * it to decide whether the SDK must be initialised first.
     */
    private boolean mIsSDKInit = false;
    /**
     * Copied from mCcdiClient.isLoggedIn after SDK init or login, and cleared on logout, in
     * onStop, or when the map command finds the session gone.
     */
    private boolean mIsSignedIn = false;

    /**
     * Resets the static debug flag from whether an "AirMentor.debug" file exists under the
     * application path. When the path is not yet known the flag keeps whatever value it had.
     */
    public HomeActivity() {
        if(Utils.applicationPath != null) {
            Utils.applicationDebug = false;
            File mDebugFlag = new File(Utils.applicationPath, "AirMentor.debug");
            if(mDebugFlag.exists()) {
                Utils.applicationDebug = true;
            }
        }
    }

    /**
     * Decides between three starts: demo mode, when the intent has a valid demo location; first
     * run, which hands off to OOBEActivity; and the normal screen. The normal branch builds the
     * drawer and pager and then restores location and site from preferences.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;

        this.setContentView(R.layout.activity_home);

        // The "GLOBAL" file is opened in multi-process mode so that values other processes write,
        // such as the first-run flag, are reloaded when read here.
        SharedPreferences sharedPreferences = this.getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS);

        mDemoLocation = null;
        // demo mode rules.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Cleared on every start, so demo mode lasts only while this activity was launched with a
        // valid demo location. initSideMenu, onResume and refreshAOPMenu read this flag.
        editor.putBoolean("demo", false);
        editor.apply();

        if (this.getIntent().hasExtra(("demoLocation"))) {
            // Any parse failure is swallowed and leaves mDemoLocation null, so a malformed extra
            // gives a normal start rather than a crash.
            try {
                JSONObject jsonLocation = new JSONObject(this.getIntent().getStringExtra("demoLocation"));
                if (jsonLocation.has("latitude") && jsonLocation.has("longitude")) {
                    mDemoLocation = new GeoService.GeoPoint(jsonLocation.getDouble("latitude"), jsonLocation.getDouble("longitude"));

                    // demo mode rules.
                    editor = sharedPreferences.edit();
                    editor.putBoolean("demo", true);
                    editor.apply();
                }
            } catch (Exception ex) {
            }
        }

        // With no demo location and first-run setup not yet done, the activity starts OOBEActivity
        // and finishes. In that case none of the setup in the else branch runs, so the drawer,
        // pager and location manager fields stay null.
        if (mDemoLocation == null && !sharedPreferences.getBoolean("OOBE", false)) {

            try {
                Intent intent = new Intent(this.mContext, OOBEActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                this.finish();
            } catch(Exception ex) {
                Log.e(TAG, ex.toString());
                ex.printStackTrace();
            }

        } else {

            // The custom title bar holds the message badge views that setMessageIndicator looks
            // up.
            this.getActionBar().setCustomView(R.layout.title_bar_home);
            this.getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);

            ColorDrawable colorDrawable = new ColorDrawable();
            colorDrawable.setColor(getResources().getColor(R.color.airplan_title_background));

            this.getActionBar().setBackgroundDrawable(colorDrawable);
            this.getActionBar().setIcon(R.color.transparent);
            this.getActionBar().setDisplayHomeAsUpEnabled(true);
            this.getActionBar().setHomeButtonEnabled(true);

            // Wires the badge click handlers and hides the badge until onResume fetches the real
            // unread count.
            setMessageIndicator(0);

            mDrawerLayout = (DrawerLayout) findViewById(R.id.home_drw_layout);

            mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

            mDrawerToggle = new ActionBarDrawerToggle(
                    this,                  /* host Activity */
                    mDrawerLayout,
                    R.drawable.ic_drawer,
                    R.string.open_left_drawer,
                    R.string.close_left_drawer);

            // The debug flag must be settled before initSideMenu, which includes the "Others"
            // group only in debug builds.
            File mDebugFlag = new File(Utils.applicationPath, "AirMentor.debug");
            if(mDebugFlag.exists()) {
                Utils.applicationDebug = true;
            }

            // initSideMenu must fill mSideMenu before setDrawerMenu attaches the adapter that
            // flattens it.
            this.initSideMenu();
            this.setDrawerMenu();

            // Set the drawer toggle as the DrawerListener
            mDrawerLayout.setDrawerListener(mDrawerToggle);

            // The adapter starts with an empty MAC, so the first pages built are the home page and
            // the outdoor charts.
            this.mHomePagerAdapter = new AirPlanPagerHomeAdapter(getSupportFragmentManager());
            final VerticalViewPager mPager = (VerticalViewPager)findViewById(R.id.home_pager);

            mPager.setAdapter(mHomePagerAdapter);

            this.mHomePager = mPager;

            // Restores the last saved point. If none was ever saved, both defaults are 0, which
            // later checks treat as unknown.
            mCurrentLocation = new GeoService.GeoPoint(sharedPreferences.getFloat("latitude", 0),
                    sharedPreferences.getFloat("longitude", 0));

            // An assigned position is also saved, so onPause and the next start keep using it.
            if(ASSIGN_POSITION != null) {

                editor = sharedPreferences.edit();
                editor.putFloat("latitude", (float) ASSIGN_POSITION.latitude);
                editor.putFloat("longitude", (float) ASSIGN_POSITION.longtitude);
                editor.apply();

                mCurrentLocation = new GeoService.GeoPoint(ASSIGN_POSITION.latitude, ASSIGN_POSITION.longtitude);
            }

            // The demo location wins over both the stored and the assigned point, but it is never
            // saved, because onPause skips saving in demo mode.
            if(this.mDemoLocation != null) {
                // demo mode rules.
                mCurrentLocation = this.mDemoLocation;
            }

            // restore the last AQX site.
            if(mAQXSite == null && sharedPreferences.getLong("aqxSite_id", -1) != -1) {
                // Rebuilds the site that onPause saved under the "aqxSite_" keys; an id of -1
                // means none was stored. The pager's getCount reads this site's type before any
                // fresh lookup finishes.
                this.mAQXSite = new AQXSite();
                this.mAQXSite.setId(sharedPreferences.getLong("aqxSite_id", -1));
                this.mAQXSite.setProviderName(sharedPreferences.getString("aqxSite_providerName", ""));
                this.mAQXSite.setName(sharedPreferences.getString("aqxSite_name", ""));
                this.mAQXSite.setEngName(sharedPreferences.getString("aqxSite_engName", ""));
                this.mAQXSite.setAreaName(sharedPreferences.getString("aqxSite_areaName", ""));
                this.mAQXSite.setCounty(sharedPreferences.getString("aqxSite_county", ""));
                this.mAQXSite.setTownship(sharedPreferences.getString("aqxSite_township", ""));
                this.mAQXSite.setAddress(sharedPreferences.getString("aqxSite_address", ""));
                this.mAQXSite.setLatitude(sharedPreferences.getFloat("aqxSite_latitude", 0.0f));
                this.mAQXSite.setLongitude(sharedPreferences.getFloat("aqxSite_longitude", 0.0f));
                this.mAQXSite.setType(sharedPreferences.getString("aqxSite_type", ""));
            }



            mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            // Broadcasts an APP_START action for the background service; the watchdog runnable
            // sends the same action with a restart flag.
            try {
                Intent intent = new Intent();
                intent.setAction("com.coasia.airmentor.service.APP_START");
                sendBroadcast(intent);
            } catch(Exception ex) {
                Log.e(TAG, ex.toString());
                ex.printStackTrace();
            }

            // no landscape switch in demo mode.
            if (mDemoLocation == null && (Utils.getScreenOrientation(this) == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE || Utils.getScreenOrientation(this) == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)) {
                // In landscape, hands off to the landscape activity, passing the sensor MAC
                // currently selected in the pager; with NO_HISTORY set, that activity leaves no
                // back-stack entry.
                try {
                    Intent intent = new Intent(this.mContext, HomeActivityLandscape.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("macAddress", this.mHomePagerAdapter.getSensor());
                    startActivity(intent);
                    this.finish();
                } catch (Exception ex) {
                    Log.e(TAG, ex.toString());
                    ex.printStackTrace();
                }
            }

            // Lets a caller open the device center straight after this screen is set up.
            if (this.getIntent().getBooleanExtra("launchBLESetting", false) == true) {
                Intent activityIntent = new Intent(this.mContext, DeviceCenterActivity.class);
                this.mContext.startActivity(activityIntent);
            }

            // Both coordinates must be non-zero for an immediate lookup here. Otherwise, when
            // network location is off, a prompt offers the location settings; "LocationSetting" is
            // then saved as false, so the prompt appears at most once across launches.
            if(this.mCurrentLocation.latitude != 0 && this.mCurrentLocation.longtitude != 0) {
                this.refreshLocationState();
            } else if (sharedPreferences.getBoolean("LocationSetting", true) && this.mLocationManager != null && !this.mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setNegativeButton(this.mContext.getString(R.string.button_cancel), null);
                adb.setPositiveButton(this.mContext.getString(R.string.dialog_location_request_confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(myIntent);
                    }
                });
                adb.setNegativeButton(this.mContext.getString(R.string.button_cancel), null);
                adb.setTitle(this.mContext.getString(R.string.dialog_location_request_title));
                adb.setMessage(this.mContext.getString(R.string.dialog_location_request_message));
                adb.show();

                editor = sharedPreferences.edit();
                editor.putBoolean("LocationSetting", false);
                editor.apply();
            }

            // Restores auto play; onResume then schedules the first mAutoRunner step.
            AUTO_RUNNABLE = sharedPreferences.getBoolean("AutoPlay", false);
            if (AUTO_RUNNABLE) {
                Toast.makeText(this, "Enable auto play", Toast.LENGTH_SHORT).show();
            }

            // Both dialog buttons are made clickable here; requireAOPPermission later supplies
            // their listeners and texts.
            mAlertDialog = new Dialog(this.mContext, R.style.AirPlanDialog);
            if (mAlertDialog != null) {
                this.mAlertDialog.setContentView(R.layout.dialog_airplan_template);
                this.mAlertDialog.findViewById(R.id.dialog_button_accept).setClickable(true);
                this.mAlertDialog.findViewById(R.id.dialog_button_decline).setClickable(true);
            }
            ((TextView) (this.mAlertDialog.findViewById(R.id.dialog_title))).setText(R.string.app_name);

            // Both clients exist before onStart, which calls initSDK on mCcdiClient.
            mAccountApi = new AccountApi(this);
            mCcdiClient = new CcdiClient(this);

            try {
                // Failure is ignored; the call only sets a network preference on the client.
                this.mCcdiClient.updateUseMobileNetwork(true);
            } catch (Exception ex) { }
        }
    }

    /**
     * Asks asynchronously for the unread server-message count. The callback expects an array whose
     * first object has "unreadCount"; an empty array, a missing key or a parse error leaves the
     * badge as it was.
     */
    private void refreshMessageIndicator() {
        AirPlanDatabaseHelper.AsyncQueryCallback unreadCountCallback = new AirPlanDatabaseHelper.AsyncQueryCallback() {
            public void success(JSONArray arrData) {
                if (arrData != null && arrData.length() > 0) {
                    try {

                        // update the badge of notifications

                        JSONObject unreadMessageCount = arrData.getJSONObject(0);
                        if(unreadMessageCount.has("unreadCount")) {
                           HomeActivity.this.setMessageIndicator(unreadMessageCount.getInt("unreadCount"));
                        }

                    } catch (Exception ex) {
                        LOG.error("parse JSONObject failed." + ex.toString());
                    }
                }
            }
            public void failure() {
                LOG.error("refreshMessageIndicator failed");
            }
        };

        ServerMessage.getUnreadCount(HomeActivity.this.mContext, unreadCountCallback);

    }

    /**
     * Looks up the two badge views on first use and sends both to the message list when tapped.
     * Worked examples: 0 hides both views; 5 shows "5"; 150 shows "99+", since any count of 100 or
     * more is capped.
     */
    private void setMessageIndicator(int nCount) {

        if(this.ivMessageNotification == null) {
            this.ivMessageNotification = (ImageView)findViewById(R.id.message_notify);
            this.ivMessageNotification.setClickable(true);
            this.ivMessageNotification.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent activityIntent = new Intent(HomeActivity.this.mContext, ServerMessageListActivity.class);
                    HomeActivity.this.startActivity(activityIntent);
                }
            });
        }

        if(this.tvMessageNotificationIndicator == null) {
            this.tvMessageNotificationIndicator = (TextView)findViewById(R.id.message_notify_indicator);
            this.tvMessageNotificationIndicator.setClickable(true);
            this.tvMessageNotificationIndicator.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent activityIntent = new Intent(HomeActivity.this.mContext, ServerMessageListActivity.class);
                    HomeActivity.this.startActivity(activityIntent);
                }
            });
        }

        if(nCount == 0) {
            if(this.ivMessageNotification != null) {
               this.ivMessageNotification.setVisibility(View.INVISIBLE);
            }

            if(this.tvMessageNotificationIndicator != null) {
                this.tvMessageNotificationIndicator.setVisibility(View.INVISIBLE);
            }
        } else {
            if(this.ivMessageNotification != null) {
               this.ivMessageNotification.setVisibility(View.VISIBLE);
            }

            if(this.tvMessageNotificationIndicator != null) {
                this.tvMessageNotificationIndicator.setVisibility(View.VISIBLE);

                if(nCount < 100) {
                    this.tvMessageNotificationIndicator.setText( String.format("%d", nCount));
                } else {
                    this.tvMessageNotificationIndicator.setText( String.format("%d+", 99));
                }
            }
        }

    }

    /**
     * Utils.unloadResource runs on every destroy, including the finish after handing off to OOBE
     * or landscape.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Utils.unloadResource();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        mDrawerToggle.onConfigurationChanged(newConfig);

        // Turning the device to landscape finishes this activity and opens the landscape screen on
        // the same sensor; the portrait case only updates the drawer toggle.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            try {
                Intent intent = new Intent(HomeActivity.this.mContext, HomeActivityLandscape.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("macAddress", HomeActivity.this.mHomePagerAdapter.getSensor());
                startActivity(intent);
                HomeActivity.this.finish();
            } catch(Exception ex) {
                Log.e(TAG, ex.toString());
                ex.printStackTrace();
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cleared first, so any cloud refresh or menu rebuild that runs after this point returns
        // early.
        isActive = false;

        // stop listening to location updates
        if(this.mLocationManager != null) {
            try {
                // Removal can throw SecurityException when location permission is missing; that is
                // ignored, because no updates were registered in that case.
                this.mLocationManager.removeUpdates(this.mLocationListener);
            } catch (SecurityException ex) {
            }
        }

        // stop the update of the AQX provider
        if(this.mHandler != null) {
            // Stops the site-lookup runnable that onResume posts.
            this.mHandler.removeCallbacks(this.mAQXProviderUpdateRunnable);
        }

        // Location and site are saved only outside demo mode and only when at least one coordinate
        // is non-zero. commit writes synchronously, so the values are stored before onPause
        // returns.
        if (this.mDemoLocation == null && this.mCurrentLocation != null && (this.mCurrentLocation.latitude != 0 || this.mCurrentLocation.longtitude != 0)) {

            SharedPreferences sharedPreferences = getSharedPreferences("GLOBAL", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            // save the location when closing the app.

            editor.putFloat("latitude", (float) this.mCurrentLocation.latitude);
            editor.putFloat("longitude", (float) this.mCurrentLocation.longtitude);

            // Without a site only the location is saved, and any earlier "aqxSite_" values stay in
            // the file.
            if (this.mAQXSite != null) {
                editor.putLong("aqxSite_id", this.mAQXSite.getId());
                editor.putString("aqxSite_providerName", this.mAQXSite.getProviderName());
                editor.putString("aqxSite_name", this.mAQXSite.getName());
                editor.putString("aqxSite_engName", this.mAQXSite.getEngName());
                editor.putString("aqxSite_areaName", this.mAQXSite.getAreaName());
                editor.putString("aqxSite_county", this.mAQXSite.getCounty());
                editor.putString("aqxSite_township", this.mAQXSite.getTownship());
                editor.putString("aqxSite_address", this.mAQXSite.getAddress());
                editor.putFloat("aqxSite_latitude", this.mAQXSite.getLatitude());
                editor.putFloat("aqxSite_longitude", this.mAQXSite.getLongitude());
                editor.putString("aqxSite_type", this.mAQXSite.getType());
            }
            editor.commit();
        }

        // Pairs with the six registerReceiver calls in onResume; one unregister removes the
        // receiver from all six filters.
        this.unregisterReceiver(mBoradcastReceiver);

        try {
            // Tells the service, through both the shared preference and a broadcast, that the
            // screen is no longer in front, so realtime notifications stop.
            SharedPreferences sharedPreferences = getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("realtimeNotify", false);
            editor.apply();

            Intent intent = new Intent("com.evtavo.planair.device.aqxnotification");
            intent.putExtra("realtimeNotify", false);
            this.sendBroadcast(intent);
        } catch (Exception ex) { }

        // Cancels the pending service-restart watchdog posted in onResume.
        if(this.runnableRestartService != null && this.mHandler != null) {
            this.mHandler.removeCallbacks(this.runnableRestartService);
        }

        // Stops auto play; onResume restarts it when AUTO_RUNNABLE is still true.
        this.mHandler.removeCallbacks(this.mAutoRunner);

        // Both dialogs belong to this activity's window and are dismissed and nulled here; later
        // callbacks check for null before dismissing.
        if(this.mProgressDialog != null) {
           this.mProgressDialog.dismiss();
           this.mProgressDialog = null;
        }

        if(this.mAOPProgressDialog != null) {
            this.mAOPProgressDialog.dismiss();
            this.mAOPProgressDialog = null;
        }


        // Stops the periodic cloud refresh; the runnable also refuses to run while isActive is
        // false.
        mHandler.removeCallbacks(this.runnableRefreshAOPSensorData);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set first, so that refreshAOPMenu at the end of this method does its work instead of
        // returning early.
        this.isActive = true;

        this.mContext = this;

        // When the activity resumes listen for location updates
        if (this.mLocationManager != null) {

            try {
                try {
                   // Minimum time and distance are both 0, so every fix is delivered;
                   // mLocationListener applies its own 100-metre rule. Each provider has its own
                   // try, so a refused permission for one does not stop the other.
                   this.mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this.mLocationListener);
                } catch (SecurityException ex) {
                    Log.d(TAG, "onResume: no NETWORK_PROVIDER." + ex.toString());
                }

                try {
                    this.mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this.mLocationListener);
                } catch (SecurityException ex) {
                    Log.d(TAG, "onResume: no GPS_PROVIDER." + ex.toString());
                }

                try {
                    // The last known fixes are fed to the listener at once, so a position is
                    // available without waiting for a new update. GPS is handled second, so when
                    // both fixes exist and lie 100 m or more apart, the GPS point is the one kept.
                    Location location = this.mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (location != null) {
                        this.mLocationListener.onLocationChanged(location);
                    } else {
                        Log.d(TAG, "onResume: location unknown");
                    }
                } catch (SecurityException ex) {
                }

                try {
                    Location location = this.mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (location != null) {
                        this.mLocationListener.onLocationChanged(location);
                    } else {
                        Log.d(TAG, "onResume: location unknown");
                    }
                } catch (SecurityException ex) {
                }

            } catch (Exception ex) {
                Log.d(TAG, "onResume: no NETWORK_PROVIDER." + ex.toString());
            }
        }

        // recovery the menu.
        this.mCurrentMenuItemPosition = 0;

        // The same receiver is registered once per action; onReceive dispatches by the action
        // string.
        this.registerReceiver(mBoradcastReceiver, new IntentFilter("com.evtavo.planair.homefocuas.changed"));
        this.registerReceiver(mBoradcastReceiver, new IntentFilter("com.evtavo.planair.device.regaqxhistory.complete"));
        this.registerReceiver(mBoradcastReceiver, new IntentFilter("com.evtavo.planair.server.syncmessages"));
        this.registerReceiver(mBoradcastReceiver, new IntentFilter("com.evtavo.planair.device.modelchanged"));
        this.registerReceiver(mBoradcastReceiver, new IntentFilter("com.evtavo.planair.server.check.aqk"));
        this.registerReceiver(mBoradcastReceiver, new IntentFilter("com.evtavo.planair.picDemo.resume"));

        SharedPreferences sharedPreferences = this.getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS);

        try {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Tells the service that the screen is in front again; this mirrors the reset in
            // onPause.
            editor.putBoolean("realtimeNotify", true);
            editor.apply();

            Intent intent = new Intent("com.evtavo.planair.device.aqxnotification");
            intent.putExtra("realtimeNotify", true);
            this.sendBroadcast(intent);
        } catch (Exception ex) { }

        // In demo mode there is no server sync and the badge stays hidden.
        if (!sharedPreferences.getBoolean("demo", false)) {
            AirPlanServer.syncMessagesFromServer(this.mContext);
            this.refreshMessageIndicator();
        } else {
            this.setMessageIndicator(0);
        }

        // Because getItemPosition returns POSITION_NONE, this rebuilds every page and recomputes
        // the page count.
        if(this.mHomePagerAdapter != null) {
            this.mHomePagerAdapter.notifyDataSetChanged();
        }

        try {
            Intent intent = new Intent();
            // Asks the service to acknowledge. The restart watchdog fires after
            // RESPONSE_SERVICE_ACK ms unless the acknowledgement action cancels it first.
            intent.setAction("com.evtavo.planair.server.check");
            sendBroadcast(intent);

            this.mHandler.postDelayed(this.runnableRestartService, RESPONSE_SERVICE_ACK);
        } catch(Exception ex) {
            Log.e(TAG, ex.toString());
            ex.printStackTrace();
        }

        // Posted rather than called, so the site lookup runs after onResume returns.
        this.mHandler.post(this.mAQXProviderUpdateRunnable);

        if(AUTO_RUNNABLE == true) {
            this.mHandler.postDelayed(this.mAutoRunner, AUTO_RUNNABLE_TIMER);
        }

        // Rebuilds the cloud menu group now that isActive is true.
        this.refreshAOPMenu();
    }

    /**
     * Attaches the flattening adapter to the drawer list. Taps on disabled rows are dropped before
     * selectMenuItem runs; since group headers are AirPlanMenu objects too, tapping a header that
     * has children, which initSideMenu leaves disabled, does nothing.
     */
    private void setDrawerMenu() {
        mLsvDrawerMenu = (ListView) findViewById(R.id.lsv_drawer_menu);
        mLlvDrawerContent = (LinearLayout) findViewById(R.id.llv_left_drawer);

        mLsvDrawerMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View view, int i, long l) {
                Object itemView = mMenuAdaptor.getItem(i);
                if (itemView instanceof AirPlanMenu) {
                    AirPlanMenu item = (AirPlanMenu) itemView;
                    if (item.getEnable() == false) {
                        return;
                    }
                }
                selectMenuItem(i);
            }
        });

        mLsvDrawerMenu.setItemsCanFocus(false);
        mLsvDrawerMenu.setAdapter(mMenuAdaptor);
    }

    /**
     * Builds mSideMenu from two parallel string arrays of group labels and group commands, walking
     * only as far as the shorter of the two. Each known command loads its own child arrays, and in
     * demo mode per-item "demo" arrays can disable single children.
     */
    private void initSideMenu() {

        // demo mode rules.
        SharedPreferences sharedPreferences = getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS);
        boolean bGoogleARDemo = sharedPreferences.getBoolean("demo", false);

        String[] menuGroup = getResources().getStringArray(R.array.drawer_menu_item_group);
        String[] menuGroupCommand = getResources().getStringArray(R.array.drawer_menu_item_group_command);

        for (int index = 0; index < menuGroup.length && index < menuGroupCommand.length; index++) {

            // The "Others" group appears only when the debug flag file exists.
            if (menuGroupCommand[index].equalsIgnoreCase("Others") && !Utils.applicationDebug) {
                continue;
            }

            String[]menu = new String[0];
            String[]menuCommand = new String[0];
            String[]menuEnable = new String[0];

            // Groups start disabled, so their headers are not tappable; only the "About" group is
            // enabled below.
            AirPlanMenuGroup menuGroupCommandItem = new AirPlanMenuGroup(menuGroup[index]);
            menuGroupCommandItem.setEnable(false);

            // The third array holds "true"/"false" strings, read only in demo mode, that decide
            // which children stay enabled.
            if (menuGroupCommand[index].equalsIgnoreCase("AirSensor")) {
                menu = getResources().getStringArray(R.array.drawer_menu_item_group_airsensor);
                menuCommand = getResources().getStringArray(R.array.drawer_menu_item_group_airsensor_command);
                menuEnable = getResources().getStringArray(R.array.drawer_menu_item_group_airsensor_demo);
            } else if (menuGroupCommand[index].equalsIgnoreCase("Service")) {
                menu = getResources().getStringArray(R.array.drawer_menu_item_group_service);
                menuCommand = getResources().getStringArray(R.array.drawer_menu_item_group_service_command);
                menuEnable = getResources().getStringArray(R.array.drawer_menu_item_group_service_demo);
            } else if (menuGroupCommand[index].equalsIgnoreCase("About")) {
                // "About" has no children; the header itself is the tappable row and dispatches
                // the "About" command.
                menuGroupCommandItem.command = "About";
                menuGroupCommandItem.setEnable(true);
            } else if (menuGroupCommand[index].equalsIgnoreCase("Others")) {
                menu = getResources().getStringArray(R.array.drawer_menu_item_group_others);
                menuCommand = getResources().getStringArray(R.array.drawer_menu_item_group_others_command);
            } else {
                // A group this method does not know keeps its command and gets no children.
                // refreshAOPMenu later finds the cloud group this way and fills in its children.
                menuGroupCommandItem.command = menuGroupCommand[index];
            }

            // In demo mode the cloud group is left out entirely, and refreshAOPMenu returns early
            // in demo mode, so it never appears there.
            if (!(bGoogleARDemo && menuGroupCommand[index].equalsIgnoreCase("AcerBYOC"))) {
                for (int indexMenu = 0; indexMenu < menu.length && indexMenu < menuCommand.length; indexMenu++) {
                    menuGroupCommandItem.menus.add(new AirPlanMenu(menu[indexMenu], menuCommand[indexMenu]));

                    // set the enabled menu.
                    if (bGoogleARDemo && menuEnable != null) {
                        try {
                            if (indexMenu < menuEnable.length) {
                                if(Boolean.parseBoolean(menuEnable[indexMenu]) == false) {
                                    menuGroupCommandItem.menus.get(menuGroupCommandItem.menus.size()-1).setEnable(false);
                                }
                            }
                        } catch (Exception ex) { }
                    }
                }

                this.mSideMenu.add(menuGroupCommandItem);
            }
        }

    }

    /**
     * Flattens mSideMenu into rows: each group header followed by its children. The observer
     * methods are empty, so the list learns of changes only when refreshAOPMenu sets this adapter
     * again.
     */
    private ListAdapter  mMenuAdaptor = new ListAdapter() {

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
        }

        // Counts one row per top-level entry plus each group's children. Example: groups with 3
        // and 2 children plus the childless "About" give 1+3 + 1+2 + 1 = 8 rows.
        @Override
        public int getCount() {

            int nLength = HomeActivity.this.mSideMenu.size();
            int nIndex = 0;

            for (int index = 0; index < nLength; index++) {
                nIndex = nIndex + 1;

                if(HomeActivity.this.mSideMenu.get(index) instanceof AirPlanMenuGroup) {
                   nIndex = nIndex + ((AirPlanMenuGroup)HomeActivity.this.mSideMenu.get(index)).menus.size();
                }
            }

            return nIndex;
        }

        // Walks mSideMenu in the same order getCount counts. In the 8-row example, position 0 is
        // the first header, 1 to 3 are its children, 4 is the second header, 5 and 6 its children,
        // and 7 is "About". A position past the end returns null.
        @Override
        public Object getItem(int position) {
            int nLength = HomeActivity.this.mSideMenu.size();
            int nIndex = 0;

            for (int index = 0; index < nLength; index++) {
                if(nIndex == position) {
                    return HomeActivity.this.mSideMenu.get(index);
                }

                nIndex = nIndex + 1;

                if(HomeActivity.this.mSideMenu.get(index) instanceof AirPlanMenuGroup) {

                    int cLength = ((AirPlanMenuGroup)HomeActivity.this.mSideMenu.get(index)).menus.size();
                    for(int cIndex=0; cIndex < cLength; cIndex++) {

                        if(nIndex == position) {
                            return ((AirPlanMenuGroup)HomeActivity.this.mSideMenu.get(index)).menus.get(cIndex);
                        }
                        nIndex = nIndex +1;
                    }
                }
            }

            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        // Inflates a fresh row for every call. Headers use the group layout, turning white only
        // when enabled, and items use the item layout, turning gray only when disabled.
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Object item = getItem(position);
            View view = null;

            if(item instanceof AirPlanMenuGroup) {

                AirPlanMenuGroup itemGroup = (AirPlanMenuGroup)item;

                view = LayoutInflater.from(HomeActivity.this.mContext).inflate(R.layout.side_menu_group, null, false);
                view.setTag(item);

                TextView tvItemName = (TextView) (view.findViewById(R.id.side_menu_name));
                tvItemName.setText(itemGroup.name);

                if (itemGroup.getEnable()) {
                    tvItemName.setTextColor(Color.WHITE);
                }
            } else if(item instanceof AirPlanMenu) {

                AirPlanMenu menuItem = (AirPlanMenu)item;

                view = LayoutInflater.from(HomeActivity.this.mContext).inflate(R.layout.side_menu_item, null, false);
                view.setTag(item);

                TextView tvItemName = (TextView) (view.findViewById(R.id.side_menu_name));
                tvItemName.setText(menuItem.name);

                if (menuItem.getEnable() == false) {
                    tvItemName.setTextColor(Color.GRAY);
                }
            }

            return view;
        }

        // Returns type 0 for a header with children and type 1 for a plain item or a childless
        // header such as "About", which matches the two types getViewTypeCount declares.
        @Override
        public int getItemViewType(int position) {
            Object item = getItem(position);

            if(item instanceof AirPlanMenuGroup) {
                if(((AirPlanMenuGroup)item).menus.size() > 0) {
                   return 0;
                }
                return 1;
            } else if(item instanceof AirPlanMenu) {
                return 1;
            }

            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        // A header with children is never enabled. A childless header uses its own flag, which is
        // true only for "About", and an item uses its own flag.
        @Override
        public boolean isEnabled(int position) {

            Object item = getItem(position);

            if(item instanceof AirPlanMenuGroup) {
                AirPlanMenuGroup menuGroup = (AirPlanMenuGroup)item;
                if(menuGroup.menus.size() > 0) {
                    return false;
                }

                return menuGroup.getEnable();
            } else if(item instanceof AirPlanMenu) {
                AirPlanMenu menu = (AirPlanMenu)item;
                return menu.getEnable();
            }

            return false;
        }
    };

    /**
     * Closes the drawer and dispatches on the tapped row's command, ignoring case. getItem returns
     * an AirPlanMenu for every valid position, and a command with no matching branch does nothing.
     */
    private void selectMenuItem(int position) {

        this.mCurrentMenuItemPosition = position;
        mDrawerLayout.closeDrawer(mLlvDrawerContent);

        AirPlanMenu menuItem = (AirPlanMenu)this.mMenuAdaptor.getItem(position);
        // Opens the product web page from the string resources in a browser.
        if(menuItem.command.equalsIgnoreCase("Product")) {

            String strURL = getResources().getString(R.string.oobe_url_airmentor);

            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(strURL));
            this.startActivity(browserIntent);

        } else if(menuItem.command.equalsIgnoreCase("BLE")) {

            Intent activityIntent = new Intent(this.mContext, DeviceCenterActivity.class);
            this.mContext.startActivity(activityIntent);
        } else if(menuItem.command.equalsIgnoreCase("Settings")) {

            Intent activityIntent = new Intent(this.mContext, AirPlanPreferenceActivity.class);
            this.mContext.startActivity(activityIntent);
        } else if(menuItem.command.equalsIgnoreCase("Exit")) {
            // Asks the background service to terminate, then finishes this screen even if the
            // broadcast failed.
            try {
                Intent intent = new Intent();

                intent.setAction("com.evtavo.planair.service.terminate");
                sendBroadcast(intent);

            } catch(Exception ex) {
                Log.e(TAG, ex.toString());
                ex.printStackTrace();
            }

            HomeActivity.this.finish();

        } else if(menuItem.command.equalsIgnoreCase("Knowledge")) {

            Intent activityIntent = new Intent(this.mContext, KnowledgeCenterActivity.class);
            this.mContext.startActivity(activityIntent);

        } else if(menuItem.command.equalsIgnoreCase("About")) {
            Intent activityIntent = new Intent(this.mContext, AboutActivity.class);
            this.mContext.startActivity(activityIntent);
        } else if(menuItem.command.equalsIgnoreCase("Messages")) {
            Intent activityIntent = new Intent(this.mContext, ServerMessageListActivity.class);
            this.mContext.startActivity(activityIntent);
        } else if(menuItem.command.equalsIgnoreCase("Events")) {
            Intent activityIntent = new Intent(this.mContext, EventListActivity.class);
            this.mContext.startActivity(activityIntent);
        } else if(menuItem.command.equalsIgnoreCase("Export")) {
            // Writes the stored history to a CSV file through the shared utility.
            Utils.exportHisotryToCSV(this.mContext);
        } else if(menuItem.command.equalsIgnoreCase("GetHistory")) {
            try {
                Intent intent = new Intent();

                // Asks the service to fetch history; the results come back later as a broadcast.
                intent.setAction("com.evtavo.planair.service.gethistory");
                sendBroadcast(intent);

            } catch(Exception ex) {
                Log.e(TAG, ex.toString());
                ex.printStackTrace();
            }
        } else if(menuItem.command.equalsIgnoreCase("OOBE")) {
            try {
                Intent intent = new Intent(this.mContext, OOBEActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            } catch(Exception ex) {
                Log.e(TAG, ex.toString());
                ex.printStackTrace();
            }

        } else if(menuItem.command.equalsIgnoreCase("AutoPlay")) {

            // Flips auto play, schedules or cancels the next step, and saves the new state so
            // onCreate restores it on the next launch.
            AUTO_RUNNABLE = !AUTO_RUNNABLE;
            String strToast = "Disable auto play";

            if (AUTO_RUNNABLE) {

                this.mHandler.postDelayed(this.mAutoRunner, AUTO_RUNNABLE_TIMER);

                strToast = "Enable auto play";
            } else {
                this.mHandler.removeCallbacks(this.mAutoRunner);
            }

            Toast.makeText(this, strToast, Toast.LENGTH_SHORT).show();

            SharedPreferences sharedPreferences = getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putBoolean("AutoPlay", AUTO_RUNNABLE);
            editor.apply();

        } else if(menuItem.command.equalsIgnoreCase("AOP_LOGIN")) {
            // Works as a toggle. With an initialised SDK and a live session it logs out and
            // rebuilds the menu; otherwise it starts the login chain in progressBYOCLogin.
            try {
                if (this.mIsSDKInit && this.mCcdiClient.isLoggedIn()) {
                    this.mAccountApi.logout();
                    this.mIsSignedIn = false;
                    this.refreshAOPMenu();
                } else {
                    this.progressBYOCLogin();
                }
            } catch (AcerCloudException e) {
                e.printStackTrace();
            }
        } else if(menuItem.command.equalsIgnoreCase("AOP_MAP")) {
            try {
                // Opens the map only with a live session. Otherwise it marks the user signed out
                // and rebuilds the menu, which then offers the enable entry.
                if (this.mIsSDKInit && this.mCcdiClient.isLoggedIn()) {
                    Intent activityIntent = new Intent(this.mContext, BYOCMapActivity.class);
                    this.mContext.startActivity(activityIntent);
                } else {
                    this.mIsSignedIn = false;
                    this.refreshAOPMenu();
                }
            } catch (AcerCloudException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Handles the six actions registered in onResume; an action not matched by any branch is
     * ignored.
     */
    private BroadcastReceiver mBoradcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // When focus is on the outdoor view the adapter MAC becomes "", which switches the
            // pages to outdoor charts; otherwise it becomes the focused sensor's MAC and the pages
            // follow that sensor.
            if(intent.getAction().equalsIgnoreCase("com.evtavo.planair.homefocuas.changed")) {
                Log.d(TAG, "com.evtavo.planair.homefocuas.changed");

                if(HomeActivity.this.mHomeFragement != null) {

                    if(HomeActivity.this.mHomeFragement.getCurrentFocus() == HomeActivity.this.mHomeFragement.getOurdoor()) {
                        Log.d(TAG, String.format("mBoradcastReceiver:Ourdoor"));
                        HomeActivity.this.mHomePagerAdapter.setSensor("");
                    } else {
                        String mac = HomeActivity.this.mHomeFragement.getMacByView(HomeActivity.this.mHomeFragement.getCurrentFocus());

                        Log.d(TAG, String.format("mBoradcastReceiver:MAC:") + mac);
                        HomeActivity.this.mHomePagerAdapter.setSensor(mac);
                    }

                    HomeActivity.this.mHomePagerAdapter.notifyDataSetChanged();
                }

            } else if(intent.getAction().equalsIgnoreCase("com.evtavo.planair.device.modelchanged")) {
                // A model change can change the sensor's SKU, so the pages and their count are
                // rebuilt.
                if(HomeActivity.this.mHomeFragement != null) {
                    HomeActivity.this.mHomePagerAdapter.notifyDataSetChanged();
                }


            } else if(intent.getAction().equalsIgnoreCase("com.evtavo.planair.device.regaqxhistory.complete")) {
                // Refreshes the visible chart only when the finished history belongs to the sensor
                // that has focus and the current page is a chart.
                String macAddress = intent.getStringExtra("macAddress");

                if(macAddress != null && HomeActivity.this.mHomeFragement != null && HomeActivity.this.mHomeFragement.getCurrentFocus() != null && macAddress.equalsIgnoreCase(HomeActivity.this.mHomeFragement.getMacByView(HomeActivity.this.mHomeFragement.getCurrentFocus()))) {

                    Fragment fragment = HomeActivity.this.mHomePagerAdapter.getCurrentFragment();
                    if (fragment instanceof AirPlanChartFragment) {
                        ((AirPlanChartFragment) fragment).refreshHistory(false, 0, false);
                    }
                }

            } else if(intent.getAction().equalsIgnoreCase("com.evtavo.planair.server.syncmessages")) {
                HomeActivity.this.refreshMessageIndicator();

            } else if(intent.getAction().equalsIgnoreCase("com.evtavo.planair.server.check.aqk")) {
                Log.d(TAG, "BroadcastReceiver:CHECK_SERVICES_ACK");

                // The service has answered the check, so the pending restart is cancelled.
                HomeActivity.this.mHandler.removeCallbacks(HomeActivity.this.runnableRestartService);

            } else if(intent.getAction().equalsIgnoreCase("com.evtavo.planair.picDemo.resume")) {

                // Restarts the auto play timer from a full delay once the picture demo ends;
                // mAutoRunner does not reschedule itself after starting that demo.
                HomeActivity.this.mHandler.removeCallbacks(HomeActivity.this.mAutoRunner);

                if(HomeActivity.AUTO_RUNNABLE == true) {
                    HomeActivity.this.mHandler.postDelayed(HomeActivity.this.mAutoRunner, HomeActivity.AUTO_RUNNABLE_TIMER);
                }
            }
        }
    };

    /**
     * Creates the provider for the fixed country "TW" if needed and requests the current
     * conditions near mCurrentLocation. refreshLocation allows only one request at a time: it is
     * set here and cleared at the start of the callback, and a call made while a request is in
     * flight does nothing.
     */
    private void refreshLocationState() {

        if(this.mAQXProvider == null) {
            GeoService.GeoResult mapCountry = new GeoService.GeoResult();
            mapCountry.country = "TW";
            this.mAQXProvider = AQXProviderFactory.getProvider(this.mContext, mapCountry);
        }

        if (this.mCurrentLocation != null && (this.mCurrentLocation.longtitude != 0 || this.mCurrentLocation.latitude != 0) && !this.refreshLocation) {

            this.refreshLocation = true;

            if(this.mDemoLocation != null) {
                // show the progress in demo mode
                if(this.mProgressDialog != null) {
                    this.mProgressDialog.dismiss();
                }

                // Demo mode shows a blocking progress dialog until the lookup answers, replacing
                // any dialog already shown.
                this.mProgressDialog = ProgressDialog.show(this, this.getString(R.string.app_name), this.getString(R.string.waiting_demo_information), true);
            }


            if(this.mDemoLocation != null) {
                // demo mode rules.
                this.mAQXProvider.setDemoFlag(true);
            } else {
                this.mAQXProvider.setDemoFlag(false);
            }

            // For each returned site, the callback stores the site and its current condition,
            // broadcasts a location update and rebuilds the pager. mAQXSite ends as the last site
            // in the list. A null list in demo mode with a non-zero error code shows a dialog that
            // closes this screen.
            this.mAQXProvider.getCurrentCondition(HomeActivity.this, this.mCurrentLocation.latitude, this.mCurrentLocation.longtitude, new AQXProvider.AQXSiteCallback() {
                @Override
                public void response(List<AQXSite> aqxSiteList, int errorCode) {

                    HomeActivity.this.refreshLocation = false;

                    if (HomeActivity.this.mProgressDialog != null) {
                        HomeActivity.this.mProgressDialog.dismiss();
                        HomeActivity.this.mProgressDialog = null;
                    }

                    if (aqxSiteList != null) {
                        for (AQXSite aqxSite : aqxSiteList) {

                            AirPlanDatabaseHelper.persistent(aqxSite, HomeActivity.this.mContext);
                            AirPlanDatabaseHelper.persistent(aqxSite.getCurrentCondition(), aqxSite.getId(), "", null, HomeActivity.this.mContext);

                            Intent intent = new Intent("com.evtavo.planair.location.aqxupdate");
                            HomeActivity.this.sendBroadcast(intent);

                            HomeActivity.this.mAQXSite = aqxSite;

                            if(HomeActivity.this.mHomePagerAdapter != null) {
                                HomeActivity.this.mHomePagerAdapter.notifyDataSetChanged();
                            }
                        }
                    } else {

                        if(HomeActivity.this.mDemoLocation != null && errorCode != 0) {

                            AlertDialog.Builder adb = new AlertDialog.Builder(HomeActivity.this);
                            adb.setCancelable(false);
                            adb.setPositiveButton(HomeActivity.this.mContext.getString(R.string.button_close), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    HomeActivity.this.finish();
                                }
                            });
                            adb.setTitle(HomeActivity.this.mContext.getString(R.string.app_name));
                            adb.setMessage(HomeActivity.this.mContext.getString(R.string.preference_device_updrage_no_notwork));
                            adb.show();
                        }
                    }
                }
            });
        }
    }

    private AQXProvider mAQXProvider = null;
    private AQXSite mAQXSite = null;

    /**
     * Posted once per onResume. It makes sure a provider exists and then runs a lookup for the
     * current point.
     */
    Runnable mAQXProviderUpdateRunnable = new Runnable() {
        public void run() {
            if (HomeActivity.this.mAQXProvider == null) {

                GeoService.GeoResult mapCountry = new GeoService.GeoResult();
                mapCountry.country = "TW";
                HomeActivity.this.mAQXProvider = AQXProviderFactory.getProvider(HomeActivity.this.mContext, mapCountry);
            }

            HomeActivity.this.refreshLocationState();
        }
    };

    boolean refreshLocation = false;

    /**
     * Receives fixes from both providers and from the last-known replay in onResume.
     */
    LocationListener mLocationListener = new LocationListener() {
        public void onLocationChanged(Location location) {

            LOG.info(String.format("onLocationChanged:%f,%f", location.getLatitude(), location.getLongitude()));

            Log.d(TAG, String.format("onLocationChanged:%f,%f", location.getLatitude(), location.getLongitude()));

            GeoService.GeoPoint geoCurrentLocation = new GeoService.GeoPoint(location.getLatitude(), location.getLongitude());

            // An assigned position, or in demo mode the demo location (first, as in onCreate),
            // stands in for the fix, so the device's own location never replaces it.
            if(HomeActivity.ASSIGN_POSITION != null) {
                // use the assigned position.
               geoCurrentLocation = new GeoService.GeoPoint(HomeActivity.ASSIGN_POSITION.latitude, HomeActivity.ASSIGN_POSITION.longtitude);
            }

            if(HomeActivity.this.mDemoLocation != null) {
                // demo mode rules.
                geoCurrentLocation = HomeActivity.this.mDemoLocation;
            }

            // 100 meters
            if(HomeActivity.this.mCurrentLocation == null || HomeActivity.this.mAQXSite == null || !(GeoService.getGeoDistance(geoCurrentLocation, HomeActivity.this.mCurrentLocation) < HomeActivity.DISTANCE_THREAD_FOR_RECHECK)) {
                // A new lookup runs only when no point or site exists yet, or when the new point
                // is at least DISTANCE_THREAD_FOR_RECHECK (100) metres from the last one. A fix 40
                // m away is ignored; one 150 m away replaces the point and triggers a lookup.
                HomeActivity.this.mCurrentLocation = geoCurrentLocation;
                HomeActivity.this.refreshLocationState();
            }
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            LOG.info("onStatusChanged");
        }

        public void onProviderEnabled(String provider) {
            LOG.info("onProviderEnabled");
        }

        public void onProviderDisabled(String provider) {
            LOG.info("onProviderDisabled");
        }
    };

    /**
     * Page 0 is always the home fragment. Later pages are charts whose data type depends on the
     * position, on whether a sensor MAC is set, and on that sensor's SKU. Because every page is
     * rebuilt on each notify, built charts are cached by position and the home fragment is kept.
     */
    public class AirPlanPagerHomeAdapter extends FragmentStatePagerAdapter implements AirPlanPagerAdapter {

        public AirPlanPagerHomeAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        private View                  mCurrentViewPage;
        private Fragment              mCurrentFragment;


        /**
         * Maps a position to a chart type with the same tables setPrimaryItem uses. For the
         * outdoor site, position 3 is O3 and 8 is temperature. For a bound sensor with SKU "SKU2",
         * position 2 is VOC; with any other SKU, position 3 is CO2.
         */
        @Override
        public Fragment getItem(int position) {

            Fragment fragment = null;

            if(this.mMAC == null) {
               LOG.info("AirPlanPagerHomeAdapter:getItem--" + String.valueOf(position));
            } else {
               LOG.info(String.format("AirPlanPagerHomeAdapter:getItem--%d,mMAC:%s", position, this.mMAC));
            }

            Log.d(TAG, String.format("AirPlanPagerHomeAdapter:getItem--%d,mMAC:%s", position, this.mMAC));

            if(position == 0) {
                // The MAC is set as an argument only when the home fragment is first created;
                // later sensor changes reach it through the receiver, not through these arguments.
                if(HomeActivity.this.mHomeFragement == null) {
                   HomeActivity.this.mHomeFragement = new HomeFragment();

                   Bundle bundle = new Bundle();
                   bundle.putString("mac", this.mMAC);
                   HomeActivity.this.mHomeFragement.setArguments(bundle);
                }

                fragment = HomeActivity.this.mHomeFragement;
            } else {

                int nDataType = AirPlanChartFragment.TYPE_PM25;

                if(this.mMAC.length() == 0) {
                    if(position == 1) {
                        nDataType = AirPlanChartFragment.TYPE_PM25;
                    } else if(position == 2) {
                        nDataType = AirPlanChartFragment.TYPE_PM100;
                    } else if(position == 3) {
                        nDataType = AirPlanChartFragment.TYPE_O3;
                    } else if(position == 4) {
                        nDataType = AirPlanChartFragment.TYPE_NO2;
                    } else if(position == 5) {
                        nDataType = AirPlanChartFragment.TYPE_CO;
                    } else if(position == 6) {
                        nDataType = AirPlanChartFragment.TYPE_SO2;
                    } else if(position == 7) {
                        nDataType = AirPlanChartFragment.TYPE_HUMIDITY;
                    } else if(position == 8) {
                        nDataType = AirPlanChartFragment.TYPE_TEMPARATURE;
                    }
                } else {

                   // A sensor that is not bound gets an AOPFragment for any later position. Its
                   // page count is 1, though, so the pager asks only for page 0 in that state.
                   SharedPreferences sharedPreferences = HomeActivity.this.getSharedPreferences("DEVICE_" + this.mMAC, Context.MODE_MULTI_PROCESS);
                   if(sharedPreferences != null && sharedPreferences.getBoolean("bind", false)) {

                      // A missing SKU counts as "SKU1", the larger set of six chart pages.
                      String strSKU = sharedPreferences.getString("SKU", "SKU1");
                      if(strSKU.equalsIgnoreCase("SKU2")) {
                         if(position == 1) {
                            nDataType = AirPlanChartFragment.TYPE_PM100;
                         } else if(position == 2) {
                            nDataType = AirPlanChartFragment.TYPE_VOC;
                         } else if(position == 3) {
                            nDataType = AirPlanChartFragment.TYPE_HUMIDITY;
                         } else if(position == 4) {
                            nDataType = AirPlanChartFragment.TYPE_TEMPARATURE;
                         }

                      } else {
                         if(position == 1) {
                            nDataType = AirPlanChartFragment.TYPE_PM25;
                         } else if(position == 2) {
                            nDataType = AirPlanChartFragment.TYPE_PM100;
                         } else if(position == 3) {
                            nDataType = AirPlanChartFragment.TYPE_CO2;
                         } else if(position == 4) {
                            nDataType = AirPlanChartFragment.TYPE_VOC;
                         } else if(position == 5) {
                            nDataType = AirPlanChartFragment.TYPE_HUMIDITY;
                         } else if(position == 6) {
                            nDataType = AirPlanChartFragment.TYPE_TEMPARATURE;
                         }
                      }

                   } else {
                       return new AOPFragment();
                   }
                }

                // Reuses a chart that setPrimaryItem cached for this position and only updates its
                // data type; otherwise it builds a new chart with type and MAC as arguments.
                if (!mFragements.containsKey(position)) {
                    fragment = new AirPlanChartFragment();

                    Bundle bundle = new Bundle();
                    bundle.putInt("datatype", nDataType);
                    bundle.putString("mac", this.mMAC);
                    fragment.setArguments(bundle);
                } else {
                    fragment = mFragements.get(position);

                    AirPlanChartFragment chartView = (AirPlanChartFragment)fragment;
                    chartView.setDataType(nDataType);
                }
            }

            return fragment;
        }

        /**
         * Drops the cached chart so a later getItem for this position builds a new one. The base
         * class removes the page's fragment and keeps its saved state. The HomeFragment alone
         * stays: it is reused across rebuilds and the activity talks to it while other pages show.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            mFragements.remove(position);
            if(!(object instanceof HomeFragment)) {
                super.destroyItem(container, position, object);
            }
        }

        /**
         * The count as of the last notifyDataSetChanged. The preferences it rests on (the SKU the
         * service reads from the sensor) change before their broadcast arrives, and the pager
         * refuses a count that changed without a notifyDataSetChanged.
         */
        private int mCount = 7;
        /**
         * Reset on each notify; the first getCount after that computes the count and caches it
         * until the next notify.
         */
        private boolean mCountKnown = false;

        @Override
        public void notifyDataSetChanged() {
            // The flag must be reset before calling the base class, because the base class reads
            // getCount during the notify.
            this.mCountKnown = false;
            super.notifyDataSetChanged();
        }

        /**
         * Worked counts: outdoor with a site of type "DemoEPA" gives 1; outdoor otherwise gives 9
         * (home plus positions 1 to 8); a bound sensor gives 7, or 5 for "SKU2"; an unbound sensor
         * gives 1 (home only).
         */
        @Override
        public int getCount() {
            if(this.mCountKnown) {
                return this.mCount;
            }
            this.mCountKnown = true;

            if(this.mMAC.length() == 0) {
                if(HomeActivity.this.mAQXSite != null && HomeActivity.this.mAQXSite.getType() != null && HomeActivity.this.mAQXSite.getType().equalsIgnoreCase("DemoEPA")) {
                    this.mCount = 1;
                } else {
                    this.mCount = 9;
                }
            } else {
                this.mCount = 1;

                SharedPreferences sharedPreferences = HomeActivity.this.getSharedPreferences("DEVICE_" + this.mMAC, Context.MODE_MULTI_PROCESS);
                if(sharedPreferences != null && sharedPreferences.getBoolean("bind", false)) {
                   this.mCount = 7;

                   String strSKU = sharedPreferences.getString("SKU", "SKU1");
                   if(strSKU.equalsIgnoreCase("SKU2")) {
                       this.mCount = 5;
                   }
                }
            }
            return this.mCount;
        }

        /**
         * The pager calls this for the page in front. Pages at or beyond the count are removed
         * from the container. Otherwise it records the current fragment, captures a home fragment
         * the fragment manager restored, and, when the front page changes to a chart, configures
         * that chart and caches it for getItem.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            if(position >= this.getCount()) {
               if(object instanceof View) {
                   container.removeView((View)object);
               } else if(object instanceof Fragment) {
                   container.removeView(((Fragment)object).getView());
               }
            } else {
                View object_view = null;

                if(object instanceof View) {
                    object_view = (View)object;
                } else if(object instanceof Fragment) {
                    object_view = ((Fragment)object).getView();
                    mCurrentFragment = (Fragment)object;
                }

                // After a restore the fragment manager can hand back a home fragment that getItem
                // never created; this adopts it so the activity can reach it.
                if(position == 0 && HomeActivity.this.mHomeFragement == null && object instanceof HomeFragment) {
                    HomeActivity.this.mHomeFragement = (HomeFragment)object;
                }

                if (this.mCurrentViewPage != object_view) {
                    this.mCurrentViewPage = object_view;

                    if(object instanceof AirPlanChartFragment) {

                        int nDataType = AirPlanChartFragment.TYPE_PM25;

                        if(this.mMAC.length() == 0) {
                            if(position == 1) {
                                nDataType = AirPlanChartFragment.TYPE_PM25;
                            } else if(position == 2) {
                                nDataType = AirPlanChartFragment.TYPE_PM100;
                            } else if(position == 3) {
                                nDataType = AirPlanChartFragment.TYPE_O3;
                            } else if(position == 4) {
                                nDataType = AirPlanChartFragment.TYPE_NO2;
                            } else if(position == 5) {
                                nDataType = AirPlanChartFragment.TYPE_CO;
                            } else if(position == 6) {
                                nDataType = AirPlanChartFragment.TYPE_SO2;
                            } else if(position == 7) {
                                nDataType = AirPlanChartFragment.TYPE_HUMIDITY;
                            } else if(position == 8) {
                                nDataType = AirPlanChartFragment.TYPE_TEMPARATURE;
                            }
                        } else {
                            // Unlike getItem, this path does not check the bind flag; it reads the
                            // SKU directly, which defaults to "SKU1".
                            SharedPreferences sharedPreferences = HomeActivity.this.getSharedPreferences("DEVICE_" + this.mMAC, Context.MODE_MULTI_PROCESS);
                            String strSKU = sharedPreferences.getString("SKU", "SKU1");

                            if(strSKU.equalsIgnoreCase("SKU2")) {
                                if(position == 1) {
                                    nDataType = AirPlanChartFragment.TYPE_PM100;
                                } else if(position == 2) {
                                    nDataType = AirPlanChartFragment.TYPE_VOC;
                                } else if(position == 3) {
                                    nDataType = AirPlanChartFragment.TYPE_HUMIDITY;
                                } else if(position == 4) {
                                    nDataType = AirPlanChartFragment.TYPE_TEMPARATURE;
                                }
                            } else {
                                if(position == 1) {
                                    nDataType = AirPlanChartFragment.TYPE_PM25;
                                } else if(position == 2) {
                                    nDataType = AirPlanChartFragment.TYPE_PM100;
                                } else if(position == 3) {
                                    nDataType = AirPlanChartFragment.TYPE_CO2;
                                } else if(position == 4) {
                                    nDataType = AirPlanChartFragment.TYPE_VOC;
                                } else if(position == 5) {
                                    nDataType = AirPlanChartFragment.TYPE_HUMIDITY;
                                } else if(position == 6) {
                                    nDataType = AirPlanChartFragment.TYPE_TEMPARATURE;
                                }
                            }
                        }

                        Log.d(TAG, String.format("AirPlanPagerHomeAdapter-setSensor:%s-%d", this.mMAC, nDataType));

                        AirPlanChartFragment chartView = (AirPlanChartFragment)object;
                        // Caching here is what lets getItem reuse this chart on the next rebuild
                        // instead of creating a new one.
                        mFragements.put(position, chartView);

                        chartView.setSensorName(this.mMAC);
                        chartView.setOutdoorAQXSite(HomeActivity.this.mAQXSite);
                        chartView.setDataType(nDataType);
                        chartView.refreshHistory(false, 0, false);
                        chartView.refreshAvgStatus();
                    }
                }
            }
        }

        @Override
        public View getCurrentView() {
            return this.mCurrentViewPage;
        }

        public Fragment getCurrentFragment() {
            return this.mCurrentFragment;
        }

        /**
         * Position to chart; filled in setPrimaryItem and emptied per position in destroyItem.
         */
        private Map<Integer, AirPlanChartFragment> mFragements = new HashMap<>();

        /**
         * An empty string means the outdoor site; any other value is the MAC of a sensor whose
         * per-device preferences are named "DEVICE_" plus this value.
         */
        private String mMAC = "";

        /**
         * Every call ends in notifyDataSetChanged, even when the MAC is unchanged, so the pages
         * and their count are recomputed each time.
         */
        public void setSensor(String mac) {
            Log.d(TAG, String.format("AirPlanPagerHomeAdapter-setSensor:%s", mac));

            if(this.mMAC.equalsIgnoreCase(mac)) {
               this.notifyDataSetChanged();
            } else {
               this.mMAC = new String(mac);
               this.notifyDataSetChanged();
            }
        }

        public String getSensor() {
            return this.mMAC;
        }

        /**
         * Because of this, every notify destroys every page and asks getItem again, which is why
         * the chart cache and the kept home fragment matter.
         */
        @Override
        public int getItemPosition(Object object) {
            // always rebuild the pages on notifyDataSetChanged
            return POSITION_NONE;
        }

    }

    //
    // BYOC -- BEGIN
    //

    @TargetApi(Build.VERSION_CODES.M)
    public boolean checkAOPPermission() {
        // Returns true below API 23, where storage permissions are granted at install, or when
        // both the read and the write permission are granted.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheckWrite = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int permissionCheckRead = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

            ArrayList<String> un_granted = new ArrayList<String>();
            if(permissionCheckWrite != PackageManager.PERMISSION_GRANTED) {
               un_granted.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if(permissionCheckRead != PackageManager.PERMISSION_GRANTED) {
                un_granted.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            if(un_granted.size() > 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Makes the same check as checkAOPPermission, but asks for whichever permissions are missing.
     * The rationale dialog comes first when the system says one should be shown. Returns false
     * while a request is pending; the answer arrives in onRequestPermissionsResult, which can
     * restart the login chain.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean requireAOPPermission() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheckWrite = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int permissionCheckRead = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

            ArrayList<String> un_granted = new ArrayList<String>();
            if(permissionCheckWrite != PackageManager.PERMISSION_GRANTED) {
                un_granted.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if(permissionCheckRead != PackageManager.PERMISSION_GRANTED) {
                un_granted.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            if(un_granted.size() > 0) {

                // Only the missing permissions are requested; for example, with write already
                // granted, the array holds just READ_EXTERNAL_STORAGE.
                final String[] permissions = un_granted.toArray(new String[0]);
                if(shouldShowRequestPermissionRationale( Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    ((TextView)(HomeActivity.this.mAlertDialog.findViewById(R.id.dialog_content))).setText(R.string.dialog_permission_writeread_storage_message);

                    View dialog_button_accept = HomeActivity.this.mAlertDialog.findViewById(R.id.dialog_button_accept);
                    dialog_button_accept.setVisibility(View.VISIBLE);
                    dialog_button_accept.setSelected(true);

                    dialog_button_accept.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            HomeActivity.this.mAlertDialog.dismiss();
                            HomeActivity.this.requestPermissions(permissions, BYOC.ACTIVITY_RESULT_AOP_ASK_PERMISSIONS);
                        }
                    });
                    HomeActivity.this.mAlertDialog.findViewById(R.id.dialog_button_decline).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            HomeActivity.this.mAlertDialog.dismiss();
                        }
                    });

                    // Not cancelable, so the user must choose accept or decline; decline just
                    // closes the dialog and leaves the chain stopped.
                    HomeActivity.this.mAlertDialog.setCancelable(false);
                    HomeActivity.this.mAlertDialog.show();

                } else {
                    requestPermissions(permissions, BYOC.ACTIVITY_RESULT_AOP_ASK_PERMISSIONS);
                }
                return false;
            }

        }

        return true;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            switch (requestCode) {
                // Re-enters the login chain, which checks the permissions again before
                // initialising the SDK. A denial with no rationale to show is final ("never ask
                // again"): asking again would be refused at once, so the chain stops there.
                case BYOC.ACTIVITY_RESULT_AOP_ASK_PERMISSIONS: {
                    if(this.checkAOPPermission() || shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        HomeActivity.this.progressBYOCLogin();
                    }
                }   break;

                default:
                   // Request codes other than the cloud one go to the default handling.
                   super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Handles the login activity's result and a permission result delivered through the same
     * request code. After login, the menu refresh is posted rather than called, so it runs on a
     * later pass of the message loop; refreshAOPMenu itself returns early unless isActive.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == BYOC.ACTIVITY_RESULT_AOP_LOGIN) {
            try {
                this.mIsSignedIn = this.mCcdiClient.isLoggedIn();
                Log.i("AOP_TAG", "AccountId:" + this.mCcdiClient.getAccountId());

            } catch (AcerCloudException e) {
                e.printStackTrace();
            }

            if(this.mIsSignedIn) {
                this.mHandler.post(new Runnable() {
                    public void run() {
                        HomeActivity.this.refreshAOPMenu();
                    }
                });
            }
        } else if(requestCode == BYOC.ACTIVITY_RESULT_AOP_ASK_PERMISSIONS) {
            // Restarts the login chain only when both storage permissions are now granted;
            // otherwise it stops.
            int permissionCheckWrite = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int permissionCheckRead = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

            ArrayList<String> un_granted = new ArrayList<String>();
            if(permissionCheckWrite != PackageManager.PERMISSION_GRANTED) {
               un_granted.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if(permissionCheckRead != PackageManager.PERMISSION_GRANTED) {
                un_granted.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            if(un_granted.size() > 0) {
                return;
            } else {
                HomeActivity.this.progressBYOCLogin();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shown on any SDK init failure. It dismisses the cloud progress dialog and shows a
     * non-cancelable dialog whose only button finishes this screen.
     */
    private void byocError() {
        if(this.mAOPProgressDialog != null) {
           this.mAOPProgressDialog.dismiss();
           this.mAOPProgressDialog = null;
        }

        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setCancelable(false);
        adb.setPositiveButton(this.mContext.getString(R.string.button_close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                HomeActivity.this.finish();
            }
        });
        adb.setTitle(this.mContext.getString(R.string.app_name));
        adb.setMessage(this.mContext.getString(R.string.message_byoc_error));
        adb.show();
    }

    /**
     * Drives the login chain. First pass (SDK not initialised, API 23 or higher): ensure
     * permissions, returning early if a request is pending, show progress, and init the SDK; on
     * success it calls itself again. That second pass, or any call below API 23, either opens the
     * login activity (result in onActivityResult) or, when already signed in, rebuilds the menu.
     */
    private void progressBYOCLogin() {
        if(!this.mIsSDKInit && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(!this.requireAOPPermission()) {
                return;
            }

            if(this.mAOPProgressDialog != null) {
                this.mAOPProgressDialog.dismiss();
                this.mAOPProgressDialog = null;
            }
            this.mAOPProgressDialog = ProgressDialog.show(this, this.getString(R.string.app_name), this.getString(R.string.oobe_waiting_byoc_init), true);
            try {

                Log.d("AOP_TAG", "initSDK");

                this.mCcdiClient.initSDK(new CcdiClient.OnSDKInitListener() {
                    @Override
                    public void onResult(int i) {
                        // A result of 0 means success. Any other value, or an exception from
                        // isLoggedIn, ends in byocError.
                        if(i == 0) {
                            HomeActivity.this.mIsSDKInit = true;

                            try {
                                mIsSignedIn = mCcdiClient.isLoggedIn();
                                HomeActivity.this.progressBYOCLogin();
                            } catch (AcerCloudException ex) {
                                ex.printStackTrace();

                                byocError();
                            }

                            Log.d("AOP_TAG", "initSDK-DONE.mIsSignedIn:" + String.valueOf(mIsSignedIn));
                        } else {
                            Log.e("AOP_TAG", "initSDK-onResult failed." + String.valueOf(i));

                            byocError();
                        }
                    }

                }, false);

            } catch (AcerCloudIllegalArgumentException ex) {
                Log.e("AOP_TAG", "initSDK-AcerCloudIllegalArgumentException." + ex.toString());
                ex.printStackTrace();

                byocError();

            } catch (AcerCloudIllegalStateException ex) {
                Log.e("AOP_TAG", "initSDK-AcerCloudIllegalStateException." + ex.toString());
                ex.printStackTrace();

                byocError();
            }
        } else {

            if (!this.mIsSignedIn) {
                BYOC.login(this.mContext, BYOC.ACTIVITY_RESULT_AOP_LOGIN);
            } else {
                this.refreshAOPMenu();
            }
        }
    }


    /**
     * Returns at once in demo mode or while paused. Otherwise it finds the cloud group in
     * mSideMenu, or appends one, and rebuilds its children. Signed in, it shows the map and
     * disable entries and starts the data refresh. Signed out, it shows the enable entry, clears
     * the cached data and stops the refresh; with the SDK ready and no local device bound, it
     * sends the user back to first-run setup.
     */
    private void refreshAOPMenu() {

        SharedPreferences sharedPreferences = getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS);
        boolean bGoogleARDemo = sharedPreferences.getBoolean("demo", false);
        if(bGoogleARDemo == true || this.isActive == false) {
            return;
        }

        AirPlanMenuGroup menuGroupCommandItem = null;

        Iterator<AirPlanMenu> itr = this.mSideMenu.iterator();
        while (itr.hasNext()){
            AirPlanMenu item = itr.next();
            if (item.command.equalsIgnoreCase("AcerBYOC")) {
                menuGroupCommandItem = (AirPlanMenuGroup) item;
                break;
            }
        }

        // The first rebuild appends the group at the end of the drawer; later rebuilds reuse it
        // and only replace its children.
        if(menuGroupCommandItem == null) {
            menuGroupCommandItem = new AirPlanMenuGroup("AcerBYOC");
            menuGroupCommandItem.command = "AcerBYOC";
            this.mSideMenu.add(menuGroupCommandItem);
        } else {
            menuGroupCommandItem.menus.clear();
        }

        if(this.mIsSignedIn) {
            try {
                Log.i("AOP_TAG", "AccountId:" + this.mCcdiClient.getAccountId());
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            menuGroupCommandItem.menus.add(new AirPlanMenu(this.getString(R.string.menu_byoc_map), "AOP_MAP"));
            menuGroupCommandItem.menus.add(new AirPlanMenu(this.getString(R.string.menu_byoc_disable), "AOP_LOGIN"));

            // Run directly, not posted, so the first refresh starts now; each onFinish then
            // schedules the next one.
            this.runnableRefreshAOPSensorData.run();

        } else {
            menuGroupCommandItem.menus.add(new AirPlanMenu(this.getString(R.string.menu_byoc_enable), "AOP_LOGIN"));

            if(this.mIsSDKInit && this.mIsSignedIn == false)  {

                // Drops data from the signed-out session and re-arms firstLoading, so the next
                // sign-in shows the waiting dialog again if nothing is cached.
                BYOC.AOPData.clear();
                this.firstLoading = true;

                SharedPreferences sharedPreference = this.mContext.getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS);

                boolean bDemoMode = sharedPreference.getBoolean("demo", false);
                if(bDemoMode) {
                   return;
                }

                // A device counts as bound when its per-device preferences hold bind=true. One
                // bound device among the known addresses is enough to stay on this screen.
                Set<String> setBleAddress = sharedPreference.getStringSet("BleAddresses", new HashSet<String>());

                boolean bDeviceBinded = false;
                Iterator<String> itrBleAddress = setBleAddress.iterator();
                while (itrBleAddress.hasNext()) {
                    String mac = itrBleAddress.next();

                    SharedPreferences sharedPreferenceDevice = this.mContext.getSharedPreferences("DEVICE_" + mac, Context.MODE_MULTI_PROCESS);
                    if (sharedPreferenceDevice != null && sharedPreferenceDevice.getBoolean("bind", false)) {
                        bDeviceBinded = true;
                    }
                }

                if (!bDeviceBinded) {
                    SharedPreferences.Editor editor = sharedPreference.edit();
                    // Resetting the first-run flag makes the next onCreate also go to
                    // OOBEActivity.
                    editor.putBoolean("OOBE", false);
                    editor.apply();

                    try {
                        Intent intent = new Intent(this.mContext, OOBEActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);

                        this.finish();
                        return;
                    } catch (Exception ex) {
                        Log.e(TAG, ex.toString());
                        ex.printStackTrace();
                    }
                }

            }
            if(mHomeFragement != null) {
                mHomeFragement.refreshAOPSensorData(BYOC.AOPData, this.mIsSignedIn);
            }

            mHandler.removeCallbacks(this.runnableRefreshAOPSensorData);
        }

        // Setting the adapter again is how the list sees the changed rows, since its observer
        // methods do nothing.
        this.mLsvDrawerMenu.setAdapter(this.mMenuAdaptor);
    }

    /**
     * True until the first cloud data result. While it is true, the refresh runnable may show the
     * waiting dialog and onFinish dismisses it.
     */
    boolean firstLoading = true;
    /**
     * Runs the cloud data fetch off the UI thread. The fetch returns the refresh call's result, or
     * false when not logged in or after an SDK exception.
     */
    private class RefreshAOPDataTask extends AsyncTask<Object, Object, Boolean> {

        @Override
        protected void onPostExecute(Boolean result) {
            // On failure it calls onFinish(null) itself, so the waiting dialog still closes and
            // the next refresh is still scheduled.
            if(!result) {
                if(HomeActivity.this.onRefreshAirMentorData != null) {
                   HomeActivity.this.onRefreshAirMentorData.onFinish(null);
                }
            }
        }


        @Override
        protected Boolean doInBackground(Object... params) {
            try {
                if(mCcdiClient != null && mCcdiClient.isLoggedIn()) {
                    return BYOC.refreshAirMentorData(mCcdiClient, mContext, onRefreshAirMentorData);
                }
            } catch (AcerCloudException e) {
                e.printStackTrace();
                Log.e("AOP_TAG", "RefreshAOPDataTask AcerCloudException -- " + e.toString());
            }

            return false;
        }

    }

    /**
     * Collects refresh results into BYOC.AOPData, keyed by each object's "MacAddress"; an entry
     * without that key is skipped. It then pushes the data to the home fragment and schedules the
     * next refresh on the UI thread.
     */
    private BYOCDataTask.OnRefreshAirMentorData onRefreshAirMentorData = new BYOCDataTask.OnRefreshAirMentorData() {
        @Override
        public void onStart() {
        }

        @Override
        public void onFinish(JSONArray arrData) {

            if(HomeActivity.this.firstLoading) {
                if(HomeActivity.this.mAOPProgressDialog != null) {
                   HomeActivity.this.mAOPProgressDialog.dismiss();
                }
                HomeActivity.this.mAOPProgressDialog = null;

                HomeActivity.this.firstLoading = false;
            }

            // Results are merged only while signed in; an empty or null result keeps the existing
            // entries.
            if(HomeActivity.this.mIsSignedIn && arrData != null && arrData.length() > 0) {
                int nLength = arrData.length();

                for(int index = 0; index < nLength; index++) {
                    try {
                        JSONObject jsonData = arrData.getJSONObject(index);

                        String strMac = jsonData.getString("MacAddress");

                        BYOC.AOPData.put(strMac, jsonData);
                    } catch (Exception ex) {
                    }
                }

            }

            HomeActivity.this.runOnUiThread(new Runnable() {
                public void run() {

                    if(mHomeFragement != null) {
                       mHomeFragement.refreshAOPSensorData(BYOC.AOPData, mIsSignedIn);
                    }

                    SharedPreferences sharePreference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                    long lPreferenceTime = HomeActivity.TIMER_AOP_DATA_REFRESH;

                    try {
                        // The interval preference is stored as a string; a value such as "30000"
                        // gives a 30-second wait, and a value that does not parse keeps the 60000
                        // ms default.
                        lPreferenceTime = Long.parseLong(sharePreference.getString("AcerAOPRefresh", String.valueOf(HomeActivity.TIMER_AOP_DATA_REFRESH)));
                    } catch (Exception ex) { }

                    HomeActivity.this.mHandler.postDelayed(HomeActivity.this.runnableRefreshAOPSensorData, lPreferenceTime);
                }
            });
        }

        @Override
        public void onProgress(String mac) {
        }
    };

    /**
     * Each run checks that the screen is active, a client exists and the SDK is initialised and
     * signed in. On the first load with nothing cached and no local device bound it shows a
     * waiting dialog; otherwise it shows the cached data at once. Then it starts a new fetch.
     */
    public Runnable runnableRefreshAOPSensorData = new Runnable() {
        public void run() {

            Log.d("AOP_TAG", "refreshAOPSensorData");

            if(!HomeActivity.this.isActive) {
                Log.d("AOP_TAG", "refreshAOPSensorData not active");
                return;
            }

            if(mCcdiClient == null) {
               Log.d("AOP_TAG", "refreshAOPSensorData mCcdiClient null");
               return;
            }

            if(!mIsSignedIn || !mIsSDKInit) {
                if(!mIsSignedIn) {
                    Log.d("AOP_TAG", "refreshAOPSensorData mIsSignedIn -- false");
                }

                if(!mIsSDKInit) {
                    Log.d("AOP_TAG", "refreshAOPSensorData mIsSDKInit -- false");
                }

                return;
            }

            Log.d("AOP_TAG", "refreshAOPSensorData -- RefreshAOPDataTask");

            if(HomeActivity.this.firstLoading && BYOC.AOPData.size() == 0) {

                // check if a local device is bound already

                SharedPreferences sharedPreference = HomeActivity.this.mContext.getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS);
                Set<String> setBleAddress = sharedPreference.getStringSet("BleAddresses", new HashSet<String>());

                boolean bDeviceBinded = false;

                Iterator<String> itr = setBleAddress.iterator();
                while (itr.hasNext()) {
                    String mac = itr.next();

                    SharedPreferences sharedPreferenceDevice = HomeActivity.this.mContext.getSharedPreferences("DEVICE_" + mac, Context.MODE_MULTI_PROCESS);
                    if (sharedPreferenceDevice != null && sharedPreferenceDevice.getBoolean("bind", false)) {
                        bDeviceBinded = true;
                    }
                }

                if (!bDeviceBinded) {
                    if(HomeActivity.this.mAOPProgressDialog != null) {
                        HomeActivity.this.mAOPProgressDialog.dismiss();
                    }
                    HomeActivity.this.mAOPProgressDialog = ProgressDialog.show(HomeActivity.this, HomeActivity.this.getString(R.string.app_name), HomeActivity.this.getString(R.string.waiting_byoc_data), true);
                }

            } else {
                if(mHomeFragement != null) {
                   mHomeFragement.refreshAOPSensorData(BYOC.AOPData, mIsSignedIn);
                }
            }

            // A new task each time, since an AsyncTask instance can run only once.
            new RefreshAOPDataTask().execute();

        }
    };

    @Override
    protected void onStart() {
        super.onStart();

        this.refreshAOPMenu();

        // The SDK is initialised here only when storage permissions are already granted; without
        // them, init waits for the login chain, which asks for them. On success the login state is
        // read and the menu rebuilt.
        if(this.checkAOPPermission()) {
            try {
                Log.d("AOP_TAG", "initSDK");
                mCcdiClient.initSDK(new CcdiClient.OnSDKInitListener() {
                    @Override
                    public void onResult(int i) {
                        if (i == 0) {
                            mIsSDKInit = true;

                            try {
                                mIsSignedIn = mCcdiClient.isLoggedIn();
                                Log.i("AOP_TAG", "AccountId:" + mCcdiClient.getAccountId());

                                //update the menu
                                HomeActivity.this.refreshAOPMenu();

                            } catch (AcerCloudException e) {
                                e.printStackTrace();
                            }

                            Log.d("AOP_TAG", "initSDK-DONE.mIsSignedIn:" + String.valueOf(mIsSignedIn));
                        } else {
                            Log.e("AOP_TAG", "initSDK-onResult failed." + String.valueOf(i));
                        }
                    }

                }, false);

            } catch (AcerCloudIllegalArgumentException ex) {
                Log.e("AOP_TAG", "initSDK-AcerCloudIllegalArgumentException." + ex.toString());
                ex.printStackTrace();

            } catch (AcerCloudIllegalStateException ex) {
                Log.e("AOP_TAG", "initSDK-AcerCloudIllegalStateException." + ex.toString());
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        try {
           // Deinitialising also clears both flags, so the next onStart or login pass starts the
           // SDK from scratch.
           if (this.mIsSDKInit && mCcdiClient != null) {
               mCcdiClient.deInitSDK();
               this.mIsSDKInit = false;
               this.mIsSignedIn = false;
           }
        } catch(AcerCloudIllegalStateException ex) {
            ex.printStackTrace();
        }

    }

    //
    // BYOC -- END
    //

    // restart the service when the check is not acknowledged in time.
    private Runnable runnableRestartService = new Runnable() {
        // Runs only if the service did not acknowledge the check in time. It sends the same start
        // action as onCreate, with restartService set to true.
        public void run() {
            try {
                Log.d(TAG, "runnableRestartService timeout: restart service");

                Intent intent = new Intent();
                intent.setAction("com.coasia.airmentor.service.APP_START");
                intent.putExtra("restartService", true);
                sendBroadcast(intent);

            } catch(Exception ex) {
                Log.e(TAG, ex.toString());
                ex.printStackTrace();
            }
        }
    };

    /**
     * Drives the demo slideshow as a small state machine. State 0 picks a random state from 1 to
     * 4. State 1 advances a page or plays a chart, state 2 goes back to page 0, state 3 starts the
     * picture demo, and state 4 broadcasts autoplay.
     */
    Runnable mAutoRunner = new Runnable() {
        int action = 0;
        public void run() {
            if(this.action == 0){
                this.action = (int)Math.ceil(Math.random()*4);
            }

            if(this.action == 1) {
                int current_item = HomeActivity.this.mHomePager.getCurrentItem();
                boolean bAuto = true;

                // data lies from 1 to 20. Values 16 to 20 make a visible chart auto play with an
                // argument of 0 to 4; a value of 1 opens the knowledge center; any other value, or
                // a chart that is not visible, advances one page.
                int data = (int)Math.ceil(Math.random() * 20);
                if(data >= 16) {
                    try {
                        Fragment fragment = HomeActivity.this.mHomePagerAdapter.getCurrentFragment();
                        if (fragment instanceof AirPlanChartFragment) {
                            AirPlanChartFragment fragmentChart = (AirPlanChartFragment) fragment;
                            fragmentChart.performAutoPlay(data - 16);

                            bAuto = false;
                        }
                    } catch (Exception ex) {
                    }
                }

                if(data == 1) {
                    Intent intent = new Intent(HomeActivity.this.mContext, KnowledgeCenterActivity.class);
                    HomeActivity.this.mContext.startActivity(intent);

                    bAuto = false;
                }

                if (bAuto) {
                    current_item = current_item + 1;
                    // Past the last page the state becomes 2. For example, with 9 pages, stepping
                    // from page 8 to 9 switches to going back to page 0.
                    if (current_item >= HomeActivity.this.mHomePagerAdapter.getCount()) {
                        this.action = 2;
                    } else {

                        // The slow scroll factor is raised only around the animated move, so a
                        // manual swipe keeps its normal speed.
                        HomeActivity.this.mHomePager.setScrollDurationFactor(16);
                        HomeActivity.this.mHomePager.setCurrentItem(current_item, true);
                        HomeActivity.this.mHomePager.setScrollDurationFactor(1);
                    }
                }
            }
            // Jumps back to page 0 with the slow scroll and returns to state 0, so the next step
            // picks a new action.
            if(this.action == 2) {
                int current_item = HomeActivity.this.mHomePager.getCurrentItem();
                current_item = current_item - 1;

                current_item = 0;

                HomeActivity.this.mHomePager.setScrollDurationFactor(16);
                HomeActivity.this.mHomePager.setCurrentItem(current_item, true);
                HomeActivity.this.mHomePager.setScrollDurationFactor(1);

                if(current_item <= 0) {
                    this.action = 0;
                }
            }
            // The picture demo does not reschedule this runnable; the receiver restarts the timer
            // when the picture-demo resume action arrives.
            if(this.action == 3) {
                this.action = 0;


                try {
                    Intent intent = new Intent("com.evtavo.planair.picDemo");
                    HomeActivity.this.sendBroadcast(intent);

                } catch (Exception ex) {
                }
            } else {

                // Unlike the picture demo, the autoplay broadcast falls through to the reschedule
                // below.
                if(this.action == 4) {
                    this.action = 0;


                    try {
                        Intent intent = new Intent("com.evtavo.planair.autoplay");
                        HomeActivity.this.sendBroadcast(intent);

                    } catch (Exception ex) {
                    }
                }

                // Reposted only while auto play is on; the menu toggle, onPause and the picture
                // demo remove or skip it.
                if(HomeActivity.AUTO_RUNNABLE == true) {
                    HomeActivity.this.mHandler.postDelayed(HomeActivity.this.mAutoRunner, HomeActivity.AUTO_RUNNABLE_TIMER);
                }
            }
        }
    };


}
