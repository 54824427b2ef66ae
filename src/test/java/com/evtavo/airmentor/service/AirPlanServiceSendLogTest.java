/*
 * Builds AirPlanService with Robolectric, gives it a main-looper mLogHandler and stores 30 sensor
 * rows, 30 connect states and one event for a single device. mSendLog then runs twice against the
 * LocalServerRule server. In maintenance mode each push endpoint is requested once and no GLOBAL
 * marker may move. With maintenance off, the markers must end at the newest stored row of each
 * table.
 */
package com.evtavo.airmentor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import com.evtavo.airmentor.database.AirPlanDatabaseHelper;
import com.evtavo.airmentor.util.Utils;
import com.evtavo.data.provider.AQXCondition;
import com.evtavo.data.provider.AQXEvent;
import com.evtavo.testutil.LocalServerRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The service's send-log loop (mSendLog) pushes sensor rows, connect states and user events to the
 * servers' stand-in and advances each GLOBAL marker only when the server answers RET_OK.
 */
@RunWith(RobolectricTestRunner.class)
public class AirPlanServiceSendLogTest {
    private static final String[] PUSHES = {"/services/pushAQXConditions.php",
            "/services/pushConnectStatus.php", "/services/pushUserEvent.php"};

    @Rule public LocalServerRule server = new LocalServerRule();

    private AirPlanService mService;
    private Context mContext;
    private SharedPreferences mGlobal;

    @Before
    public void storeLogs() {
        mService = Robolectric.buildService(AirPlanService.class).create().get();
        ReflectionHelpers.setField(mService, "mLogHandler", new Handler(Looper.getMainLooper()));
        mContext = mService.getApplicationContext();
        mGlobal = mContext.getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS);
        // The loop pushes sensor rows and connect states only once 30 have gathered.
        for (int i = 0; i < 30; i++) {
            AQXCondition condition = new AQXCondition();
            // Rows one minute apart in milliseconds with PM2.5 values 10 to 39; connect states
            // alternate, starting with connect.
            condition.setPublishTimeTick(1700000000000L + i * 60000L);
            condition.setPM25(10 + i);
            AirPlanDatabaseHelper.persistent(condition, "AA:BB:CC:DD:EE:FF", null, mContext);
            AirPlanDatabaseHelper.persistentConnectStatus("AA:BB:CC:DD:EE:FF", null, i % 2 == 0 ? "connect" : "disconnect", mContext);
        }
        AQXEvent event = new AQXEvent();
        event.setMacAddress("AA:BB:CC:DD:EE:FF");
        event.setDescription("window opened");
        AirPlanDatabaseHelper.persistent(event, mContext);
    }

    @Test
    public void pushesAdvanceMarkersOnlyOnRetOk() throws Exception {
        server.servers.setMaintenance(true);
        mService.mSendLog.run();
        // Each push endpoint is asked exactly once while the server is in maintenance mode.
        LocalServerRule.await(() -> server.servers.requests(PUSHES[0]) == 1
                && server.servers.requests(PUSHES[1]) == 1 && server.servers.requests(PUSHES[2]) == 1);
        // An extra half-second wait, so any late marker write would have happened before the
        // markers are checked.
        long settle = System.currentTimeMillis() + 500;
        LocalServerRule.await(() -> System.currentTimeMillis() > settle);
        // -1 is the default latestLogId; the other two markers must not even exist yet.
        assertEquals("-1", mGlobal.getString("latestLogId", "-1"));
        assertFalse(mGlobal.contains("latestConnectStatusPublishTime"));
        assertFalse(mGlobal.contains("latestEventUpdatedTime"));

        server.servers.setMaintenance(false);
        mService.mSendLog.run();
        // Waits until all three markers have moved off their unset state.
        LocalServerRule.await(() -> mGlobal.contains("latestConnectStatusPublishTime")
                && mGlobal.contains("latestEventUpdatedTime") && !"-1".equals(mGlobal.getString("latestLogId", "-1")));

        // latestLogId holds the largest _id of tblAQX, as a string.
        assertEquals(String.valueOf(max("_id", "tblAQX")), mGlobal.getString("latestLogId", ""));
        assertEquals(30, server.servers.pushed(PUSHES[0]).size());
        // The connect-status marker is an ISO 8601 time; converted to seconds it equals the newest
        // createDatetime, so that column holds epoch seconds.
        assertEquals(max("createDatetime", "tblConnnectStatus"), seconds(mGlobal.getString("latestConnectStatusPublishTime", "")));
        // At least 30, so connect states beyond the ones stored here do not fail the check.
        assertTrue(server.servers.pushed(PUSHES[1]).size() >= 30);
        assertEquals(max("updateDatetime", "tblEvent"), seconds(mGlobal.getString("latestEventUpdatedTime", "")));
        // The event's description arrives unchanged.
        assertEquals("window opened", server.servers.pushed(PUSHES[2]).get(0).getString("description"));
    }

    private long max(String column, String table) {
        try (Cursor cursor = AirPlanDatabaseHelper.getDatabase(mContext).getReadableDatabase()
                .rawQuery("SELECT MAX(" + column + ") FROM " + table, null)) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    private static long seconds(String iso8601) throws Exception {
        // Dividing the parsed milliseconds by 1000 drops any sub-second part, e.g. 1700000000999
        // becomes 1700000000.
        return Utils.ISO8601Format.parse(iso8601).getTime() / 1000;
    }
}
