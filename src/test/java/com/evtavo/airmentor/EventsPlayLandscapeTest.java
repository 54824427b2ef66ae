package com.evtavo.airmentor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.database.Cursor;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evtavo.airmentor.database.AirPlanDatabaseHelper;
import com.evtavo.standin.device.FakeAirSensor;
import com.evtavo.standin.host.AndroidHost;
import com.evtavo.testutil.LocalServerRule;

import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventsPlayLandscapeTest {
    private static final String MAC = "AA:BB:CC:DD:EE:01";
    @Rule public LocalServerRule server = new LocalServerRule();
    private final Context mApp = RuntimeEnvironment.getApplication();

    private FakeAirSensor boundSensor(int psi) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        mApp.getSharedPreferences("GLOBAL", 0).edit().putBoolean("OOBE", true)
                .putStringSet("BleAddresses", Collections.singleton(MAC)).commit();
        mApp.getSharedPreferences("DEVICE_" + MAC, 0).edit().putBoolean("bind", true).putString("name", "Kitchen").commit();
        FakeAirSensor sensor = new FakeAirSensor(MAC, "Air Mentor Pro");
        sensor.measure(new FakeAirSensor.Reading(System.currentTimeMillis() / 1000, 12, 20, 600, 150, 24.5, 45, psi));
        return sensor;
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
        FakeAirSensor sensor = boundSensor(30);
        sensor.addRecord(new FakeAirSensor.Reading(now - 50 * 60, 40, 50, 900, 300, 25, 50, 60));
        sensor.addRecord(new FakeAirSensor.Reading(now - 10 * 60, 10, 20, 500, 100, 25, 50, 20));
        HomeActivity home = AndroidHost.launch(HomeActivity.class, null);
        AndroidHost.idle(Duration.ofSeconds(20));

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

        AndroidHost.idle(Duration.ofMinutes(21));
        LocalServerRule.await(() -> server.servers.pushed("/services/pushUserEvent.php").stream()
                .anyMatch(e -> e.optString("performanceAfter").contains("pm25")));
        JSONObject pushed = null;
        for (JSONObject e : server.servers.pushed("/services/pushUserEvent.php")) pushed = e;
        System.out.println("PROBE " + pushed);
        assertEquals(MAC, pushed.getString("macAddress"));
        assertEquals(40, new JSONObject(pushed.getString("performanceBefore")).getDouble("pm25"), 0.01);
        assertEquals(10, new JSONObject(pushed.getString("performanceAfter")).getDouble("pm25"), 0.01);
    }

    /** PSI in a band whose dialog is off: no recommend button; in a band whose dialog is on: it opens that band's advice. */
    @Test
    public void recommendShowsAtDialogLevels() throws Exception {
        FakeAirSensor sensor = boundSensor(30);
        HomeActivity home = AndroidHost.launch(HomeActivity.class, null);
        AndroidHost.idle(Duration.ofSeconds(20));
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
}
