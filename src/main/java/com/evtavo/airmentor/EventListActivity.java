/*
 * Lists every stored event on each resume. asyncQuery reads tblEvent in the background, and each
 * returned JSON row is turned into an AQXEvent with AirPlanDatabaseHelper.toObject. The adapter's
 * contents are then replaced. Each row shows the type name looked up in R.array.event_type, the
 * description, and the issue time converted from seconds. Under these, formatEffect builds one
 * line per measure present in both the before and after performance JSON.
 */
package com.evtavo.airmentor;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evtavo.airmentor.database.AirPlanDatabaseHelper;
import com.evtavo.data.provider.AQXEvent;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The stored user events (tblEvent), newest first, each with its type, time and before/after
 * effect on the sensor's readings (the averages AQXEvent.refreshPerformance stored).
 */
public class EventListActivity extends Activity {
    private static final String TAG = "EventListActivity";

    /** The measures shown in the effect, as keyed in the performance JSON, with their labels. */
    private static final String[] MEASURES = { "pm25", "pm100", "co2", "voc", "temperature", "humidity" };
    /**
     * Matched to MEASURES by index. formatEffect reads both arrays with the same i, bounded by
     * MEASURES.length, so both must keep the same length and order.
     */
    private static final int[] MEASURE_NAMES = { R.string.aqx_condition_data_pm25, R.string.aqx_condition_data_pm100,
            R.string.aqx_condition_data_co2, R.string.aqx_condition_data_voc,
            R.string.aqx_condition_data_temperature, R.string.aqx_condition_data_humidity };

    /**
     * Created once in onCreate and refilled on every resume.
     */
    private EventAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_list);
        mAdapter = new EventAdapter(this);
        ((ListView) findViewById(R.id.event_list)).setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        // Rows are sorted newest issue time first. Events with the same issue time are ordered by
        // higher _id, so the later-inserted one comes first.
        super.onResume();
        // on resume, so an event saved in the editor or refreshed by the service shows
        AirPlanDatabaseHelper.asyncQuery(this, "tblEvent", null, null, null, null, null,
                "issueDatetime DESC,_id DESC", null, new AirPlanDatabaseHelper.AsyncQueryCallback() {
                    @Override
                    public void success(JSONArray rows) {
                        List<AQXEvent> events = new ArrayList<AQXEvent>();
                        for (int i = 0; i < rows.length(); i++) {
                            // A column that is NULL is missing from the row JSON, so toObject
                            // falls back to defaults: type 0, and null for the performance
                            // objects.
                            AQXEvent event = new AQXEvent();
                            AirPlanDatabaseHelper.toObject(rows.optJSONObject(i), event);
                            events.add(event);
                        }
                        // Clearing first means repeated resumes replace the rows instead of
                        // duplicating them. This callback runs on the main thread, so touching the
                        // adapter here is allowed.
                        mAdapter.clear();
                        mAdapter.addAll(events);
                    }

                    @Override
                    public void failure() {
                        // The list keeps whatever it showed before.
                        Log.e(TAG, "query tblEvent failed");
                    }
                });
    }

    /** One line per measure known both before and after the event; empty before the first refresh. */
    static String formatEffect(Context context, AQXEvent event) {
        JSONObject before = event.getPerformanceBefore();
        JSONObject after = event.getPerformanceAfter();
        StringBuilder text = new StringBuilder();
        // The null checks sit in the loop condition, so an event with no before or after object
        // loops zero times and returns "".
        for (int i = 0; before != null && after != null && i < MEASURES.length; i++) {
            // A measure missing on either side is skipped. For example, a before object with pm25
            // and co2 and an after object with only pm25 give a single pm25 line.
            if (before.has(MEASURES[i]) && after.has(MEASURES[i])) {
                // The newline goes only between lines, so the text never ends with a blank line.
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(context.getString(R.string.event_comparision_formatter,
                        context.getString(MEASURE_NAMES[i]), before.optDouble(MEASURES[i]), after.optDouble(MEASURES[i])));
            }
        }
        return text.toString();
    }

    /** item_event_list rows. */
    static class EventAdapter extends ArrayAdapter<AQXEvent> {
        /**
         * Read once per adapter rather than once per row.
         */
        private final String[] mTypeNames;

        EventAdapter(Context context) {
            super(context, R.layout.item_event_list);
            mTypeNames = context.getResources().getStringArray(R.array.event_type);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused. Every text below is set on every call, so a reused row
            // never keeps the previous event's values.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.item_event_list, parent, false);
            AQXEvent event = getItem(position);
            // A negative or out-of-range type shows "" instead of throwing.
            String type = event.getType() >= 0 && event.getType() < mTypeNames.length ? mTypeNames[event.getType()] : "";
            // A null or empty description shows the type alone. Otherwise the row shows "type:
            // description".
            String description = event.getDescription();
            ((TextView) view.findViewById(R.id.list_event_type_name)).setText(
                    description == null || description.length() == 0 ? type : type + ": " + description);
            // Stored seconds are turned back into milliseconds for Date.
            Date issued = new Date(event.getIssueDatetime() * 1000);
            ((TextView) view.findViewById(R.id.list_event_issueDatetime)).setText(
                    DateFormat.getDateFormat(getContext()).format(issued) + " "
                            + DateFormat.getTimeFormat(getContext()).format(issued));
            ((TextView) view.findViewById(R.id.list_event_trend_text)).setText(formatEffect(getContext(), event));
            return view;
        }
    }
}
