/*
 * Builds one user event from a type spinner, date and time pickers and a description field, then
 * stores it when Save is tapped. Both pickers edit the single Calendar mIssueTime in place, and
 * showIssueTime redraws both labels after every change. save turns the chosen moment into epoch
 * seconds and writes the row through AirPlanDatabaseHelper.persistent on the main thread. Cancel
 * closes the screen without writing anything.
 */
package com.evtavo.airmentor;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.evtavo.airmentor.database.AirPlanDatabaseHelper;
import com.evtavo.data.provider.AQXEvent;

import java.util.Calendar;

/**
 * A new user event on the sensor of the "macAddress" extra: its type (index into
 * R.array.event_type), date and time (now unless changed) and description, saved to tblEvent.
 * The service's periodic refresh later computes the event's before/after effect.
 */
public class EventEditorActivity extends Activity {
    private static final String TAG = "EventEditorActivity";

    private String mMacAddress;
    /**
     * Set to the moment the activity is built. A date change keeps the time of day and a time
     * change keeps the date, because both edit this one instance.
     */
    private final Calendar mIssueTime = Calendar.getInstance();
    private Spinner mTypeSelector;
    private TextView mDateValue;
    private TextView mTimeValue;
    private EditText mDescription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_editor);
        // May be null. persistent then stores "" as the event's macAddress.
        mMacAddress = getIntent().getStringExtra("macAddress");

        mTypeSelector = (Spinner) findViewById(R.id.event_editor_icon_selector);
        // The items come in the array's order, so the selected position is the event's type number
        // that save stores.
        ArrayAdapter<CharSequence> types = ArrayAdapter.createFromResource(this, R.array.event_type,
                android.R.layout.simple_spinner_item);
        types.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mTypeSelector.setAdapter(types);

        mDescription = (EditText) findViewById(R.id.event_editor_description_value);
        mDateValue = (TextView) findViewById(R.id.event_editor_date_value);
        mTimeValue = (TextView) findViewById(R.id.event_editor_time_value);
        // Called before any listener is set, so both labels show the opening time right away.
        showIssueTime();

        mDateValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(EventEditorActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        // DatePicker and Calendar both count months from 0, so the month passes
                        // straight through. Hour, minute and second are left as they were.
                        mIssueTime.set(year, month, day);
                        showIssueTime();
                    }
                }, mIssueTime.get(Calendar.YEAR), mIssueTime.get(Calendar.MONTH),
                        mIssueTime.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        mTimeValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TimePickerDialog(EventEditorActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        // Seconds and milliseconds keep their values from construction. For
                        // example, 10:15:42 becomes 09:30:42 after 09:30 is picked.
                        mIssueTime.set(Calendar.HOUR_OF_DAY, hour);
                        mIssueTime.set(Calendar.MINUTE, minute);
                        showIssueTime();
                    }
                }, mIssueTime.get(Calendar.HOUR_OF_DAY), mIssueTime.get(Calendar.MINUTE),
                        DateFormat.is24HourFormat(EventEditorActivity.this)).show();
            }
        });

        findViewById(R.id.event_editor_function_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.event_editor_function_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // save writes synchronously on this thread, so the row exists before finish(). A
                // query that EventListActivity starts later therefore finds it.
                save();
                finish();
            }
        });
    }

    private void showIssueTime() {
        // Both labels use the user's locale and system date and time formats.
        mDateValue.setText(DateFormat.getDateFormat(this).format(mIssueTime.getTime()));
        mTimeValue.setText(DateFormat.getTimeFormat(this).format(mIssueTime.getTime()));
    }

    /** Stores the new event in tblEvent (persistent gives it its id and updateDatetime). */
    void save() {
        AQXEvent event = new AQXEvent();
        event.setMacAddress(mMacAddress);
        // EventListActivity maps this index back to a name and shows "" for any value outside the
        // array.
        event.setType(mTypeSelector.getSelectedItemPosition());
        event.setDescription(mDescription.getText().toString());
        // Milliseconds are divided down to whole seconds, and the fraction is dropped. The list
        // multiplies by 1000 again to display the time.
        event.setIssueDatetime(mIssueTime.getTimeInMillis() / 1000);
        // Logs what persistent returns, which is the event's id after storing.
        Log.i(TAG, "event saved: " + AirPlanDatabaseHelper.persistent(event, this));
    }
}
