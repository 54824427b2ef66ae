/*
 * Walks the first-run wizard from the launcher. start() launches HomeActivity with the package's
 * launch intent and follows it to OOBEActivity. click presses a button and idles, and grant and
 * deny answer the pending permission request with the extras the platform uses. toScan chains
 * these through the steps up to the Bluetooth scan, and demo takes the demo path up to the
 * location request. Each test then advertises a FakeAirSensor, lets time pass, returns a sign-in
 * result or simulates a fix, and checks the GLOBAL preferences, the database, dialogs and the next
 * started activity.
 */
package com.evtavo.airmentor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evtavo.airmentor.database.AirPlanDatabaseHelper;
import com.evtavo.standin.device.FakeAirSensor;
import com.evtavo.standin.host.AndroidHost;
import com.evtavo.testutil.LocalServerRule;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

/** The first-run wizard and the demo, each from the app's start on a fresh install. */
@RunWith(RobolectricTestRunner.class)
public class OOBEActivityTest {

    /**
     * Serves the site list the demo reads; one test stops it so the demo's network request fails.
     */
    @Rule public LocalServerRule server = new LocalServerRule();
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private Application mApp;
    /**
     * Shadow of the location manager, used to enable the network provider, to watch for listeners
     * and to send fixes.
     */
    private ShadowLocationManager mLocations;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mLocations = shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE));
        // The demo's fix comes from the network provider, so that provider is enabled for every
        // test.
        mLocations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /** Taps the launcher icon: a fresh install opens the wizard's intro in place of the home screen. */
    private OOBEActivity start() {
        // The launch intent comes from the package manager, as a launcher tap would send it. With
        // no OOBE flag stored, HomeActivity finishes and hands over to the wizard.
        Activity home = AndroidHost.launch(HomeActivity.class,
                mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName()));
        assertTrue(home.isFinishing());
        return (OOBEActivity) AndroidHost.follow(home);
    }

    private static void click(Activity activity, int id) {
        // performClick returns true only when a click listener handled the press, so a button with
        // no listener fails the test here.
        assertTrue(activity.findViewById(id).performClick());
        // The idle lets the step change and any dialog appear.
        AndroidHost.idle(Duration.ofMillis(250));
    }

    /** The person allows the permissions the activity asked for; the answer comes back as Android sends it. */
    private void grant(Activity activity, String... permissions) {
        // Granting in the shadow first makes later permission checks agree with the answer
        // delivered below.
        shadowOf(mApp).grantPermissions(permissions);
        // A results array of zeros means PERMISSION_GRANTED for each name.
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[permissions.length]);
        // The answer goes to the request the activity started last, so a permission request must
        // be pending when grant is called.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, answer);
        AndroidHost.idle(Duration.ofMillis(250));
    }

    /** Intro -> Started -> the sign-in step -> steps 1, 2 and 3 with the scan running. */
    private OOBEActivity toScan(OOBEActivity oobe) {
        // LE support is declared so step 3 goes on to the scan instead of the no-BLE dialog
        // checked in a later test.
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        click(oobe, R.id.oobe_button_started);
        // Started asks for both storage permissions before the sign-in step.
        grant(oobe, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        click(oobe, R.id.oobe_button_next_wizard);      // sign-in skipped: step 1
        click(oobe, R.id.oobe_button_next_wizard);      // step 2
        click(oobe, R.id.oobe_button_next_wizard);      // step 3 asks for the location permission
        grant(oobe, Manifest.permission.ACCESS_COARSE_LOCATION);
        // At step 3 a dialog asks to turn Bluetooth on; accepting it leads to the scan screen.
        Dialog bluetooth = ShadowDialog.getLatestDialog();
        assertTrue(bluetooth.isShowing());
        bluetooth.findViewById(R.id.dialog_button_accept).performClick();
        AndroidHost.idle(Duration.ofMillis(250));
        // The presence of step 3's bounds view means the scan screen is showing.
        assertNotNull(oobe.findViewById(R.id.oobe_wizard_bluetooth_bounds_1));
        return oobe;
    }

    @Test
    public void wizardFindsSensorThenHomeOpensDeviceCenter() {
        OOBEActivity oobe = toScan(start());
        // A single advertising sensor is enough for the scan to end the wizard.
        new FakeAirSensor("AA:BB:CC:DD:EE:01", "Air Mentor Pro").advertise();
        AndroidHost.idle(Duration.ofMillis(250));

        assertTrue(oobe.isFinishing());
        // The wizard stores OOBE before handing over, so the next launch skips it.
        assertTrue(mApp.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE).getBoolean("OOBE", false));
        Activity home = AndroidHost.follow(oobe);
        assertTrue(home instanceof HomeActivity);
        // The launchBLESetting extra makes home open the device center right away.
        assertTrue(home.getIntent().getBooleanExtra("launchBLESetting", false));
        assertTrue(AndroidHost.follow(home) instanceof DeviceCenterActivity);
    }

    @Test
    public void scanTimeoutShowsStepFourThenBackAndCancelStepAsCoded() {
        OOBEActivity oobe = toScan(start());
        // Five minutes of idle outlasts the scan, which then moves to step four with its learn-how
        // button.
        AndroidHost.idle(Duration.ofMinutes(5));
        assertNotNull(oobe.findViewById(R.id.oobe_button_learn_how_to));

        oobe.onBackPressed();                            // back to step 3: the scan again
        assertNotNull(oobe.findViewById(R.id.oobe_wizard_bluetooth_bounds_1));
        click(oobe, R.id.oobe_button_cancel);            // cancel: the intro
        assertNotNull(oobe.findViewById(R.id.oobe_button_demo));
        assertFalse(oobe.isFinishing());
    }

    /** An adapter that, as on a device, is still turning on when enable() returns. */
    @Implements(BluetoothAdapter.class)
    public static class ShadowTurningOnAdapter extends ShadowBluetoothAdapter {
        @Implementation
        protected boolean enable() {
            setState(BluetoothAdapter.STATE_TURNING_ON);
            return true;
        }
    }

    /** Bluetooth off at step 3: the scan starts once the adapter reports it is on, and finds the sensor. */
    @Test
    @Config(shadows = ShadowTurningOnAdapter.class)
    public void scanStartsOnceBluetoothIsOn() {
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        adapter.setBleScanAlwaysAvailable(false);   // no LE scan while the adapter is off
        OOBEActivity oobe = toScan(start());
        // Setting STATE_ON and sending the matching broadcast reproduce what the system does when
        // the adapter finishes turning on.
        adapter.setState(BluetoothAdapter.STATE_ON);
        mApp.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        AndroidHost.idle(Duration.ofMillis(250));
        new FakeAirSensor("AA:BB:CC:DD:EE:01", "Air Mentor Pro").advertise();
        AndroidHost.idle(Duration.ofMillis(250));
        // The wizard finishing shows that the scan started after the broadcast and found the
        // sensor.
        assertTrue(oobe.isFinishing());
    }

    /** Storage declined at sign-in: the app explains and asks again; declined for good, the wizard goes on to step 1. */
    @Test
    public void storageDeclinedAtSignInAsksAgainOnceThenGoesOn() {
        OOBEActivity oobe = start();
        click(oobe, R.id.oobe_button_started);
        // With the rationale flag on, a denial leads to the explanation dialog.
        shadowOf(mApp.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        deny(oobe);
        Dialog why = ShadowDialog.getLatestDialog();
        assertTrue(why.isShowing());
        // Accepting the explanation requests the permissions again.
        why.findViewById(R.id.dialog_button_accept).performClick();
        // With the rationale flag off, the next denial counts as final.
        shadowOf(mApp.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        Object asked = shadowOf(oobe).getLastRequestedPermission();
        deny(oobe);
        // The same request object means no new request followed the final denial; the wizard moved
        // to step 1 instead.
        assertSame(asked, shadowOf(oobe).getLastRequestedPermission());
        assertNotNull(oobe.findViewById(R.id.oobe_button_skip_airmentor));
    }

    /** The person declines the storage permissions the activity asked for. */
    private void deny(Activity activity) {
        // -1 is PERMISSION_DENIED for both storage permissions.
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", storage)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {-1, -1});
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, answer);
        AndroidHost.idle(Duration.ofMillis(250));
    }

    @Test
    public void signedInUserSkipsTheWizard() {
        OOBEActivity oobe = start();
        click(oobe, R.id.oobe_button_started);
        grant(oobe, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // byoc opens the sign-in activity, whose form holds a text field first and a button
        // second.
        click(oobe, R.id.oobe_button_byoc);
        Activity signIn = AndroidHost.follow(oobe);
        ViewGroup form = (ViewGroup) ((ViewGroup) signIn.findViewById(android.R.id.content)).getChildAt(0);
        ((TextView) form.getChildAt(0)).setText("ann");
        form.getChildAt(1).performClick();
        // The sign-in's result code is passed back to the wizard as the answer to the request it
        // started, as the system would do when that activity finishes.
        shadowOf(oobe).receiveResult(shadowOf(oobe).getNextStartedActivityForResult().intent,
                shadowOf(signIn).getResultCode(), null);
        AndroidHost.idle(Duration.ofMillis(250));

        View skip = oobe.findViewById(R.id.oobe_button_skip_airmentor);
        // After sign-in, step 1 shows a skip button; pressing it ends the wizard.
        assertEquals(View.VISIBLE, skip.getVisibility());
        skip.performClick();
        assertTrue(mApp.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE).getBoolean("OOBE", false));
        assertTrue(AndroidHost.follow(oobe) instanceof HomeActivity);
    }

    @Test
    public void withoutBluetoothLeStepOneShowsNoBleDialog() {
        OOBEActivity oobe = start();
        click(oobe, R.id.oobe_button_started);
        grant(oobe, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        click(oobe, R.id.oobe_button_next_wizard);
        // LE support is not declared in this test. The second Next, which would lead to step 2,
        // shows the no-BLE dialog instead and stays on step 1.
        click(oobe, R.id.oobe_button_next_wizard);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(oobe.getString(R.string.no_ble_support),
                ((TextView) dialog.findViewById(R.id.dialog_content)).getText().toString());
        assertNotNull(oobe.findViewById(R.id.oobe_button_skip_airmentor));   // still on step 1
    }

    /** Intro -> Demo -> the location permission -> Demo again: the app asks tick.php, then for a fix. */
    private OOBEActivity demo() {
        OOBEActivity oobe = start();
        // The first Demo click asks for the location permission; the second, once it is granted,
        // starts the demo.
        click(oobe, R.id.oobe_button_demo);
        grant(oobe, Manifest.permission.ACCESS_COARSE_LOCATION);
        click(oobe, R.id.oobe_button_demo);
        return oobe;
    }

    @Test
    public void demoShowsTheDemoSiteAtHomeAndClearsThePreviousDemo() throws Exception {
        // A one-site list: Harbour, with PM2.5 17 and PSI 42.
        File sites = folder.newFile("sites.json");
        Files.write(sites.toPath(), ("[{\"SiteId\":7,\"SiteName\":\"Harbour\",\"Latitude\":25.1,\"Longitude\":121.5,"
                + "\"SiteType\":\"EPA\",\"Status\":\"Good\",\"PublishTime\":\"2026-12-17 13:00\",\"PSI\":42,"
                + "\"PM2.5\":17,\"PM10\":33}]").getBytes(StandardCharsets.UTF_8));
        server.servers.setSites(sites);
        // The previous demo's site and reading.
        AirPlanDatabaseHelper.getDatabase(mApp).getWritableDatabase().execSQL(
                "INSERT INTO tblAQXSite (_id, name, type) VALUES (0, 'old', 'DemoEPA')");
        AirPlanDatabaseHelper.getDatabase(mApp).getWritableDatabase().execSQL(
                "INSERT INTO tblAQX (aqxSite_id, pm25, meatureDatetime) VALUES (0, 99, 1)");

        OOBEActivity oobe = demo();
        // A fix sent before the app registers its network listener would reach no one, so the test
        // waits for the listener first.
        LocalServerRule.await(() -> !mLocations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(25.0);
        fix.setLongitude(121.6);
        mLocations.simulateLocation(fix);
        AndroidHost.idle(Duration.ofMillis(250));

        HomeActivity home = (HomeActivity) AndroidHost.follow(oobe);
        // The demo passes the fix to home as demoLocation JSON, whose longitude is the simulated
        // 121.6.
        assertEquals(121.6, new JSONObject(home.getIntent().getStringExtra("demoLocation")).getDouble("longitude"), 1e-9);
        assertTrue(mApp.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE).getBoolean("demo", false));
        // 17 is Harbour's PM2.5 as home displays it.
        LocalServerRule.await(() -> texts(home).contains("17"));
        assertTrue(texts(home).toString(), texts(home).contains(home.getString(R.string.oobe_button_demo)));
        // Site 0 holds exactly one reading, 17, so the earlier demo's reading of 99 was removed
        // rather than kept alongside the new one.
        try (Cursor c = AirPlanDatabaseHelper.getDatabase(mApp).getReadableDatabase()
                .rawQuery("SELECT pm25 FROM tblAQX WHERE aqxSite_id=0", null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(17, c.getInt(0));
        }

        // The drawer: in demo mode the entries follow the *_demo arrays (Device Center and Events off).
        ListView drawer = home.findViewById(R.id.lsv_drawer_menu);
        List<String> off = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            Object item = drawer.getAdapter().getItem(i);
            // Rows with an empty command are left out; only disabled rows that carry a command are
            // collected.
            if (item instanceof HomeActivity.AirPlanMenu && !((HomeActivity.AirPlanMenu) item).enable
                    && ((HomeActivity.AirPlanMenu) item).command.length() > 0) {
                off.add(((HomeActivity.AirPlanMenu) item).command);
            }
        }
        assertEquals(List.of("BLE", "Events"), off);
    }

    @Test
    public void demoWithTheServerDownEndsInNoNetwork() throws Exception {
        server.servers.stop();
        OOBEActivity oobe = demo();
        // The wait ends once the latest dialog is no longer the progress dialog the demo showed
        // while fetching.
        LocalServerRule.await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The alert shows the no-network string.
        assertEquals(oobe.getString(R.string.preference_device_updrage_no_notwork),
                shadowOf(dialog).getMessage().toString());
        // Confirming the alert closes the wizard.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AndroidHost.idle(Duration.ofMillis(250));
        assertTrue(oobe.isFinishing());
    }

    private static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // The recursion stops at the first view that is not VISIBLE, so nothing inside a hidden
        // group is read.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
