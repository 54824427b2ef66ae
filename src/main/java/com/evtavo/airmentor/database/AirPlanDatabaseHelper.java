package com.evtavo.airmentor.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evtavo.airmentor.util.GeoService;
import com.evtavo.data.provider.AQXCondition;
import com.evtavo.data.provider.AQXEvent;
import com.evtavo.data.provider.AQXHistory;
import com.evtavo.data.provider.AQXSite;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads and writes the app's database (AirPlanDatabase). Writes happen on the calling thread;
 * asyncQuery runs on one background thread (so it sees every write made before it) and answers
 * on the main thread, where the screens use the rows.
 */
public class AirPlanDatabaseHelper {
    private static final String TAG = "AirPlanDatabaseHelper";
    /** Site type of the demo outdoor site; cleanTrialData removes it and its rows. */
    public static final String DEMO_SITE_TYPE = "DemoEPA";

    private static final ExecutorService sQueryExecutor = Executors.newSingleThreadExecutor();
    private static AirPlanDatabase sDatabase;
    private static Context sDatabaseContext;

    /** Answer of asyncQuery, on the main thread. */
    public interface AsyncQueryCallback {
        /** One JSONObject per row, keyed by column name or alias; NULL columns are left out. */
        void success(JSONArray rows);

        /** The query failed (bad SQL, database error). */
        void failure();
    }

