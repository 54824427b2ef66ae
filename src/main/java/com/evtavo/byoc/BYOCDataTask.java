/*
 * Holds one queued BYOC job. Each constructor sets a task code, 0 for upload, 1 for refresh and 2
 * for history, and fills only the fields that kind uses, leaving the rest null. The two callback
 * interfaces carry progress and results back from BYOC.
 */
package com.evtavo.byoc;

import com.acer.aop.serviceclient.CcdiClient;

import org.json.JSONArray;

public class BYOCDataTask {
    String sensorMac;
    String localFilePath;
    /**
     * Task code that processBYOCDataTask branches on; constructors fix it, and no setter changes
     * it.
     */
    int task;
    CcdiClient ccdiClient;
    OnRefreshAirMentorData onRefreshAirMentorData;
    JSONArray histories;
    OnTaskDone onTaskDone;

    public BYOCDataTask(CcdiClient ccdiClient, String macAddress, String localPath) {
        this.ccdiClient = ccdiClient;
        sensorMac = macAddress;
        localFilePath = localPath;
        task = 0;
    }

    public BYOCDataTask(CcdiClient ccdiClient, OnRefreshAirMentorData onRefreshAirMentorData) {
        this.ccdiClient = ccdiClient;
        this.onRefreshAirMentorData = onRefreshAirMentorData;
        task = 1;
    }

    public BYOCDataTask(CcdiClient ccdiClient, JSONArray histories, OnTaskDone onTaskDone) {
        this.ccdiClient = ccdiClient;
        this.onTaskDone = onTaskDone;
        this.histories = histories;
        task = 2;
    }

    public String getSensorMac() {
        return sensorMac;
    }

    public String getLocalFilePath() {
        return localFilePath;
    }

    public CcdiClient getCcdiClient() {
        return ccdiClient;
    }

    public int getTask() {
        return task;
    }

    public OnRefreshAirMentorData getOnRefreshAirMentorData() {
        return onRefreshAirMentorData;
    }

    public JSONArray getHistories() {
        return histories;
    }

    public OnTaskDone getTaskDone() {
        return onTaskDone;
    }

    /**
     * onStart fires when a refresh begins, onProgress once for each matched cloud path, and
     * onFinish with the parsed array, or with null if the listing fails or throws.
     */
    public interface OnRefreshAirMentorData {
        void onStart();
        void onProgress(String path);
        void onFinish(JSONArray result);
    }

    /**
     * Also used inside BYOC to resume the queue; for a history task, the caller's onFinish
     * receives the histories array.
     */
    public interface OnTaskDone {
        void onFinish(Object tag);
        void onProgress(Object tag);
    }
}
