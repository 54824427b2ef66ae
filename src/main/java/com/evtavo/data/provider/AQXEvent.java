package com.evtavo.data.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evtavo.airmentor.database.AirPlanDatabaseHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Something the user did near a sensor (opened a window, a plant, an air cleaner...), stored in
 * tblEvent. Its performance is the sensor's average readings before and after the event.
 */
public class AQXEvent {
    /** Seconds after issueDatetime during which the service keeps refreshing the performance. */
    public static final long EventPerformancePeriod = 24 * 60 * 60;

    private static final String[] MEASURES = {"psi", "pm25", "pm100", "co2", "voc", "temperature", "humidity"};

    private long mId = -1;
    private String mMacAddress;
    private int mType;
    private String mDescription;
    private String mPhoto;
    private long mIssueDatetime;
    private long mUpdateDatetime;
    private int mPerformanceRange;
    private JSONObject mPerformanceBefore;
    private JSONObject mPerformanceAfter;

    /**
     * Computes the averages of the sensor's readings in the rangeHours before the event and in the
     * rangeHours from it on (keys psi, pm25, pm100, co2, voc, temperature, humidity and count),
     * and stores them with updateDatetime = now, so the refreshed event is pushed again.
     */
    public void refreshPerformance(Context context, int rangeHours) {
        long range = rangeHours * 3600L;
        SQLiteDatabase db = AirPlanDatabaseHelper.getDatabase(context).getWritableDatabase();
        mPerformanceBefore = average(db, mIssueDatetime - range, mIssueDatetime);
        mPerformanceAfter = average(db, mIssueDatetime, mIssueDatetime + range + 1);
        mPerformanceRange = rangeHours;
        mUpdateDatetime = System.currentTimeMillis() / 1000;
        ContentValues values = new ContentValues();
        values.put("performanceRange", rangeHours);
        values.put("performanceBefore", mPerformanceBefore.toString());
        values.put("performanceAfter", mPerformanceAfter.toString());
        values.put("updateDatetime", mUpdateDatetime);
        db.update("tblEvent", values, "_id=?", new String[]{String.valueOf(mId)});
    }

    /** Averages of the sensor's rows with from &lt;= meatureDatetime &lt; to. */
    private JSONObject average(SQLiteDatabase db, long from, long to) {
        StringBuilder columns = new StringBuilder("COUNT(*)");
        for (String measure : MEASURES)
            columns.append(", AVG(").append(measure).append(")");
        JSONObject result = new JSONObject();
        try (Cursor c = db.rawQuery("SELECT " + columns + " FROM tblAQX WHERE macAddress=? AND aqxSite_id=-1"
                + " AND meatureDatetime>=? AND meatureDatetime<?", new String[]{mMacAddress, String.valueOf(from), String.valueOf(to)})) {
            if (c.moveToFirst()) {
                result.put("count", c.getLong(0));
                for (int i = 0; i < MEASURES.length; i++) {
                    if (!c.isNull(i + 1))
                        result.put(MEASURES[i], c.getDouble(i + 1));
                }
            }
        } catch (JSONException ex) {
            // keys and numbers are always valid
        }
        return result;
    }

    public long getId() { return mId; }
    public void setId(long id) { mId = id; }
    public String getMacAddress() { return mMacAddress; }
    public void setMacAddress(String macAddress) { mMacAddress = macAddress; }
    /** Index into R.array.event_type. */
    public int getType() { return mType; }
    public void setType(int type) { mType = type; }
    public String getDescription() { return mDescription; }
    public void setDescription(String description) { mDescription = description; }
    /** Path of the event's photo file, or null. */
    public String getPhoto() { return mPhoto; }
    public void setPhoto(String photo) { mPhoto = photo; }
    /** When the event happened, epoch seconds. */
    public long getIssueDatetime() { return mIssueDatetime; }
    public void setIssueDatetime(long issueDatetime) { mIssueDatetime = issueDatetime; }
    public long getUpdateDatetime() { return mUpdateDatetime; }
    public void setUpdateDatetime(long updateDatetime) { mUpdateDatetime = updateDatetime; }
    /** Hours before and after the event that the performance covers. */
    public int getPerformanceRange() { return mPerformanceRange; }
    public void setPerformanceRange(int hours) { mPerformanceRange = hours; }
    /** Averages before the event (see refreshPerformance), or null before the first refresh. */
    public JSONObject getPerformanceBefore() { return mPerformanceBefore; }
    public void setPerformanceBefore(JSONObject performance) { mPerformanceBefore = performance; }
    /** Averages after the event, or null before the first refresh. */
    public JSONObject getPerformanceAfter() { return mPerformanceAfter; }
    public void setPerformanceAfter(JSONObject performance) { mPerformanceAfter = performance; }
}
