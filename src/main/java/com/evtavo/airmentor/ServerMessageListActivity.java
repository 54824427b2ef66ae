/*
 * Loads the server messages once in onCreate through ServerMessage.query and fills an adapter with
 * the raw JSON rows. Tapping a row opens a dialog with the message's title and content. If the
 * message was unread, it is marked read in the database and also in its in-memory JSON. The
 * adapter then redraws from that same JSON, so the row looks read without a second query.
 */
package com.evtavo.airmentor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evtavo.airmentor.database.AirPlanDatabaseHelper;
import com.evtavo.airmentor.database.ServerMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The messages synced from the server, newest first, the unread ones marked. Opening one shows
 * it and marks it read, so the home screen's badge drops when it resumes.
 */
public class ServerMessageListActivity extends Activity {
    private static final String TAG = "ServerMessageListActivity";

    /** Rows of tblServerMessage as ServerMessage.query hands them over. */
    private MessageAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_messages);
        mAdapter = new MessageAdapter(this);
        ListView listView = (ListView) findViewById(R.id.listview_server_messages);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem returns the same JSONObject the adapter holds, so openMessage's edit to
                // it is what getView shows next.
                openMessage(mAdapter.getItem(position));
            }
        });

        // Runs only in onCreate. Read state shown after returning to this screen comes from the
        // in-place edit in openMessage, not from a reload.
        ServerMessage.query(this, new AirPlanDatabaseHelper.AsyncQueryCallback() {
            @Override
            public void success(JSONArray rows) {
                List<JSONObject> messages = new ArrayList<JSONObject>();
                for (int i = 0; i < rows.length(); i++) {
                    messages.add(rows.optJSONObject(i));
                }
                // The adapter is still empty here, and the callback runs on the main thread, so
                // adding rows directly is allowed.
                mAdapter.addAll(messages);
            }

            @Override
            public void failure() {
                Log.e(TAG, "query messages failed");
            }
        });
    }

    /** Shows the message and marks it read. */
    void openMessage(JSONObject message) {
        // A null listener means the close button only dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle(message.optString("title"))
                .setMessage(message.optString("content"))
                .setPositiveButton(R.string.button_close, null)
                .show();
        // optInt gives 0 when the key is absent, so a row without isRead counts as unread,
        // matching the column's default of 0.
        if (message.optInt("isRead") == 0) {
            // Runs only once per message, because the in-memory isRead becomes 1 right after.
            ServerMessage.markRead(this, message.optLong("_id"));
            try {
                // Updates the JSON held by the adapter so that getView draws this row as read.
                message.put("isRead", 1);
            } catch (JSONException ex) {
                // a fixed key and an int are always valid
            }
            // Redraws the visible rows so the icon and bold title reflect the change.
            mAdapter.notifyDataSetChanged();
        }
    }

    /** item_server_message rows: the read icon only on unread ones, their title in bold. */
    static class MessageAdapter extends ArrayAdapter<JSONObject> {
        MessageAdapter(Context context) {
            super(context, R.layout.item_server_message);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // With a recycled view, both the icon's visibility and the typeface are set for both
            // cases below, so no earlier row's state remains.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.item_server_message, parent, false);
            JSONObject message = getItem(position);
            boolean unread = message.optInt("isRead") == 0;
            // INVISIBLE rather than GONE keeps the icon's space, so titles line up whether a
            // message is read or not.
            view.findViewById(R.id.list_read_icon).setVisibility(unread ? View.VISIBLE : View.INVISIBLE);
            TextView title = (TextView) view.findViewById(R.id.list_title);
            title.setText(message.optString("title"));
            title.setTypeface(null, unread ? Typeface.BOLD : Typeface.NORMAL);
            // publishDatetime is stored in seconds. A row without it shows 0, which is the epoch.
            Date published = new Date(message.optLong("publishDatetime") * 1000);
            ((TextView) view.findViewById(R.id.list_issueDatetime)).setText(
                    DateFormat.getDateFormat(getContext()).format(published) + " "
                            + DateFormat.getTimeFormat(getContext()).format(published));
            return view;
        }
    }
}
