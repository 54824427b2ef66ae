package com.evtavo.byoc;

import android.util.Log;

import com.acer.aop.httpclient.EventReportApi;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs a history task (BYOCDataTask kind 2): reports each stored sensor row of the task to the
 * cloud as a BYOC.HISTORY_EVENT_TYPE event through the task's CcdiClient, telling onTaskDone of
 * progress after each row. When every row is sent it calls onFinish(task), which lets the
 * caller advance its history marker past these rows. If a report fails it stops and calls
 * onFinish(null): the queue moves on, the marker stays, and the rows are sent again next time.
 */
public class UploadHistoryRunnableProcess implements Runnable {

    private static final String TAG = BYOC.AOP_TAG;

    private final BYOCDataTask mTask;

    private final BYOCDataTask.OnTaskDone mOnTaskDone;

    public UploadHistoryRunnableProcess(BYOCDataTask task, BYOCDataTask.OnTaskDone onTaskDone) {
        mTask = task;
        mOnTaskDone = onTaskDone;
    }

    /**
     * Each row is a tblAQX row (macAddress, meatureDatetime in epoch seconds, the readings, and
     * the sensor's "SKU"); it is reported whole, as JSON, for the sensor named by its MAC.
     */
    @Override
    public void run() {
        JSONArray histories = mTask.getHistories();
        try {
            EventReportApi eventReportApi = mTask.getCcdiClient().getEventReportApi();
            int count = histories == null ? 0 : histories.length();
            for (int i = 0; i < count; i++) {
                JSONObject row = histories.getJSONObject(i);
                String mac = row.getString("macAddress");
                eventReportApi.reportIotEvent(BYOC.HISTORY_EVENT_TYPE, mac, mac,
                        row.optLong("meatureDatetime"), row.toString());
                mOnTaskDone.onProgress(mTask);
            }
            Log.i(TAG, "UploadHistory: " + count + " rows reported");
        } catch (Exception e) {
            Log.e(TAG, "UploadHistory failed: " + e);
            mOnTaskDone.onFinish(null);
            return;
        }
        mOnTaskDone.onFinish(mTask);
    }
}
