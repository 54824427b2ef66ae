/*
 * Stores two server messages and follows the read flow through the message list. The list fills
 * asynchronously and shows the newer message first, with its unread icon. Clicking that row opens
 * a dialog showing the message content. Afterwards the row's icon is hidden and the database's
 * unread count falls from two to one.
 */
package com.evtavo.airmentor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.ListView;

import com.evtavo.airmentor.database.AirPlanDatabaseHelper;
import com.evtavo.airmentor.database.ServerMessage;
import com.evtavo.testutil.LocalServerRule;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ServerMessageListActivityTest {

    /** Newest first and marked unread; opening it shows it and lowers the unread count. */
    @Test
    public void openingNewestMessageMarksItRead() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // org.json accepts the unquoted keys and single quotes; message 2 has the later
        // publishDatetime, so it should head the list.
        ServerMessage.updateFromJSON(app, new JSONArray(
                "[{id:1,title:'Old',content:'old news',publishDatetime:1000},"
                        + "{id:2,title:'New',content:'filter due',publishDatetime:2000}]"));

        ServerMessageListActivity activity = Robolectric.buildActivity(ServerMessageListActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.listview_server_messages);
        // The adapter fills only after the query answers, so the test polls instead of reading the
        // count at once.
        LocalServerRule.await(() -> list.getAdapter().getCount() == 2);
        assertEquals("New", ((JSONObject) list.getAdapter().getItem(0)).getString("title"));
        // A freshly built row view for position 0 reflects the current read state without
        // depending on the list's own laid-out children.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.list_read_icon).getVisibility());

        shadowOf(list).performItemClick(0);

        assertEquals("filter due", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        row = list.getAdapter().getView(0, null, list);
        assertEquals(View.INVISIBLE, row.findViewById(R.id.list_read_icon).getVisibility());
        // -1 marks "no answer yet"; the anonymous callback writes through the array because it
        // cannot assign a local.
        final int[] unread = { -1 };
        ServerMessage.getUnreadCount(app, new AirPlanDatabaseHelper.AsyncQueryCallback() {
            public void success(JSONArray rows) { unread[0] = rows.optJSONObject(0).optInt("unreadCount"); }
            public void failure() { }
        });
        LocalServerRule.await(() -> unread[0] >= 0);
        // One of the two messages is still unread after opening the other.
        assertEquals(1, unread[0]);
    }
}
