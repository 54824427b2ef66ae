package com.evtavo.airmentor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.evtavo.airmentor.ui.AirPlanWheelView;
import com.evtavo.data.provider.AQXEvent;
import com.evtavo.standin.device.FakeAirSensor;
import com.evtavo.standin.host.AndroidHost;
import com.evtavo.testutil.LocalServerRule;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Each from HomeActivity's start: events, recommend, auto-play with the picture demo, landscape. */
@RunWith(RobolectricTestRunner.class)
public class EventsPlayLandscapeTest {
    private static final String MAC = "AA:BB:CC:DD:EE:01";
    @Rule public LocalServerRule server = new LocalServerRule();
    private final Context mApp = RuntimeEnvironment.getApplication();

    /** A stand-in sensor bound on this phone as Device Center leaves it (after the wizard), measuring PSI 30. */
    private FakeAirSensor bind(String mac, String name) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SharedPreferences global = mApp.getSharedPreferences("GLOBAL", 0);
        Set<String> macs = new HashSet<String>(global.getStringSet("BleAddresses", new HashSet<String>()));
        macs.add(mac);
        global.edit().putBoolean("OOBE", true).putStringSet("BleAddresses", macs).commit();
        mApp.getSharedPreferences("DEVICE_" + mac, 0).edit().putBoolean("bind", true).putString("name", name).commit();
        FakeAirSensor sensor = new FakeAirSensor(mac, "Air Mentor Pro");
        sensor.measure(new FakeAirSensor.Reading(System.currentTimeMillis() / 1000, 12, 20, 600, 150, 24.5, 45, 30));
        return sensor;
    }

    private static HomeActivity launchHome() {
        HomeActivity home = AndroidHost.launch(HomeActivity.class, null);
        AndroidHost.idle(Duration.ofSeconds(20));
        return home;
    }

    /** Opens the drawer entry with the given command, as a tap on its row does. */
    private static void drawer(HomeActivity home, String command) {
        ListView menu = (ListView) home.findViewById(R.id.lsv_drawer_menu);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            Object item = menu.getAdapter().getItem(i);
            if (item instanceof HomeActivity.AirPlanMenu && command.equals(((HomeActivity.AirPlanMenu) item).command)) {
                menu.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no drawer entry " + command);
    }

    /** Add event on the sensor, set it 30 min back, save; Events lists it; the refresh computes and pushes its effect. */
    @Test
    public void eventAddedListedAndItsEffectPushed() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        FakeAirSensor sensor = bind(MAC, "Kitchen");
        sensor.addRecord(new FakeAirSensor.Reading(now - 50 * 60, 40, 50, 900, 300, 25, 50, 60));
        sensor.addRecord(new FakeAirSensor.Reading(now - 10 * 60, 10, 20, 500, 100, 25, 50, 20));
        HomeActivity home = launchHome();

        home.findViewById(R.id.home_button_add_event).performClick();
        EventEditorActivity editor = (EventEditorActivity) AndroidHost.follow(home);
        assertEquals(MAC, editor.getIntent().getStringExtra("macAddress"));
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis((now - 30 * 60) * 1000);
        editor.findViewById(R.id.event_editor_date_value).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        editor.findViewById(R.id.event_editor_time_value).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((EditText) editor.findViewById(R.id.event_editor_description_value)).setText("window open");
        editor.findViewById(R.id.event_editor_function_save).performClick();
        assertTrue(editor.isFinishing());

        drawer(home, "Events");
        EventListActivity events = (EventListActivity) AndroidHost.follow(home);
        ListView list = (ListView) events.findViewById(R.id.event_list);
        LocalServerRule.await(() -> list.getAdapter().getCount() == 1);
        assertEquals(MAC, ((AQXEvent) list.getAdapter().getItem(0)).getMacAddress());

        // the refresh and the push each run every 10 minutes; an update stamped in the second of the last push
        // goes with a later one (the looper's minutes pass faster than the clock's seconds here). Each round
        // gives the pushes in flight real time to be answered.
        for (int i = 0; i < 30 && effectPushed() == null; i++) {
            AndroidHost.idle(Duration.ofMinutes(10));
            for (int wait = 0; wait < 50 && effectPushed() == null; wait++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        }
        JSONObject pushed = effectPushed();
        assertEquals(MAC, pushed.getString("macAddress"));
        assertEquals(40, new JSONObject(pushed.getString("performanceBefore")).getDouble("pm25"), 0.01);
        assertEquals(10, new JSONObject(pushed.getString("performanceAfter")).getDouble("pm25"), 0.01);
    }

    /** The last user event pushed to the server with its effect, or null. */
    private JSONObject effectPushed() {
        JSONObject last = null;
        for (JSONObject e : server.servers.pushed("/services/pushUserEvent.php")) {
            if (e.optString("performanceAfter").contains("pm25")) last = e;
        }
        return last;
    }

    /** PSI in a band whose dialog is off: no recommend button; in a band whose dialog is on: it opens that band's advice. */
    @Test
    public void recommendShowsAtDialogLevels() throws Exception {
        FakeAirSensor sensor = bind(MAC, "Kitchen");
        HomeActivity home = launchHome();
        View recommend = home.findViewById(R.id.home_focus_button_recommend);
        assertEquals(View.INVISIBLE, recommend.getVisibility());

        sensor.measure(new FakeAirSensor.Reading(System.currentTimeMillis() / 1000, 60, 80, 1200, 400, 25, 50, 120));
        AndroidHost.idle(Duration.ofSeconds(5));
        assertEquals(View.VISIBLE, recommend.getVisibility());
        recommend.performClick();
        Activity advice = AndroidHost.follow(home);
        assertTrue(advice instanceof RecommendActivity);
        assertEquals("Kitchen\nIAQ 120", ((TextView) advice.findViewById(R.id.recommended_topic)).getText().toString());
        assertEquals(mApp.getResources().getStringArray(R.array.recommend_string_aqi)[2],
                ((TextView) advice.findViewById(R.id.recommended_events)).getText().toString());
    }

    /**
     * AutoPlay on (the drawer's Others group, shown with AirMentor.debug): the timer's random steps page the pager,
     * step the chart's range, open Knowledge and turn the wheel; the picture demo scrolls the pictures and hands back.
     */
    @Test
    public void autoPlayStepsAndPictureDemoHandsBack() throws Exception {
        bind(MAC, "Kitchen");
        bind("AA:BB:CC:DD:EE:02", "Bedroom");
        File storage = Environment.getExternalStorageDirectory();
        new File(storage, "AirMentor.debug").createNewFile();
        File folder = new File(storage, "AirMentorPicDemo");
        folder.mkdirs();
        for (int i = 0; i < 3; i++) {
            try (FileOutputStream out = new FileOutputStream(new File(folder, i + ".png"))) {
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // the service sets the storage folder the debug flag and pictures are looked for in; an earlier opening
        // of the app started it with this broadcast
        mApp.sendBroadcast(new Intent("com.coasia.airmentor.service.APP_START"));
        AndroidHost.idle(Duration.ofSeconds(1));
        HomeActivity home = launchHome();
        drawer(home, "AutoPlay");

        ViewPager pager = (ViewPager) home.findViewById(R.id.home_pager);
        AirPlanWheelView wheel = (AirPlanWheelView) home.findViewById(R.id.airplan_home_wheel);
        View pictures = home.findViewById(R.id.layout_pic_demo);
        View general = home.findViewById(R.id.layout_general);
        Set<String> seen = new HashSet<String>();
        Set<String> all = new HashSet<String>(Arrays.asList("page", "chart", "knowledge", "wheel", "pictures", "back", "resumed"));
        for (int tick = 0; tick < 600 && !seen.equals(all); tick++) {
            int page = pager.getCurrentItem();
            Object focus = wheel.getCurrentFocus();
            int range = shownRange(pager);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(HomeActivity.AUTO_RUNNABLE_TIMER));
            Intent started = shadowOf(home).getNextStartedActivity();
            if (started != null && started.getComponent().getClassName().equals(KnowledgeCenterActivity.class.getName())) seen.add("knowledge");
            if (pager.getCurrentItem() > page) seen.add("page");
            if (pager.getCurrentItem() == page && wheel.getCurrentFocus() == focus && range != 0 && shownRange(pager) != range) seen.add("chart");
            if (wheel.getCurrentFocus() != focus) seen.add("wheel");
            if (pictures.getVisibility() == View.VISIBLE && pictures.getScrollX() > 0) seen.add("pictures");
            if (seen.contains("back") && (pager.getCurrentItem() != page || wheel.getCurrentFocus() != focus)) seen.add("resumed");
            if (seen.contains("pictures") && pictures.getVisibility() != View.VISIBLE && general.getVisibility() == View.VISIBLE) seen.add("back");
        }
        assertEquals(all, seen);
        drawer(home, "AutoPlay");   // off again: the flag is static
    }

    /** The range checked on the chart page shown, 0 on the home page. */
    private static int shownRange(ViewPager pager) {
        Fragment fragment = ((HomeActivity.AirPlanPagerHomeAdapter) pager.getAdapter()).getCurrentFragment();
        return fragment instanceof AirPlanChartFragment && fragment.getView() != null
                ? ((RadioGroup) fragment.getView().findViewById(R.id.airplan_chart_range)).getCheckedRadioButtonId() : 0;
    }

    /** Turning the device opens the focused sensor's charts in landscape; turning back returns home. */
    @Test
    public void turningOpensLandscapeChartsAndBack() {
        bind(MAC, "Kitchen");
        Activity landscape = turn(launchHome(), "+land");
        assertTrue(landscape instanceof HomeActivityLandscape);
        assertEquals(MAC, landscape.getIntent().getStringExtra("macAddress"));
        assertEquals(6, ((ViewPager) landscape.findViewById(R.id.home_pager_landscape)).getAdapter().getCount());
        assertTrue(turn(landscape, "+port") instanceof HomeActivity);
    }

    /** With no sensor the landscape screen shows the outdoor site's 8 chart pages. */
    @Test
    public void turningWithoutSensorShowsOutdoorCharts() {
        mApp.getSharedPreferences("GLOBAL", 0).edit().putBoolean("OOBE", true).commit();
        Activity landscape = turn(launchHome(), "+land");
        assertEquals(8, ((ViewPager) landscape.findViewById(R.id.home_pager_landscape)).getAdapter().getCount());
    }

    /** Turns the device (a configuration change the activity handles itself) and follows the screen it opens. */
    private Activity turn(Activity activity, String orientation) {
        RuntimeEnvironment.setQualifiers(orientation);
        activity.onConfigurationChanged(new Configuration(mApp.getResources().getConfiguration()));
        assertTrue(activity.isFinishing());
        return AndroidHost.follow(activity);
    }
}
