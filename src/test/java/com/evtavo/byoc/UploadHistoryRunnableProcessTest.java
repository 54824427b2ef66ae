/*
 * Tests history upload, where each stored row is reported as a history event and the task is then
 * finished. signIn creates and initialises a client, signs in a test account, and drains the main
 * looper. It then empties the list EventReportApi keeps, so each test counts only its own reports.
 * mOnTaskDone records the finishing thread and tag and counts progress calls. The first test goes
 * through BYOC.processSensorHistory and its queue, while the second runs
 * UploadHistoryRunnableProcess directly on the test thread.
 */
package com.evtavo.byoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.acer.aop.accounts.SignInActivity;
import com.acer.aop.httpclient.EventReportApi;
import com.acer.aop.serviceclient.CcdiClient;
import com.evtavo.testutil.LocalServerRule;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** History upload: each stored row reported as a history event, then the task finished. */
@RunWith(RobolectricTestRunner.class)
public class UploadHistoryRunnableProcessTest {

    private CcdiClient mClient;
    /**
     * A copy-on-write list, because onFinish can run on a worker thread while the test thread
     * polls it.
     */
    private final List<Object> mFinished = new CopyOnWriteArrayList<>();
    /**
     * Written on the finishing thread and read only after await has returned. The join below
     * orders this read after the write.
     */
    private Thread mFinishedOn;
    private int mProgress = 0;

    private final BYOCDataTask.OnTaskDone mOnTaskDone = new BYOCDataTask.OnTaskDone() {
        @Override
        public void onFinish(Object tag) {
            mFinishedOn = Thread.currentThread();
            mFinished.add(tag);
        }

        @Override
        public void onProgress(Object tag) {
            mProgress++;
        }
    };

    @Before
    public void signIn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        mClient = new CcdiClient(context);
        mClient.initSDK(result -> { }, false);
        SignInActivity.signIn(context, "tester");
        shadowOf(Looper.getMainLooper()).idle();
        // Reports made while signing in are dropped so the counts below start at zero.
        EventReportApi.getReports().clear();
    }

    private static JSONObject row(int id, String mac, long time, float pm25) throws Exception {
        return new JSONObject().put("_id", id).put("macAddress", mac).put("meatureDatetime", time)
                .put("pm25", pm25).put("SKU", "SKU1");
    }

    /** Through BYOC's queue, as AirPlanService's processBYOCHistory sends them, off the main thread. */
    @Test
    public void reportsEveryRowThenHandsTheHistoriesBack() throws Exception {
        JSONArray histories = new JSONArray().put(row(7, "AA:BB:CC:DD:EE:01", 1700000000L, 12))
                .put(row(9, "AA:BB:CC:DD:EE:02", 1700000900L, 35));

        BYOC.processSensorHistory(mClient, RuntimeEnvironment.getApplication(), histories, mOnTaskDone);
        LocalServerRule.await(() -> !mFinished.isEmpty());
        // Finishing must happen off the main thread.
        assertNotSame(Looper.getMainLooper().getThread(), mFinishedOn);
        // Once the worker thread has ended, idling the main looper runs what it posted there.
        mFinishedOn.join();     // its last act posts the queue's resumption to the main looper
        shadowOf(Looper.getMainLooper()).idle();

        List<Map<String, Object>> reports = EventReportApi.getReports();
        // Two rows give two reports. The second report carries the second row's MAC as thingsName,
        // its time as eventTime, and its pm25 inside the content JSON.
        assertEquals(2, reports.size());
        assertEquals(BYOC.HISTORY_EVENT_TYPE, reports.get(1).get("event"));
        assertEquals("AA:BB:CC:DD:EE:02", reports.get(1).get("thingsName"));
        assertEquals(1700000900L, reports.get(1).get("eventTime"));
        assertEquals(35, new JSONObject((String) reports.get(1).get("content")).getInt("pm25"));
        assertEquals(1, mFinished.size());
        // The tag handed back is the very JSONArray that was passed in.
        assertSame(histories, mFinished.get(0));
    }

    /** A row that cannot be reported ends the task without the task, so no marker advances. */
    @Test
    public void failedRowFinishesWithoutTheTask() throws Exception {
        JSONArray histories = new JSONArray().put(row(7, "AA:BB:CC:DD:EE:01", 1700000000L, 12))
                .put(new JSONObject().put("_id", 8));
        BYOCDataTask task = new BYOCDataTask(mClient, histories, null);

        // Runs synchronously on the test thread, so the assertions need no waiting.
        new UploadHistoryRunnableProcess(task, mOnTaskDone).run();

        // Only the first row was reported and counted as progress, and the task finished once with
        // a null tag.
        assertEquals(1, EventReportApi.getReports().size());
        assertEquals(1, mProgress);
        assertEquals(1, mFinished.size());
        assertNull(mFinished.get(0));
    }
}
