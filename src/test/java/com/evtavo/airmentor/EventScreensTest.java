/*
 * Checks the event editor and the event list against the app's tblEvent table, reached through
 * AirPlanDatabaseHelper with the application context. One test fills the editor's type spinner and
 * description for a MAC passed as an intent extra, saves, and reads the stored row back with SQL.
 * The other inserts a row directly with JSON before/after values and reads the effect text that
 * the list's first row renders.
 */
package com.evtavo.airmentor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evtavo.airmentor.database.AirPlanDatabaseHelper;
import com.evtavo.testutil.LocalServerRule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EventScreensTest {

    /** The editor saves a new event of the chosen type and description for the sensor it was opened for. */
    @Test
    public void editorSavesEventForSensor() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventEditorActivity.class)
                .putExtra("macAddress", "AA:BB:CC:DD:EE:01");
        EventEditorActivity activity = Robolectric.buildActivity(EventEditorActivity.class, intent).setup().get();
        ((Spinner) activity.findViewById(R.id.event_editor_icon_selector)).setSelection(2);
        ((EditText) activity.findViewById(R.id.event_editor_description_value)).setText("new fern");
        activity.findViewById(R.id.event_editor_function_save).performClick();

        assertTrue(activity.isFinishing());
        // The row is selected by the MAC from the intent, which shows the editor tied the event to
        // the sensor it was opened for.
        try (Cursor c = AirPlanDatabaseHelper.getDatabase(activity).getReadableDatabase().rawQuery(
                "SELECT type, description, issueDatetime FROM tblEvent WHERE macAddress=?",
                new String[] { "AA:BB:CC:DD:EE:01" })) {
            assertTrue(c.moveToFirst());
            assertEquals(2, c.getInt(0));
            assertEquals("new fern", c.getString(1));
            // The issue time is stored in seconds; being within 120 s of now means the editor
            // stamped the current time, since no date or time was picked.
            assertTrue(Math.abs(c.getLong(2) - System.currentTimeMillis() / 1000) < 120);
        }
    }

    /** The list shows a stored event with the before/after averages of its effect. */
    @Test
    public void listShowsEventEffect() throws Exception {
        ContentValues values = new ContentValues();
        values.put("macAddress", "AA:BB:CC:DD:EE:01");
        values.put("type", 0);
        values.put("issueDatetime", 1700000000L);
        // The performance columns hold JSON text, and the list formats their pm25 fields as
        // doubles, so 30 shows as "30.0" and 10.5 as "10.5".
        values.put("performanceBefore", "{\"count\":5,\"pm25\":30}");
        values.put("performanceAfter", "{\"count\":5,\"pm25\":10.5}");
        AirPlanDatabaseHelper.getDatabase(RuntimeEnvironment.getApplication()).getWritableDatabase()
                .insert("tblEvent", null, values);

        ActivityController<EventListActivity> controller = Robolectric.buildActivity(EventListActivity.class).setup();
        final ListView list = (ListView) controller.get().findViewById(R.id.event_list);
        // The list fills asynchronously, so the test polls until the adapter holds the single row
        // instead of asserting right after setup.
        LocalServerRule.await(() -> list.getAdapter().getCount() == 1);
        // Passing a null convertView makes the adapter build a fresh row view, whose text can be
        // read without laying out the list.
        TextView effect = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.list_event_trend_text);
        assertEquals("PM2.5: before 30.0, after 10.5", effect.getText().toString());
    }
}