    /** The one open database of the application (one SQLiteOpenHelper serialises its writers). */
    public static synchronized AirPlanDatabase getDatabase(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sDatabase == null || sDatabaseContext != app) {
            sDatabase = new AirPlanDatabase(app);
            sDatabaseContext = app;
        }
        return sDatabase;
    }

    /**
     * Runs SQLiteDatabase.query with these arguments on the query thread and hands the rows to the
     * callback on the main thread. Returns false (and calls nothing) when there is no context.
     */
    public static boolean asyncQuery(Context context, final String table, final String[] columns,
                                     final String selection, final String[] selectionArgs, final String groupBy,
                                     final String having, final String orderBy, final String limit,
                                     final AsyncQueryCallback callback) {
        if (context == null || callback == null)
            return false;
        final AirPlanDatabase database = getDatabase(context);
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        sQueryExecutor.execute(() -> {
            JSONArray rows = null;
            try (Cursor cursor = database.getReadableDatabase().query(table, columns, selection, selectionArgs,
                    groupBy, having, orderBy, limit)) {
                rows = toJSONArray(cursor);
            } catch (Exception ex) {
                Log.e(TAG, "query " + table + " failed: " + ex);
            }
            final JSONArray result = rows;
            mainHandler.post(() -> {
                if (result == null)
                    callback.failure();
                else
                    callback.success(result);
            });
        });
        return true;
    }

    /** The cursor's rows as JSON objects keyed by column name. */
    static JSONArray toJSONArray(Cursor cursor) throws JSONException {
        JSONArray rows = new JSONArray();
        String[] names = cursor.getColumnNames();
        while (cursor.moveToNext()) {
            JSONObject row = new JSONObject();
            for (int i = 0; i < names.length; i++) {
                switch (cursor.getType(i)) {
                    case Cursor.FIELD_TYPE_INTEGER:
                        row.put(names[i], cursor.getLong(i));
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        row.put(names[i], cursor.getDouble(i));
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                        row.put(names[i], cursor.getString(i));
                        break;
                    default:
                        break;
                }
            }
            rows.put(row);
        }
        return rows;
    }

    static long nowSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    /** Stores an outdoor site (insert, or update of the row with its id). */
    public static void persistent(AQXSite site, Context context) {
        if (site == null)
            return;
        ContentValues values = new ContentValues();
        values.put("providerName", site.getProviderName());
        values.put("name", site.getName());
        values.put("engName", site.getEngName());
        values.put("areaName", site.getAreaName());
        values.put("county", site.getCounty());
        values.put("township", site.getTownship());
        values.put("address", site.getAddress());
        values.put("latitude", site.getLatitude());
        values.put("longitude", site.getLongitude());
        values.put("type", site.getType());
        values.put("updateDatetime", nowSeconds());
        SQLiteDatabase db = getDatabase(context).getWritableDatabase();
        if (db.update("tblAQXSite", values, "_id=?", new String[]{String.valueOf(site.getId())}) == 0) {
            values.put("_id", site.getId());
            values.put("createDatetime", nowSeconds());
            db.insert("tblAQXSite", null, values);
        }
    }

    /**
     * Stores a reading as a tblAQX row of the site siteId (-1 for a sensor) or of the sensor mac,
     * at the place geoPoint (may be null). A second reading of the same source and time is ignored,
     * so a history record stored both as AQXHistory and as AQXCondition gives one row.
     */
    public static void persistent(AQXCondition condition, long siteId, String mac, GeoService.GeoPoint geoPoint, Context context) {
        if (condition == null)
            return;
        ContentValues values = new ContentValues();
        values.put("macAddress", mac == null ? "" : mac);
        values.put("aqxSite_id", siteId);
        values.put("meatureDatetime", condition.getPublishTimeTick() / 1000);
        values.put("psi", condition.getPSI());
        values.put("pm25", condition.getPM25());
        values.put("pm100", condition.getPM100());
        values.put("no2", condition.getNO2());
        values.put("co", condition.getCO());
        values.put("o3", condition.getO3());
        values.put("so2", condition.getSO2());
        values.put("co2", condition.getCO2());
        values.put("voc", condition.getVOC());
        values.put("temperature", condition.getTemperature());
        values.put("humidity", condition.getHumidity());
        values.put("batteryLevel", condition.getBatteryLevel());
        values.put("modeDC", condition.getModeDC());
        values.put("log", condition.getLog());
        values.put("status", condition.getStatus());
        if (geoPoint != null) {
            values.put("latitude", geoPoint.latitude);
            values.put("longitude", geoPoint.longtitude);
        }
        values.put("createDatetime", nowSeconds());
        getDatabase(context).getWritableDatabase().insertWithOnConflict("tblAQX", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /** Stores a sensor's reading (aqxSite_id -1). */
    public static void persistent(AQXCondition condition, String mac, GeoService.GeoPoint geoPoint, Context context) {
        persistent(condition, -1, mac, geoPoint, context);
    }

    /** Stores a history record of the sensor mac as its reading row. */
    public static void persistent(AQXHistory history, String mac, GeoService.GeoPoint geoPoint, Context context) {
        if (history != null)
            persistent(new AQXCondition(history), -1, mac, geoPoint, context);
    }

    /** Stores a debug log value of the sensor (tblDebugLog), apart from the readings. */
    public static void persistentDebugLog(AQXCondition condition, String mac, GeoService.GeoPoint geoPoint, long debugLog, Context context) {
        ContentValues values = new ContentValues();
        values.put("macAddress", mac);
        values.put("meatureDatetime", condition.getPublishTimeTick() / 1000);
        values.put("debugLog", debugLog);
        if (geoPoint != null) {
            values.put("latitude", geoPoint.latitude);
            values.put("longitude", geoPoint.longtitude);
        }
        values.put("createDatetime", nowSeconds());
        getDatabase(context).getWritableDatabase().insert("tblDebugLog", null, values);
    }

    /** Records that the sensor mac got "connect"ed or "disconnect"ed now. */
    public static void persistentConnectStatus(String mac, GeoService.GeoPoint geoPoint, String status, Context context) {
        ContentValues values = new ContentValues();
        values.put("macAddress", mac);
        values.put("status", status);
        if (geoPoint != null) {
            values.put("latitude", geoPoint.latitude);
            values.put("longitude", geoPoint.longtitude);
        }
        values.put("createDatetime", nowSeconds());
        getDatabase(context).getWritableDatabase().insert("tblConnnectStatus", null, values);
    }

    /**
     * Stores a user event: a new one (id &lt; 0) is inserted and gets its id, an existing one is
     * updated. updateDatetime becomes now, so the event is pushed to the server again.
     */
    public static long persistent(AQXEvent event, Context context) {
        ContentValues values = new ContentValues();
        values.put("macAddress", event.getMacAddress() == null ? "" : event.getMacAddress());
        values.put("type", event.getType());
        values.put("description", event.getDescription());
        values.put("photo", event.getPhoto());
        values.put("issueDatetime", event.getIssueDatetime());
        values.put("updateDatetime", nowSeconds());
        SQLiteDatabase db = getDatabase(context).getWritableDatabase();
        if (event.getId() >= 0) {
            db.update("tblEvent", values, "_id=?", new String[]{String.valueOf(event.getId())});
        } else {
            values.put("createDatetime", nowSeconds());
            event.setId(db.insert("tblEvent", null, values));
        }
        return event.getId();
    }

    /** Fills a condition from a tblAQX row (meatureDatetime in seconds becomes the tick in ms). */
    public static void toObject(JSONObject row, AQXCondition condition) {
        condition.setPublishTimeTick(row.optLong("meatureDatetime") * 1000L);
        condition.setAqxSiteId(row.optLong("aqxSite_id", -1));
        condition.setPSI((float) row.optDouble("psi", 0));
        condition.setPM25((float) row.optDouble("pm25", 0));
        condition.setPM100((float) row.optDouble("pm100", 0));
        condition.setNO2((float) row.optDouble("no2", 0));
        condition.setCO((float) row.optDouble("co", 0));
        condition.setO3((float) row.optDouble("o3", 0));
        condition.setSO2((float) row.optDouble("so2", 0));
        condition.setCO2((float) row.optDouble("co2", 0));
        condition.setVOC((float) row.optDouble("voc", 0));
        condition.setTemperature((float) row.optDouble("temperature", 0));
        condition.setHumidity((float) row.optDouble("humidity", 0));
        condition.setBatteryLevel((float) row.optDouble("batteryLevel", 0));
        condition.setModeDC(row.optInt("modeDC"));
        condition.setLog(row.optInt("log"));
        condition.setStatus(row.optString("status", null));
    }

    /** Fills a site from a tblAQXSite row. */
    public static void toObject(JSONObject row, AQXSite site) {
        site.setId(row.optLong("_id", -1));
        site.setProviderName(row.optString("providerName", null));
        site.setName(row.optString("name", null));
        site.setEngName(row.optString("engName", null));
        site.setAreaName(row.optString("areaName", null));
        site.setCounty(row.optString("county", null));
        site.setTownship(row.optString("township", null));
        site.setAddress(row.optString("address", null));
        site.setLatitude((float) row.optDouble("latitude", 0));
        site.setLongitude((float) row.optDouble("longitude", 0));
        site.setType(row.optString("type", null));
    }

    /** Fills an event from a tblEvent row (only the columns the row holds). */
    public static void toObject(JSONObject row, AQXEvent event) {
        event.setId(row.optLong("_id", -1));
        event.setMacAddress(row.optString("macAddress", null));
        event.setType(row.optInt("type"));
        event.setDescription(row.optString("description", null));
        event.setPhoto(row.optString("photo", null));
        event.setIssueDatetime(row.optLong("issueDatetime"));
        event.setUpdateDatetime(row.optLong("updateDatetime"));
        event.setPerformanceRange(row.optInt("performanceRange"));
        event.setPerformanceBefore(parse(row.optString("performanceBefore", null)));
        event.setPerformanceAfter(parse(row.optString("performanceAfter", null)));
    }

    private static JSONObject parse(String text) {
        try {
            return text == null ? null : new JSONObject(text);
        } catch (JSONException ex) {
            return null;
        }
    }

    /** Removes the demo: the demo outdoor sites (type DemoEPA) and their readings. */
    public static void cleanTrialData(Context context) {
        SQLiteDatabase db = getDatabase(context).getWritableDatabase();
        String[] args = {DEMO_SITE_TYPE};
        db.delete("tblAQX", "aqxSite_id IN (SELECT _id FROM tblAQXSite WHERE type=?)", args);
        db.delete("tblAQXSite", "type=?", args);
    }
}
