/*
 * Runs the app's cloud (BYOC) features end to end under Robolectric. Each test first seeds the
 * state earlier use would leave: a bound sensor in preferences, a signed-in account, sensor JSON
 * files in the account's cloud folder, or rows in the local database. It then launches
 * HomeActivity or BYOCMapActivity through the host helper and waits on background work with
 * LocalServerRule.await before asserting. setUp resets BYOC's static queue, handler and data
 * stores by reflection and clears the recorded event reports, because these statics outlive one
 * test in the same JVM. Other helpers read private fields of the wheel view and the map activity,
 * and find drawer rows by command string rather than by position.
 */
package com.evtavo.airmentor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.acer.aop.accounts.SignInActivity;
import com.acer.aop.httpclient.EventReportApi;
import com.evtavo.airmentor.database.AirPlanDatabaseHelper;
import com.evtavo.airmentor.ui.AirPlanWheelView;
import com.evtavo.airmentor.util.GeoService;
import com.evtavo.airmentor.util.Utils;
import com.evtavo.byoc.BYOC;
import com.evtavo.data.provider.AQXCondition;
import com.evtavo.standin.device.FakeAirSensor;
import com.evtavo.standin.host.AndroidHost;
import com.evtavo.testutil.LocalServerRule;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Acer cloud (BYOC) features, each run from its start as a person does. */
@RunWith(RobolectricTestRunner.class)
public class BYOCTest {

