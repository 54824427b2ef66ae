/*
 * Registers a receiver that counts SYNC_MESSAGES_FROM_SERVER broadcasts and seeds two messages on
 * the LocalServerRule server. It then runs AirPlanServer.syncMessagesFromServer and waits for
 * exactly one broadcast. Finally it checks through ServerMessage.getUnreadCount that both messages
 * were stored as unread.
 */
package com.evtavo.airmentor.server;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.evtavo.airmentor.database.AirPlanDatabaseHelper;
import com.evtavo.airmentor.database.ServerMessage;
import com.evtavo.airmentor.util.Messages;
import com.evtavo.testutil.LocalServerRule;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The message sync HomeActivity starts on resume, against the servers' stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AirPlanServerTest {
    @Rule public LocalServerRule server = new LocalServerRule();

    private final Context mContext = RuntimeEnvironment.getApplication();
    private int mSyncs;
    private int mUnread = -1;

    @Test
    public void messageSyncFillsUnreadCount() throws Exception {
        // Registered before the sync starts so its completion broadcast cannot be missed; mSyncs
        // counts each one.
        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mSyncs++;
            }
        }, new IntentFilter(Messages.SYNC_MESSAGES_FROM_SERVER));
        server.servers.addMessage("Filter", "Time to change the filter");
        server.servers.addMessage("Update", "New firmware");

        AirPlanServer.syncMessagesFromServer(mContext);
        LocalServerRule.await(() -> mSyncs == 1);
        assertEquals(2, unreadCount());
    }

    private int unreadCount() throws InterruptedException {
        // Reset to the -1 sentinel so the wait below ends only once this query's callback has
        // written a count; failure() leaves it at -1.
        mUnread = -1;
        ServerMessage.getUnreadCount(mContext, new AirPlanDatabaseHelper.AsyncQueryCallback() {
            @Override
            public void success(JSONArray rows) {
                // The first row carries the count; optInt gives 0 when the column is absent.
                mUnread = rows.optJSONObject(0).optInt("unreadCount");
            }

            @Override
            public void failure() {
            }
        });
        LocalServerRule.await(() -> mUnread >= 0);
        return mUnread;
    }
}
