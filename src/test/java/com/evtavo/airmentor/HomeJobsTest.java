package com.evtavo.airmentor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.evtavo.airmentor.ui.VerticalViewPager;
import com.evtavo.standin.host.AndroidHost;
import com.evtavo.testutil.LocalServerRule;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    @Rule public LocalServerRule server = new LocalServerRule();
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Context mContext = RuntimeEnvironment.getApplication();

    static void dump(View v, String ind) {
        if (v instanceof TextView && v.isShown()) System.out.println(ind + v.getClass().getSimpleName() + " " + v.getResources().getResourceEntryName(v.getId() == View.NO_ID ? android.R.id.empty : v.getId()) + " '" + ((TextView) v).getText() + "'");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + " ");
    }

    @Test
    public void explore() throws Exception {
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(System.currentTimeMillis() - 3600000));
        JSONArray sites = new JSONArray()
                .put(new JSONObject().put("SiteId", 12).put("SiteName", "Songshan").put("Latitude", 25.05).put("Longitude", 121.578)
                        .put("PublishTime", now).put("PSI", 55).put("PM2.5", 20).put("PM10", 30).put("O3", 12).put("Status", "Good"))
                .put(new JSONObject().put("SiteId", 13).put("SiteName", "Kaohsiung").put("Latitude", 22.6).put("Longitude", 120.3)
                        .put("PublishTime", now).put("PSI", 90).put("PM2.5", 40).put("PM10", 50).put("O3", 12));
        File file = folder.newFile("sites.json");
        Files.write(file.toPath(), sites.toString().getBytes("UTF-8"));
        server.servers.setSites(file);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        mContext.getSharedPreferences("GLOBAL", 0).edit().putBoolean("OOBE", true).putFloat("latitude", 25.04f).putFloat("longitude", 121.56f).commit();
        HomeActivity a = AndroidHost.launch(HomeActivity.class, new Intent(mContext, HomeActivity.class));
        LocalServerRule.await(() -> server.servers.requests("/api/sites.json") > 0);
        AndroidHost.idle(Duration.ofSeconds(3));
        System.out.println("REQ " + server.servers.requests("/api/sites.json"));
        dump(a.getWindow().getDecorView(), "");
        VerticalViewPager pager = a.findViewById(R.id.home_pager);
        System.out.println("COUNT " + pager.getAdapter().getCount());
        for (int p = 1; p <= 8; p++) {
            pager.setCurrentItem(p, false);
            AndroidHost.idle(Duration.ofSeconds(1));
            System.out.println("PAGE " + p);
            dump(pager, "");
        }
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER); l.setLatitude(25.0405); l.setLongitude(121.56); l.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(l);
        AndroidHost.idle(Duration.ofSeconds(2));
        System.out.println("REQ near " + server.servers.requests("/api/sites.json"));
        l = new Location(LocationManager.GPS_PROVIDER); l.setLatitude(22.61); l.setLongitude(120.3); l.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(l);
        LocalServerRule.await(() -> server.servers.requests("/api/sites.json") > 2);
        AndroidHost.idle(Duration.ofSeconds(3));
        System.out.println("REQ far " + server.servers.requests("/api/sites.json"));
        pager.setCurrentItem(0, false);
        AndroidHost.idle(Duration.ofSeconds(1));
        dump(a.getWindow().getDecorView(), "");
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
        System.out.println("SAVED " + mContext.getSharedPreferences("GLOBAL", 0).getAll());
    }

    @Test
    public void exploreDrawer() throws Exception {
        server.servers.addMessage("a", "b");
        server.servers.addMessage("c", "d");
        mContext.getSharedPreferences("GLOBAL", 0).edit().putBoolean("OOBE", true).commit();
        HomeActivity a = AndroidHost.launch(HomeActivity.class, new Intent(mContext, HomeActivity.class));
        AndroidHost.idle(Duration.ofSeconds(2));
        System.out.println("APPPATH " + com.evtavo.airmentor.util.Utils.applicationPath + " svc " + AndroidHost.service(com.evtavo.airmentor.service.AirPlanService.class));
        View badge = a.findViewById(R.id.message_notify_indicator);
        System.out.println("BADGE " + badge.getVisibility() + " " + ((TextView) badge).getText());
        ListView lv = a.findViewById(R.id.lsv_drawer_menu);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            HomeActivity.AirPlanMenu m = (HomeActivity.AirPlanMenu) lv.getAdapter().getItem(i);
            shadowOf(lv).performItemClick(i);
            Intent n = shadowOf(a).getNextStartedActivity();
            System.out.println("ROW " + i + " " + m.command + " -> " + n + " fin " + a.isFinishing());
        }
        new File(com.evtavo.airmentor.util.Utils.applicationPath, "AirMentor.debug").createNewFile();
        HomeActivity b = AndroidHost.launch(HomeActivity.class, new Intent(mContext, HomeActivity.class));
        lv = b.findViewById(R.id.lsv_drawer_menu);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            HomeActivity.AirPlanMenu m = (HomeActivity.AirPlanMenu) lv.getAdapter().getItem(i);
            System.out.println("ROWB " + i + " " + m.command);
        }
    }
}
