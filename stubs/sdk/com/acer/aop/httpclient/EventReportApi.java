/*
 * Stand-in for the Acer cloud SDK's event report API (com.acer.aop.httpclient.EventReportApi, not
 * served). Nothing is sent; every report is recorded in a list tests can read. Only the members
 * the app calls.
 */
package com.acer.aop.httpclient;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reports device events to the cloud. The stand-in records each report, keyed by the names the
 * caller gives its arguments.
 */
public class EventReportApi {

    private static final String TAG = "EventReportApi";

    /** Every report made in this process, oldest first. */
    private static final List<Map<String, Object>> REPORTS = Collections.synchronizedList(new ArrayList<Map<String, Object>>());

    /** The reports recorded so far (the live list: tests may clear it). */
    public static List<Map<String, Object>> getReports() {
        return REPORTS;
    }

    /**
     * Reports a device's first use (FUB): its model, thing name and client id, the time in epoch
     * seconds, device class, firmware version, manufacturer, platform and section id. Recorded
     * under those names, with "event" = "IotFub".
     */
    public void reportIotFub(String fubModel, String thingsName, String clientId, long fubTime,
            String deviceClass, String version, String manufacturer, String socType,
            String sectionId) {
        Map<String, Object> report = new LinkedHashMap<String, Object>();
        report.put("event", "IotFub");
        report.put("fubModel", fubModel);
        report.put("thingsName", thingsName);
        report.put("clientId", clientId);
        report.put("fubTime", fubTime);
        report.put("deviceClass", deviceClass);
        report.put("version", version);
        report.put("manufacturer", manufacturer);
        report.put("socType", socType);
        report.put("sectionId", sectionId);
        REPORTS.add(report);
        Log.i(TAG, "reportIotFub " + report);
    }

    /**
     * Reports one event of a device: its type, thing name and client id, the time in epoch
     * seconds and the event's content. Called by byoc.UploadHistoryRunnableProcess for each
     * history row. Recorded as "event" = eventType with the other arguments under those names.
     */
    public void reportIotEvent(String eventType, String thingsName, String clientId, long eventTime,
            String content) {
        Map<String, Object> report = new LinkedHashMap<String, Object>();
        report.put("event", eventType);
        report.put("thingsName", thingsName);
        report.put("clientId", clientId);
        report.put("eventTime", eventTime);
        report.put("content", content);
        REPORTS.add(report);
        Log.i(TAG, "reportIotEvent " + report);
    }
}