    /**
     * MAC of the bound local sensor; the cloud sensors use other MACs, so the wheel, whose
     * children are keyed by MAC, keeps them apart.
     */
    private static final String MAC = "AA:BB:CC:DD:EE:01";
    /**
     * The two storage permissions the app asks for together at sign-in; the permission results
     * passed below follow this order, with one result per entry.
     */
    private static final String[] STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    @Rule
    public LocalServerRule mServers = new LocalServerRule();

    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // With the wizard marked done, home stays open instead of handing over to OOBEActivity.
        global().edit().putBoolean("OOBE", true).commit();
        // BYOC's queue is static: start each test with it idle and empty.
        set("isProcessBYOCDataTask", false);
        set("BYOCHandler", null);
        ((List<?>) get("BYOCDataTasks")).clear();
        BYOC.AOPData.clear();
        BYOC.BYOC_CLOUD_FILE_ACEESS.clear();
        // The report list is shared by every test in the JVM; clearing it lets reports() count
        // only this test's events.
        EventReportApi.getReports().clear();
    }

    /** Storage granted in the settings and an account signed in earlier; returns its id. */
    private long signedIn() {
        // Granting in the application's shadow makes later permission checks pass, with no request
        // shown.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // The returned account id names the account's folder in cloudFile, so the files written by
        // cloud() are the ones this account reads.
        return SignInActivity.signIn(mContext, "person");
    }

    /**
     * Path is the files dir, the cloud folder, the account id, BYOC.REMOTE_ROOT, then the MAC
     * without colons plus ".json"; e.g. "AA:BB:CC:DD:EE:02" ends in "AABBCCDDEE02.json".
     */
    private File cloudFile(long account, String mac) {
        return new File(mContext.getFilesDir(), "acer-cloud/" + account + "/" + BYOC.REMOTE_ROOT + mac.replace(":", "") + ".json");
    }

    /** A cloud sensor file as the service uploads it. */
    private void cloud(long account, String mac, String name, String type, int iaq, double lat, double lon) throws Exception {
        File file = cloudFile(account, mac);
        // mkdirs creates the account and root folders for the first file; later files for the same
        // account reuse them.
        file.getParentFile().mkdirs();
        // Only name, type, IAQ and position vary per call; the fixed readings (PM2.5 12, PM10 20,
        // CO2 650, VOC 120, temperature 25.0, humidity 45) are the values the map's info-window
        // assertions expect.
        JSONObject json = new JSONObject().put("TICK", 1700000000000L).put("MacAddress", mac).put("Name", name)
                .put("Type", type).put("IAQ", iaq).put("PM25", 12).put("PM10", 20).put("PM100", 20)
                .put("CO2", 650).put("VOC", 120).put("TEMP", 25.0).put("HUM", 45).put("LAT", lat).put("LON", lon);
        // try-with-resources closes the writer, flushing the whole JSON before the app reads the
        // file.
        try (FileWriter out = new FileWriter(file)) {
            out.write(json.toString());
        }
    }

    private static List<Map<String, Object>> reports(String event) {
        // Streams under the list's lock, so a report added from another thread meanwhile cannot
        // disturb the iteration; the caller gets a separate filtered list.
        synchronized (EventReportApi.getReports()) {
            return EventReportApi.getReports().stream().filter(r -> event.equals(r.get("event"))).collect(Collectors.toList());
        }
    }

    private static HomeActivity home() {
        // Uses an explicit intent for HomeActivity; with the OOBE flag from setUp, it stays open.
        return AndroidHost.launch(HomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
    }

    /** The wheel's children by their id (MAC). */
    private static Map<String, AirPlanWheelView.AirPlanWheelViewChild> wheel(Activity home) throws Exception {
        AirPlanWheelView view = home.findViewById(R.id.airplan_home_wheel);
        // mChildren is private, so it is read by reflection; a renamed field throws
        // NoSuchFieldException. Children are keyed by getStrindID, which the tests look up by MAC;
        // with a duplicate id, only the last child is kept.
        Field f = AirPlanWheelView.class.getDeclaredField("mChildren");
        f.setAccessible(true);
        Map<String, AirPlanWheelView.AirPlanWheelViewChild> children = new HashMap<>();
        for (Object child : (List<?>) f.get(view)) {
            AirPlanWheelView.AirPlanWheelViewChild c = (AirPlanWheelView.AirPlanWheelViewChild) child;
            children.put(c.getStrindID(), c);
        }
        return children;
    }

    private static float value(AirPlanWheelView.AirPlanWheelViewChild child) throws Exception {
        // getDeclaredField on the runtime class finds mValue only if that exact class declares it,
        // not a superclass.
        Field f = child.getClass().getDeclaredField("mValue");
        f.setAccessible(true);
        return f.getFloat(child);
    }

    /**
     * Projects the LatLng to screen pixels with the map's current projection, sends a down and an
     * up 50 ms apart at that point to the map fragment's view, then idles 250 ms so the marker
     * click and its info window are handled.
     */
    private static void tap(BYOCMapActivity map, LatLng at) {
        Point p = map.googleMap.getProjection().toScreenLocation(at);
        View view = map.getSupportFragmentManager().findFragmentById(R.id.byoc_map).getView();
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        AndroidHost.idle(Duration.ofMillis(250));
    }

    /** The IAQ of the sensor file, -1 while it cannot be read. */
    private static int iaq(File file) {
        try {
            return new JSONObject(new String(Files.readAllBytes(file.toPath()))).getInt("IAQ");
        } catch (Exception e) {
            return -1;
        }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private SharedPreferences global() {
        return mContext.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE);
    }

    /**
     * The fields are static on BYOC, so null is passed as the receiver.
     */
    private static Object get(String name) throws Exception {
        Field f = BYOC.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static void set(String name, Object value) throws Exception {
        Field f = BYOC.class.getDeclaredField(name);
        f.setAccessible(true);
        // Field.set on a static field works only if it is not final; a final one throws
        // IllegalAccessException.
        f.set(null, value);
    }

    /** A sensor bound earlier: binding read its firmware version and model. */
    private void bind(String mac) {
        // "BleAddresses" holds just this MAC; the per-device preference file "DEVICE_" plus the
        // MAC marks it bound and stores the version and SKU.
        global().edit().putStringSet("BleAddresses", Collections.singleton(mac)).commit();
        mContext.getSharedPreferences("DEVICE_" + mac, Context.MODE_PRIVATE).edit()
                .putBoolean("bind", true).putString("version", "1.0.3").putString("SKU", "SKU1").commit();
    }

    /** The drawer rows' commands, in order. */
    private static List<String> drawer(Activity home) {
        ListView list = home.findViewById(R.id.lsv_drawer_menu);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((HomeActivity.AirPlanMenu) list.getAdapter().getItem(i)).command);
        }
        return rows;
    }

    private static void click(Activity home, String command) {
        ListView list = home.findViewById(R.id.lsv_drawer_menu);
        // The assertion message lists the current drawer, so a missing command fails with what was
        // there.
        int row = drawer(home).indexOf(command);
        assertTrue(command + " in " + drawer(home), row >= 0);
        // getChildAt indexes laid-out children, which line up with adapter positions only while
        // the list is unscrolled; row serves as both position and id.
        list.performItemClick(list.getChildAt(row), row, row);
        AndroidHost.idle(Duration.ofSeconds(1));
    }

    private static String name(Activity home, String command) {
        ListView list = home.findViewById(R.id.lsv_drawer_menu);
        // If the command is absent, indexOf gives -1 and getItem fails instead of returning a
        // name.
        return ((HomeActivity.AirPlanMenu) list.getAdapter().getItem(drawer(home).indexOf(command))).name;
    }

    /** Drawer "Enable Acer BYOC": storage permissions, SDK init, sign-in; then "Disable" signs out. */
    @Test
    public void signInAndOutThroughTheDrawer() {
        bind(MAC);
        HomeActivity home = home();
        // Before sign-in, the login row carries the enable text.
        assertEquals(mContext.getString(R.string.menu_byoc_enable), name(home, "AOP_LOGIN"));

        click(home, "AOP_LOGIN");
        // The permission request is made with code 4002; the same code is passed back in the
        // result below.
        assertEquals(4002, shadowOf(home).getLastRequestedPermission().requestCode);
        // Granting in the shadow before delivering the result keeps the app's later permission
        // checks in line with the granted array.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        home.onRequestPermissionsResult(4002, STORAGE,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        AndroidHost.idle(Duration.ofSeconds(1));

        // After the grant, home started the sign-in screen for a result; that same intent launches
        // it here and is later matched when the result is delivered.
        Intent started = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(SignInActivity.class.getName(), started.getComponent().getClassName());
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        // Home's lifecycle is driven by hand, as the platform does while another screen is in
        // front: paused and stopped now, then restarted, started, given the result and resumed.
        host.callActivityOnPause(home);
        host.callActivityOnStop(home);
        SignInActivity signIn = AndroidHost.launch(SignInActivity.class, started);
        // The sign-in screen's views have no ids: its root is the content view's first child, with
        // the name field at index 0 and the button at index 1.
        LinearLayout root = (LinearLayout) ((ViewGroup) signIn.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) root.getChildAt(0)).setText("person");
        ((Button) root.getChildAt(1)).performClick();
        assertTrue(signIn.isFinishing());
        host.callActivityOnRestart(home);
        host.callActivityOnStart(home);
        // The result is delivered before onResume, the order in which the platform calls
        // onActivityResult.
        shadowOf(home).receiveResult(started, Activity.RESULT_OK, null);
        host.callActivityOnResume(home);
        AndroidHost.idle(Duration.ofSeconds(1));

        // Signed in, the drawer gains the map row and the login row switches to the disable text.
        assertTrue(drawer(home).contains("AOP_MAP"));
        assertEquals(mContext.getString(R.string.menu_byoc_disable), name(home, "AOP_LOGIN"));

        // A second click on the same row signs out, removing the map row and leaving the stored
        // account id at 0.
        click(home, "AOP_LOGIN");
        assertTrue(!drawer(home).contains("AOP_MAP"));
        assertEquals(mContext.getString(R.string.menu_byoc_enable), name(home, "AOP_LOGIN"));
        assertEquals(0, SignInActivity.getSignedInAccountId(mContext));
    }

    /** Storage declined at sign-in: the app explains and asks again; declined for good, it stops asking. */
    @Test
    public void signInWithStorageDeclinedAsksAgainOnceThenStops() {
        bind(MAC);
        HomeActivity home = home();
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        click(home, "AOP_LOGIN");
        // With the rationale flag true, the denial shows the explanation dialog; accepting it
        // requests the permissions again.
        shadowOf(mContext.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        home.onRequestPermissionsResult(4002, STORAGE, denied);
        Dialog why = ShadowDialog.getLatestDialog();
        assertTrue(why.isShowing());
        why.findViewById(R.id.dialog_button_accept).performClick();
        // With the rationale now false, the next denial counts as final; assertSame checks that no
        // newer request replaced the one captured after the dialog was accepted.
        shadowOf(mContext.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        Object asked = shadowOf(home).getLastRequestedPermission();
        home.onRequestPermissionsResult(4002, STORAGE, denied);
        AndroidHost.idle(Duration.ofSeconds(1));
        assertSame(asked, shadowOf(home).getLastRequestedPermission());
    }

    /** A bound sensor's live reading goes to the cloud once per AcerAOPUploadFrequency, real-time posts or not; its first use is reported once. */
    @Test
    public void liveReadingIsUploadedOncePerFrequency() throws Exception {
        // Bluetooth must be enabled for home to reach the test sensor by its MAC.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        FakeAirSensor sensor = new FakeAirSensor(MAC, "Air Mentor Pro");
        bind(MAC);
        // Upload frequency 30000 ms: later readings come 10, 40 and 110 s after the first, so only
        // the 10 s one falls inside the window and leaves the file's IAQ at 35.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("AcerAOPUploadFrequency", "30000").commit();
        long account = signedIn();
        home();
        LocalServerRule.await(sensor::isConnected);
        AndroidHost.idle(Duration.ofSeconds(2));

        // The first connection records exactly one IotFub report, named by MAC, and sets both
        // flags in the device's preferences; after further readings, the count is still one.
        assertEquals(1, reports("IotFub").size());
        assertEquals(MAC, reports("IotFub").get(0).get("thingsName"));
        SharedPreferences device = mContext.getSharedPreferences("DEVICE_" + MAC, Context.MODE_PRIVATE);
        assertTrue(device.getBoolean("FUB", false) && device.getBoolean("FUB_VERSION", false));

        // Reading times are in seconds, hence currentTimeMillis divided by 1000.
        long t = System.currentTimeMillis() / 1000;
        File uploaded = cloudFile(account, MAC);
        // The last argument is the IAQ the waits check; 600 is the CO2 the uploaded file is
        // asserted to hold.
        sensor.measure(new FakeAirSensor.Reading(t, 12, 20, 600, 100, 21.5, 40, 35));
        LocalServerRule.await(() -> iaq(uploaded) == 35);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(uploaded.toPath())));
        assertEquals(MAC, json.getString("MacAddress"));
        assertEquals(600, json.getInt("CO2"));

        sensor.measure(new FakeAirSensor.Reading(t + 10, 12, 20, 600, 100, 21.5, 40, 50));
        AndroidHost.idle(Duration.ofSeconds(1));
        assertEquals(35, iaq(uploaded));

        sensor.measure(new FakeAirSensor.Reading(t + 40, 12, 20, 600, 100, 21.5, 40, 60));
        LocalServerRule.await(() -> iaq(uploaded) == 60);
        assertEquals(1, reports("IotFub").size());

        HomeActivity.ENABLE_REALTIME_POST = true;	// real-time posts to the sync server keep their own times
        try {
            sensor.measure(new FakeAirSensor.Reading(t + 110, 12, 20, 600, 100, 21.5, 40, 70));
            // Waits for both the cloud file at 70 and exactly one push request to the sync server,
            // so the real-time post does not disturb the upload timing.
            LocalServerRule.await(() -> iaq(uploaded) == 70 && mServers.servers.requests("/services/pushAQXConditions.php") == 1);
        } finally {
            // The flag is static, so it is reset in finally; later tests then see it off even if
            // the wait fails.
            HomeActivity.ENABLE_REALTIME_POST = false;
        }
    }

    /** Stored sensor rows after BYOCLatestLogId are reported by the service, and the marker moves to the last. */
    @Test
    public void serviceUploadsHistoryAfterTheLatestLogId() throws Exception {
        // Three rows an hour ago, 900 s apart, with PM2.5 10, 11 and 12; publish ticks are in
        // milliseconds.
        long t = System.currentTimeMillis() / 1000 - 3600;
        for (int i = 0; i < 3; i++) {
            AQXCondition row = new AQXCondition();
            row.setPublishTimeTick((t + i * 900) * 1000);
            row.setPM25(10 + i);
            row.setPSI(20 + i);
            AirPlanDatabaseHelper.persistent(row, MAC, new GeoService.GeoPoint(25.03, 121.56), mContext);
        }
        // With the latest id "1", the first row counts as sent: two rows are reported and the id
        // advances to "3". The first report carries pm25 11; the second has eventTime t + 2·900 =
        // t + 1800.
        global().edit().putString("BYOCLatestLogId", "1").commit();
        signedIn();
        home();
        LocalServerRule.await(() -> "3".equals(global().getString("BYOCLatestLogId", "")));

        List<Map<String, Object>> sent = reports(BYOC.HISTORY_EVENT_TYPE);
        assertEquals(2, sent.size());
        assertEquals(MAC, sent.get(0).get("thingsName"));
        assertEquals(11, new JSONObject((String) sent.get(0).get("content")).getInt("pm25"));
        assertEquals(t + 1800, sent.get(1).get("eventTime"));
    }

    /** Signed in, home shows every cloud sensor on the wheel and refreshes them every AcerAOPRefresh. */
    @Test
    public void cloudSensorsAppearOnTheWheelAndRefresh() throws Exception {
        bind(MAC);
        long account = signedIn();
        cloud(account, "AA:BB:CC:DD:EE:02", "Living room", "Air Mentor Pro", 70, 25.03, 121.56);
        cloud(account, "AA:BB:CC:DD:EE:03", "Bedroom", "Air Mentor", 20, 25.04, 121.57);
        // Refresh every 5000 ms; after the file is rewritten with IAQ 90, six seconds of idling
        // let at least one refresh run before the wait.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("AcerAOPRefresh", "5000").commit();
        HomeActivity home = home();
        // AOPData is BYOC's static store keyed by MAC; both cloud files must be loaded before the
        // wheel is read.
        LocalServerRule.await(() -> BYOC.AOPData.size() == 2);
        AndroidHost.idle(Duration.ofSeconds(1));

        AirPlanWheelView.AirPlanWheelViewChild pro = wheel(home).get("AA:BB:CC:DD:EE:02");
        AirPlanWheelView.AirPlanWheelViewChild basic = wheel(home).get("AA:BB:CC:DD:EE:03");
        // Cloud children have the cloud source type and the file's name, use IAQ as the wheel
        // value, and carry the whole JSON as their tag, so fields such as CO2 and Type stay
        // reachable.
        assertEquals("ACER_AOP", pro.getSourceType());
        assertEquals("Living room", pro.getName());
        assertEquals(70f, value(pro), 0);
        assertEquals(650, ((JSONObject) pro.getTag()).getInt("CO2"));
        assertEquals("ACER_AOP", basic.getSourceType());
        assertEquals("Air Mentor", ((JSONObject) basic.getTag()).getString("Type"));

        cloud(account, "AA:BB:CC:DD:EE:02", "Living room", "Air Mentor Pro", 90, 25.03, 121.56);
        AndroidHost.idle(Duration.ofSeconds(6));
        LocalServerRule.await(() -> BYOC.AOPData.get("AA:BB:CC:DD:EE:02").optInt("IAQ") == 90);
        // The store updates first; the extra half second lets the wheel redraw from it before its
        // value is read.
        AndroidHost.idle(Duration.ofMillis(500));
        assertEquals(90f, value(wheel(home).get("AA:BB:CC:DD:EE:02")), 0);
    }

    /** Signed in with no sensor in the cloud or bound here: the "no AirMentor" dialog leads to OOBE. */
    @Test
    public void noSensorAtAllLeadsToOOBE() throws Exception {
        signedIn();
        HomeActivity home = home();
        // Waits for an alert whose message is the no-sensor string; its positive button is
        // expected to start OOBEActivity and finish home.
        LocalServerRule.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && mContext.getString(R.string.byoc_no_airmentor).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AndroidHost.idle(Duration.ofMillis(500));
        assertEquals(OOBEActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
        // getBoolean defaults to true here, so the check passes only if the flag was written as
        // false, not merely removed.
        assertTrue(!global().getBoolean("OOBE", true));
    }

    /**
     * The map: markers fitted (home has already filled the store, so the fit comes before the map's
     * layout), info window in the chosen units and the AQI colour, picker, icon size by zoom.
     */
    @Test
    @Config(qualifiers = "w411dp-h731dp-xxhdpi")
    public void mapShowsCloudSensors() throws Exception {
        bind(MAC);
        long account = signedIn();
        // Living room and Bedroom are 0.0001 degrees apart, close enough that tapping their marker
        // opens a picker with both; Office lies far off, so the fit must span both places.
        cloud(account, "AA:BB:CC:DD:EE:02", "Living room", "Air Mentor Pro", 70, 25.0300, 121.5600);
        cloud(account, "AA:BB:CC:DD:EE:03", "Bedroom", "Air Mentor", 20, 25.0301, 121.5601);
        cloud(account, "AA:BB:CC:DD:EE:04", "Office", "Air Mentor Pro", 70, 24.1500, 120.6700);
        // With TemperaturUnit false, 25.0 °C is shown as 77.0 (25 × 9/5 + 32).
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("TemperaturUnit", false).commit();
        HomeActivity home = home();
        LocalServerRule.await(() -> drawer(home).contains("AOP_MAP") && BYOC.AOPData.size() == 3);
        click(home, "AOP_MAP");
        BYOCMapActivity map = (BYOCMapActivity) AndroidHost.follow(home);
        // Markers are added asynchronously, so the wait is for all three before positions are
        // projected.
        LocalServerRule.await(() -> map.googleMarkers != null && map.googleMarkers.size() == 3);

        View mapView = map.getSupportFragmentManager().findFragmentById(R.id.byoc_map).getView();
        for (Marker marker : map.googleMarkers.values()) {
            Point p = map.googleMap.getProjection().toScreenLocation(marker.getPosition());
            // Each marker must lie at least 190 px inside every edge of the map view, which the
            // fit's padding leaves clear.
            assertTrue(p.toString(), p.x >= 190 && p.x <= mapView.getWidth() - 190 && p.y >= 190 && p.y <= mapView.getHeight() - 190);
        }

        tap(map, map.googleMarkers.get("AA:BB:CC:DD:EE:04").getPosition());
        View info = map.viewInfoWindowSKU1;
        assertNotNull(info);
        assertEquals("Office", text(info, R.id.byoc_text_name));
        assertEquals("70", text(info, R.id.byoc_text_iaq));
        // Expected colour is the AQI standard's entry with the greatest key at or below 70, via
        // TreeMap.floorEntry; e.g. with keys 0, 51 and 101, IAQ 70 takes the 51 entry.
        int colour = new TreeMap<>(Utils.getAQIStandard(mContext)).floorEntry(70).getValue();
        assertEquals(colour, ((TextView) info.findViewById(R.id.byoc_text_iaq)).getCurrentTextColor());
        assertEquals("12", text(info, R.id.byoc_text_pm25));
        assertEquals("20", text(info, R.id.byoc_text_pm100));
        assertEquals("650", text(info, R.id.byoc_text_co2));
        assertEquals("120", text(info, R.id.byoc_text_voc));
        // The check uses startsWith because text such as a unit may follow the number.
        assertTrue(text(info, R.id.byoc_text_temperature), text(info, R.id.byoc_text_temperature).startsWith("77.0"));
        assertTrue(text(info, R.id.byoc_text_humidity).startsWith("45.0"));
        assertTrue(text(info, R.id.byoc_text_time).length() > 0);

        // Zoom level before the camera move, to show that the move changes it.
        int level = map.currentLevel;
        tap(map, map.googleMarkers.get("AA:BB:CC:DD:EE:02").getPosition());
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, picker.getListView().getAdapter().getCount());
        // The picker's item order is not fixed, so Bedroom's index is looked up first.
        int bedroom = "Bedroom".equals(picker.getListView().getAdapter().getItem(0)) ? 0 : 1;
        shadowOf(picker).clickOnItem(bedroom);
        // The picked sensor is shown in viewInfoWindowSKU2, separate from the window used for
        // Office.
        assertEquals("Bedroom", text(map.viewInfoWindowSKU2, R.id.byoc_text_name));

        Marker before = map.googleMarkers.get("AA:BB:CC:DD:EE:04");
        LatLng office = before.getPosition();
        // Fitting a 0.002-degree box with 200 px padding zooms to level 12. The level change
        // replaces the Office marker object, and googleMarkersId2Mac maps the new marker's id back
        // to its MAC.
        map.googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(
                new LatLng(office.latitude - 0.001, office.longitude - 0.001), new LatLng(office.latitude + 0.001, office.longitude + 0.001)), 200));
        assertTrue(level != map.currentLevel);
        assertEquals(12, map.currentLevel);
        Marker after = map.googleMarkers.get("AA:BB:CC:DD:EE:04");
        assertTrue(before != after);
        assertEquals("AA:BB:CC:DD:EE:04", map.googleMarkersId2Mac.get(after.getId()));
    }

    /** Leaving the map drops its pending refresh; coming back starts the refreshes again. */
    @Test
    public void mapRefreshesOnlyWhileStarted() throws Exception {
        long account = signedIn();
        cloud(account, "AA:BB:CC:DD:EE:02", "Living room", "Air Mentor Pro", 70, 25.03, 121.56);
        BYOCMapActivity map = AndroidHost.launch(BYOCMapActivity.class, new Intent(mContext, BYOCMapActivity.class));
        // mHandler is private and read by reflection; hasCallbacks tells whether the refresh
        // runnable is queued on it.
        Field f = BYOCMapActivity.class.getDeclaredField("mHandler");
        f.setAccessible(true);
        Handler handler = (Handler) f.get(map);
        assertTrue(handler.hasCallbacks(map.runnableRefreshAOPSensorData));

        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        host.callActivityOnPause(map);
        host.callActivityOnStop(map);
        // Pausing and stopping removes the queued refresh; restarting, starting and resuming, then
        // idling a second, queues it again.
        assertTrue(!handler.hasCallbacks(map.runnableRefreshAOPSensorData));
        host.callActivityOnRestart(map);
        host.callActivityOnStart(map);
        host.callActivityOnResume(map);
        AndroidHost.idle(Duration.ofSeconds(1));
        assertTrue(handler.hasCallbacks(map.runnableRefreshAOPSensorData));
    }

    /**
     * The map with sensors but none positioned asks for the location, then centres on the fix; with
     * none at all it says so and closes.
     */
    @Test
    @Config(qualifiers = "w411dp-h731dp-xxhdpi")
    public void mapWithoutPositionsAsksForLocation() throws Exception {
        bind(MAC);
        long account = signedIn();
        // Latitude and longitude 0 count as no position: the map ends with no markers and asks for
        // location.
        cloud(account, "AA:BB:CC:DD:EE:02", "Living room", "Air Mentor Pro", 70, 0, 0);
        LocationManager location = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // With the network provider off, the map shows the turn-on-location dialog.
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        HomeActivity home = home();
        LocalServerRule.await(() -> drawer(home).contains("AOP_MAP"));
        click(home, "AOP_MAP");
        BYOCMapActivity map = (BYOCMapActivity) AndroidHost.follow(home);
        LocalServerRule.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_content) != null);
        assertEquals(mContext.getString(R.string.dialog_turnon_location_message),
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_content));
        assertEquals(0, map.googleMarkers.size());

        // With the provider on, a fresh map instance centres its camera on the simulated fix and
        // closes the location dialog.
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        BYOCMapActivity located = AndroidHost.launch(BYOCMapActivity.class, new Intent(mContext, BYOCMapActivity.class));
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(25.03);
        fix.setLongitude(121.56);
        shadowOf(location).simulateLocation(fix);
        AndroidHost.idle(Duration.ofMillis(250));
        assertEquals(121.56, located.googleMap.getCameraPosition().target.longitude, 1e-9);
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());

        // Deleting the only cloud file leaves no sensor, so a third map shows the no-sensor alert
        // and finishes when its positive button is pressed.
        cloudFile(account, "AA:BB:CC:DD:EE:02").delete();
        BYOCMapActivity empty = AndroidHost.launch(BYOCMapActivity.class, new Intent(mContext, BYOCMapActivity.class));
        LocalServerRule.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && mContext.getString(R.string.byoc_no_airmentor).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AndroidHost.idle(Duration.ofMillis(250));
        assertTrue(empty.isFinishing());
    }
}
