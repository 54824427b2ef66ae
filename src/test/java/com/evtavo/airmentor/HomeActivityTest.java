/*
 * Drives HomeActivity through whole-screen scenarios. openHome stores the finished-wizard flag and
 * a location in the GLOBAL preferences before launching. setSites hands the local server a
 * provider site list, and moveTo feeds the location manager fixes. Results are read back from the
 * fragment's outdoor entry, from the vertical pager's chart pages via chartShown, from the drawer
 * via row and click, and from the message badge. Asynchronous work is waited out either with
 * LocalServerRule.await on a condition or with AndroidHost.idle for a fixed span. Request counts
 * on /api/sites.json show whether a fix started a new lookup.
 */
package com.evtavo.airmentor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceActivity;
import android.preference.TwoStatePreference;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.evtavo.airmentor.database.AirPlanDatabaseHelper;
import com.evtavo.airmentor.service.AirPlanService;
import com.evtavo.airmentor.ui.VerticalViewPager;
import com.evtavo.airmentor.util.Utils;
import com.evtavo.data.provider.AQXCondition;
import com.evtavo.data.provider.AQXSite;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The home screen's features from its start (the wizard done): the outdoor air lookup, the drawer's
 * commands and the unread-message badge, against the servers' stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * The servers field supplies the site list and messages and counts requests per path. JUnit
     * builds a new rule for each test, so counts and messages start empty every time.
     */
    @Rule public LocalServerRule server = new LocalServerRule();
    /**
     * Holds the site-list files setSites writes; JUnit deletes them after each test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Used to pause and resume activities by hand, so the home screen saves and rereads its state
     * between steps.
     */
    private final Instrumentation mInstrumentation = InstrumentationRegistry.getInstrumentation();

    /** Songshan lies about 1.8 km from the stored location (Taipei), Kaohsiung far south. */
    private static final String PUBLISHED = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
            .format(new Date(System.currentTimeMillis() - 3600 * 1000));

    /**
     * Songshan at 25.05, 121.578 is the nearer of the two sites to the stored 25.04, 121.56, so it
     * is the first one expected. Its chart values come from site(), with PM2.5 20.
     */
    @Test
    public void outdoorSiteIsLookedUpShownLookedUpAgainAfter100mAndRestored() throws Exception {
        // Both location permissions are granted so that the fixes moveTo sends below reach the
        // activity.
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        setSites(site(12, "Songshan", 25.05, 121.578, 20), site(13, "Kaohsiung", 22.6, 120.3, 40));
        HomeActivity home = openHome();
        HomeFragment fragment = homeFragment(home);
        // The lookup finishes asynchronously, so getOurdoor stays null until then.
        LocalServerRule.await(() -> fragment.getOurdoor() != null);
        // The outdoor entry's tag carries the AQXSite record, which lets the id and PSI of the
        // chosen site be checked.
        AQXSite shown = (AQXSite) fragment.getOurdoor().getTag();
        assertEquals("Songshan", fragment.getOurdoor().getName());
        assertEquals(12, shown.getId());
        assertEquals(55f, shown.getCurrentCondition().getPSI(), 0);
        // The focus description shows the record's Status field.
        assertEquals("Moderate", ((TextView) home.findViewById(R.id.home_focus_description)).getText().toString());

        VerticalViewPager pager = (VerticalViewPager) home.findViewById(R.id.home_pager);
        // Nine pages: index 0 plus eight chart pages, one per reading, visited below as 1 to 8.
        assertEquals(9, pager.getAdapter().getCount());
        List<String> charts = new ArrayList<String>();
        for (int page = 1; page <= 8; page++) {
            charts.add(chartShown(pager, page));
        }
        // Each entry pairs a chart title with the value site() put in that field, so the list
        // proves which pollutant each page shows.
        assertEquals("[PM2.5 20.0, PM10 30.0, O3 12.0, NO2 8.0, CO 0.4, SO2 3.0, Humidity 70.0, Temperature 18.5]",
                charts.toString());

        // Baseline count of site-list requests, compared after each fix.
        int lookups = server.servers.requests("/api/sites.json");
        // Only the latitude moves, by 0.0005°, from the stored 25.04; at about 111 km per degree
        // that is 0.0005 × 111 km ≈ 55 m.
        moveTo(25.0405, 121.56);   // about 55 m
        // Two seconds of idle give any lookup the fix could have started time to reach the server,
        // so an unchanged count means none was made.
        AndroidHost.idle(Duration.ofSeconds(2));
        assertEquals(lookups, server.servers.requests("/api/sites.json"));
        // A fix hundreds of kilometres south makes Kaohsiung the nearest site, and the lookup it
        // starts replaces the shown name.
        moveTo(22.61, 120.30);
        LocalServerRule.await(() -> "Kaohsiung".equals(fragment.getOurdoor().getName()));

        // The pause comes before the provider list is emptied, so the site saved then is
        // Kaohsiung.
        mInstrumentation.callActivityOnPause(home);
        setSites();   // the provider answers nothing now: the charts show the site saved on pause
        // With the provider answering no sites, the 40 expected below is Kaohsiung's PM2.5, read
        // from what was saved and not from a new lookup.
        HomeActivity next = AndroidHost.launch(HomeActivity.class, new Intent(mApp, HomeActivity.class));
        assertEquals("PM2.5 40.0", chartShown((VerticalViewPager) next.findViewById(R.id.home_pager), 1));
    }

    /** In demo mode a device fix far from the demo location starts no lookup for that place. */
    @Test
    public void demoLocationStaysWhenTheDeviceReportsAFarFix() throws Exception {
        // The permissions are granted so the far fix does reach the app; only the demo location is
        // left to keep it from starting a lookup.
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        setSites(site(12, "Songshan", 25.05, 121.578, 20));
        // The demoLocation extra is a JSON object with latitude and longitude, the same shape the
        // wizard's demo passes to home.
        HomeActivity home = AndroidHost.launch(HomeActivity.class, new Intent(mApp, HomeActivity.class)
                .putExtra("demoLocation", "{\"latitude\":25.04,\"longitude\":121.56}"));
        HomeFragment fragment = homeFragment(home);
        LocalServerRule.await(() -> fragment.getOurdoor() != null);
        // The count is taken after the first lookup has settled, so only a lookup caused by the
        // far fix could raise it.
        int lookups = server.servers.requests("/api/sites.json");
        moveTo(22.61, 120.30);
        AndroidHost.idle(Duration.ofSeconds(2));
        assertEquals(lookups, server.servers.requests("/api/sites.json"));
    }

    /** Chart pages the pager rebuilds (here on a focus change) leave the fragment manager; new ones show the charts. */
    @Test
    public void rebuiltPagesAreRemoved() throws Exception {
        setSites(site(12, "Songshan", 25.05, 121.578, 20));
        HomeActivity home = openHome();
        LocalServerRule.await(() -> homeFragment(home).getOurdoor() != null);
        VerticalViewPager pager = (VerticalViewPager) home.findViewById(R.id.home_pager);
        // Visiting page 1 makes the adapter create its chart fragment, which is captured next for
        // the check after the rebuild.
        chartShown(pager, 1);
        Fragment chart = ((HomeActivity.AirPlanPagerHomeAdapter) pager.getAdapter()).getCurrentFragment();
        // The action string is sent exactly as the app spells it; receiving it makes the pager
        // rebuild its pages.
        home.sendBroadcast(new Intent("com.evtavo.planair.homefocuas.changed"));
        AndroidHost.idle(Duration.ofSeconds(1));
        assertFalse(home.getSupportFragmentManager().getFragments().contains(chart));
        // The new page 1 fragment loads its rows again and shows the same PM2.5 value.
        assertEquals("PM2.5 20.0", chartShown(pager, 1));
    }

    @Test
    public void drawerEntriesOpenTheirScreensAndSettingsSwitchTheTemperatureUnit() throws Exception {
        setSites(site(12, "Songshan", 25.05, 121.578, 20));
        HomeActivity home = openHome();
        // 18.5°C is Songshan's Temperature in the default Celsius unit. Its appearance also means
        // the lookup has finished.
        LocalServerRule.await(() -> texts(home).contains("18.5°C"));
        // No messages were added to the server, so the badge stays hidden.
        assertEquals(View.INVISIBLE, home.findViewById(R.id.message_notify_indicator).getVisibility());

        // Settings must stay last: its started intent is left queued for follow below. Every other
        // entry's intent is consumed, so the next peek sees the next click's intent.
        String[][] screens = {{"BLE", "DeviceCenterActivity"}, {"Events", "EventListActivity"},
                {"Knowledge", "KnowledgeCenterActivity"}, {"About", "AboutActivity"},
                {"Messages", "ServerMessageListActivity"}, {"Settings", "AirPlanPreferenceActivity"}};
        for (String[] screen : screens) {
            click(home, screen[0]);
            // peek reads the started intent without removing it; the command name is the assertion
            // message.
            assertEquals(screen[0], "com.evtavo.airmentor." + screen[1],
                    shadowOf(home).peekNextStartedActivity().getComponent().getClassName());
            if (!screen[0].equals("Settings")) shadowOf(home).getNextStartedActivity();
        }
        // follow opens the queued Settings intent as a real PreferenceActivity.
        PreferenceActivity settings = (PreferenceActivity) AndroidHost.follow(home);
        // Home is paused while the preference changes and resumed afterwards, so it rereads the
        // unit as it would after coming back from Settings.
        mInstrumentation.callActivityOnPause(home);
        ((TwoStatePreference) settings.findPreference("TemperaturUnit")).setChecked(false);
        settings.finish();
        mInstrumentation.callActivityOnResume(home);
        // Unchecking the switch selects Fahrenheit: 18.5 × 9 / 5 + 32 = 65.3, so the text changes
        // from 18.5°C to 65.3°F.
        LocalServerRule.await(() -> texts(home).contains("65.3°F"));

        // Product starts a browser view of the URL string resource rather than one of the app's
        // activities.
        click(home, "Product");
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(home.getString(R.string.oobe_url_airmentor), browser.getDataString());
    }

    @Test
    public void exportAutoPlayExitAndTheOthersGroupOnlyWithTheDebugFile() throws Exception {
        // Without the debug file the drawer has no Export row.
        HomeActivity home = openHome();
        assertEquals(-1, row(home, "Export"));
        File flag = new File(Utils.applicationPath, "AirMentor.debug");   // the folder the service set
        // createNewFile returning true also proves the file did not exist before this test.
        assertTrue(flag.createNewFile());
        try {
            // A second launch builds the drawer again now that the debug file exists.
            home = AndroidHost.launch(HomeActivity.class, new Intent(mApp, HomeActivity.class));
            AQXCondition reading = new AQXCondition();
            reading.setPublishTimeTick(1800000000000L);
            reading.setPM25(35);
            // One stored reading for one device address gives the export exactly one data row.
            AirPlanDatabaseHelper.persistent(reading, "AA:BB:CC:DD:EE:01", null, mApp);

            click(home, "Export");
            // The toast after Export carries the path of the CSV file it wrote.
            List<String> csv = Files.readAllLines(new File(ShadowToast.getTextOfLatestToast()).toPath());
            // Two lines: the first line, then the single stored reading, whose row starts with the
            // device address and a comma.
            assertEquals(2, csv.size());
            assertTrue(csv.get(1), csv.get(1).startsWith("AA:BB:CC:DD:EE:01,"));

            click(home, "GetHistory");
            // getBroadcastIntents lists every broadcast sent so far, so the last one is the
            // GetHistory request.
            List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
            assertEquals("com.evtavo.planair.service.gethistory", sent.get(sent.size() - 1).getAction());
            click(home, "OOBE");
            assertEquals(OOBEActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

            // Each AutoPlay click flips the GLOBAL AutoPlay flag and shows a toast naming the new
            // state.
            click(home, "AutoPlay");
            assertEquals("Enable auto play", ShadowToast.getTextOfLatestToast());
            // The default passed to getBoolean is the opposite of the expected value. This check
            // and the one after the second click therefore pass only when the flag is actually
            // stored.
            assertTrue(mApp.getSharedPreferences("GLOBAL", 0).getBoolean("AutoPlay", false));
            click(home, "AutoPlay");
            assertEquals("Disable auto play", ShadowToast.getTextOfLatestToast());
            assertFalse(mApp.getSharedPreferences("GLOBAL", 0).getBoolean("AutoPlay", true));

            // The service runs before Exit, so its absence afterwards shows that Exit stopped it.
            assertTrue(AndroidHost.service(AirPlanService.class) != null);
            click(home, "Exit");
            // The idle second lets the finish and the service stop complete.
            AndroidHost.idle(Duration.ofSeconds(1));
            assertTrue(home.isFinishing());
            assertNull(AndroidHost.service(AirPlanService.class));
        } finally {
            // The debug file is deleted even when an assertion fails, so later tests launch
            // without the extra entries.
            flag.delete();
        }
    }

    @Test
    public void badgeShowsUnreadMessagesAndReadingOneLowersIt() throws Exception {
        // 100 unread messages, one more than the badge's two digits can show.
        for (int i = 1; i <= 100; i++) {
            server.servers.addMessage("News " + i, "Text " + i);
        }
        HomeActivity home = openHome();
        TextView badge = (TextView) home.findViewById(R.id.message_notify_indicator);
        LocalServerRule.await(() -> badge.getVisibility() == View.VISIBLE);
        // Counts above 99 are shown as 99+.
        assertEquals("99+", badge.getText().toString());

        // Tapping the badge opens the message list.
        badge.performClick();
        Activity list = AndroidHost.follow(home);
        assertEquals(ServerMessageListActivity.class, list.getClass());
        ListView messages = (ListView) list.findViewById(R.id.listview_server_messages);
        // All 100 messages must be loaded before one is clicked.
        LocalServerRule.await(() -> messages.getAdapter().getCount() == 100);
        // Home is paused while a message is read and resumed afterwards, so it recounts the unread
        // messages.
        mInstrumentation.callActivityOnPause(home);
        shadowOf(messages).performItemClick(0);
        list.finish();
        mInstrumentation.callActivityOnResume(home);
        // Reading one message leaves 99 unread, which fits in two digits and is shown as is.
        LocalServerRule.await(() -> "99".equals(badge.getText().toString()));
    }

    /**
     * Sets OOBE so the launch skips the wizard, and stores the location the outdoor lookup starts
     * from. commit writes synchronously, so the activity reads both values at launch.
     */
    private HomeActivity openHome() {
        mApp.getSharedPreferences("GLOBAL", 0).edit().putBoolean("OOBE", true)
                .putFloat("latitude", 25.04f).putFloat("longitude", 121.56f).commit();
        return AndroidHost.launch(HomeActivity.class, new Intent(mApp, HomeActivity.class));
    }

    /** A provider record: status Moderate, PSI 55, the PM2.5 given and fixed other readings. */
    private static JSONObject site(long id, String name, double latitude, double longitude, double pm25) throws Exception {
        // PublishTime is PUBLISHED: the current time less one hour, formatted as yyyy-MM-dd HH:mm.
        return new JSONObject().put("SiteId", id).put("SiteName", name).put("Latitude", latitude).put("Longitude", longitude)
                .put("PublishTime", PUBLISHED).put("Status", "Moderate").put("PSI", 55).put("PM2.5", pm25).put("PM10", 30).put("O3", 12)
                .put("NO2", 8).put("CO", 0.4).put("SO2", 3).put("Humidity", 70).put("Temperature", 18.5);
    }

    /**
     * Writes the given records as one JSON array to a new temporary file and hands that file to
     * the server. With no arguments the file holds [], so the provider answers with no sites.
     */
    private void setSites(JSONObject... sites) throws Exception {
        JSONArray array = new JSONArray();
        for (JSONObject site : sites) array.put(site);
        File file = folder.newFile();
        Files.write(file.toPath(), array.toString().getBytes("UTF-8"));
        server.servers.setSites(file);
    }

    /**
     * Returns the first HomeFragment the activity's fragment manager holds, and fails the test
     * with an AssertionError when there is none.
     */
    private static HomeFragment homeFragment(HomeActivity home) {
        for (Object fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof HomeFragment) return (HomeFragment) fragment;
        }
        throw new AssertionError("no home fragment");
    }

    /** Turns the pager to a chart page and answers its title and the average it shows. */
    private static String chartShown(VerticalViewPager pager, int page) throws InterruptedException {
        // false skips the smooth scroll, so the page becomes current at once.
        pager.setCurrentItem(page, false);
        // The idle lets the adapter create and attach the page's fragment before
        // getCurrentFragment is read.
        AndroidHost.idle(Duration.ofSeconds(1));
        View chart = ((HomeActivity.AirPlanPagerHomeAdapter) pager.getAdapter()).getCurrentFragment().getView();
        // The chart's rows arrive from a background query.
        LocalServerRule.await(() -> ((TextView) chart.findViewById(R.id.airplan_chart_title_label)).length() > 0);
        // For example, the title PM2.5 and the label 20.0 give PM2.5 20.0.
        return ((TextView) chart.findViewById(R.id.airplan_chart_title)).getText() + " "
                + ((TextView) chart.findViewById(R.id.airplan_chart_title_label)).getText();
    }

    /**
     * Simulates a GPS fix at the given point, stamped with the current time, through the shadow
     * location manager.
     */
    private void moveTo(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** The drawer row of a command, or -1. */
    private static int row(HomeActivity home, String command) {
        // Compares the command field of each AirPlanMenu row in turn; a command absent from the
        // drawer yields -1.
        ListView drawer = (ListView) home.findViewById(R.id.lsv_drawer_menu);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (((HomeActivity.AirPlanMenu) drawer.getAdapter().getItem(i)).command.equals(command)) return i;
        }
        return -1;
    }

    /**
     * Fails, with the command as the message, when no row has that command, and otherwise clicks
     * that row as a user would.
     */
    private static void click(HomeActivity home, String command) {
        int row = row(home, command);
        assertTrue(command, row >= 0);
        shadowOf((ListView) home.findViewById(R.id.lsv_drawer_menu)).performItemClick(row);
    }

    /**
     * Collects the text of every shown TextView in the window, so formatted values can be found
     * anywhere on screen.
     */
    private static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // isShown also checks the view's ancestors, so text inside hidden groups is left out
        // although the recursion still walks them.
        if (view instanceof TextView && view.isShown()) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
