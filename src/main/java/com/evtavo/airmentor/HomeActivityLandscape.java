package com.evtavo.airmentor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.widget.TextView;

import com.evtavo.data.provider.AQXSite;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The landscape home screen HomeActivity hands over to when the device is turned: the chart pages
 * of the sensor in the "macAddress" extra ("" is the outdoor site HomeActivity saved in GLOBAL),
 * under a title with the app name and a clock. Turning back to portrait returns to HomeActivity.
 */
public class HomeActivityLandscape extends FragmentActivity {

    private static final String TAG = "HomeActivityLandscape";
    private static final Logger LOG = LoggerFactory.getLogger(HomeActivityLandscape.class);

    /** The page types in HomeActivity's order: outdoor, SKU1 and SKU2 sensors. */
    private static final int[] OUTDOOR_TYPES = {AirPlanChartFragment.TYPE_PM25, AirPlanChartFragment.TYPE_PM100,
            AirPlanChartFragment.TYPE_O3, AirPlanChartFragment.TYPE_NO2, AirPlanChartFragment.TYPE_CO,
            AirPlanChartFragment.TYPE_SO2, AirPlanChartFragment.TYPE_HUMIDITY, AirPlanChartFragment.TYPE_TEMPARATURE};
    private static final int[] SKU1_TYPES = {AirPlanChartFragment.TYPE_PM25, AirPlanChartFragment.TYPE_PM100,
            AirPlanChartFragment.TYPE_CO2, AirPlanChartFragment.TYPE_VOC, AirPlanChartFragment.TYPE_HUMIDITY,
            AirPlanChartFragment.TYPE_TEMPARATURE};
    private static final int[] SKU2_TYPES = {AirPlanChartFragment.TYPE_PM100, AirPlanChartFragment.TYPE_VOC,
            AirPlanChartFragment.TYPE_HUMIDITY, AirPlanChartFragment.TYPE_TEMPARATURE};

    private String mMac = "";
    private int[] mTypes = OUTDOOR_TYPES;
    private AQXSite mAQXSite;
    private ViewPager mPager;
    private TextView mClock;
    private final Handler mHandler = new Handler();

    /** Shows the time in the title and runs again at the start of the next minute. */
    private final Runnable mClockRunnable = new Runnable() {
        @Override
        public void run() {
            long now = System.currentTimeMillis();
            mClock.setText(new SimpleDateFormat("HH:mm", Locale.US).format(new Date(now)));
            mHandler.postDelayed(this, 60000 - now % 60000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_landscape);

        String mac = getIntent().getStringExtra("macAddress");
        mMac = mac == null ? "" : mac;
        if (mMac.length() > 0) {
            // A bound sensor shows its SKU's pages; a sensor that is not bound has none, so the
            // outdoor pages stand in for it.
            SharedPreferences device = getSharedPreferences("DEVICE_" + mMac, Context.MODE_MULTI_PROCESS);
            if (device.getBoolean("bind", false)) {
                mTypes = device.getString("SKU", "SKU1").equalsIgnoreCase("SKU2") ? SKU2_TYPES : SKU1_TYPES;
            } else {
                mMac = "";
            }
        }

        // the outdoor site HomeActivity saved on pause; an id of -1 means none was saved.
        SharedPreferences global = getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS);
        if (global.getLong("aqxSite_id", -1) != -1) {
            mAQXSite = new AQXSite();
            mAQXSite.setId(global.getLong("aqxSite_id", -1));
            mAQXSite.setName(global.getString("aqxSite_name", ""));
            mAQXSite.setType(global.getString("aqxSite_type", ""));
        }
        LOG.info(String.format("onCreate:mac:%s,pages:%d", mMac, mTypes.length));

        mClock = (TextView) findViewById(R.id.home_landscape_clock);
        mPager = (ViewPager) findViewById(R.id.home_pager_landscape);
        mPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                AirPlanChartFragment fragment = new AirPlanChartFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("datatype", mTypes[position]);
                bundle.putString("mac", mMac);
                fragment.setArguments(bundle);
                fragment.setOutdoorAQXSite(mAQXSite);
                return fragment;
            }

            @Override
            public int getCount() {
                return mTypes.length;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mClockRunnable.run();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mHandler.removeCallbacks(mClockRunnable);
    }

    /** Turning back to portrait hands over to HomeActivity and closes this screen. */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.d(TAG, "back to portrait");
            startActivity(new Intent(this, HomeActivity.class));
            finish();
        }
    }
}
