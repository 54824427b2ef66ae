package com.evtavo.airmentor.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite database. Times are epoch seconds.
 * <ul>
 * <li>tblAQX: readings; a sensor's rows have aqxSite_id -1 and its macAddress, an outdoor site's
 *     rows have the site's id and macAddress ''. One row per source and meatureDatetime;
 *     status holds the provider's status text of a site's reading.</li>
 * <li>tblAQXSite: outdoor sites, _id = the provider's site id.</li>
 * <li>tblConnnectStatus: connect / disconnect of each sensor.</li>
 * <li>tblEvent: user events on a sensor with their before/after averages (JSON text).</li>
 * <li>tblServerMessage: messages synced from the server, _id = the server's id.</li>
 * <li>tblDebugLog: the sensors' debug log values.</li>
 * </ul>
 */
public class AirPlanDatabase extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "airplan.db";
    private static final int DATABASE_VERSION = 1;

    public AirPlanDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE tblAQX (_id INTEGER PRIMARY KEY AUTOINCREMENT, macAddress TEXT NOT NULL DEFAULT '',"
                + " aqxSite_id INTEGER NOT NULL DEFAULT -1, meatureDatetime INTEGER, psi REAL, pm25 REAL, pm100 REAL,"
                + " no2 REAL, co REAL, o3 REAL, so2 REAL, co2 REAL, voc REAL, temperature REAL, humidity REAL,"
                + " batteryLevel REAL, modeDC INTEGER, log INTEGER, status TEXT, latitude REAL, longitude REAL, createDatetime INTEGER)");
        db.execSQL("CREATE UNIQUE INDEX idxAQXSource ON tblAQX (macAddress, aqxSite_id, meatureDatetime)");
        db.execSQL("CREATE TABLE tblAQXSite (_id INTEGER PRIMARY KEY, providerName TEXT, name TEXT, engName TEXT,"
                + " areaName TEXT, county TEXT, township TEXT, address TEXT, latitude REAL, longitude REAL, type TEXT,"
                + " createDatetime INTEGER, updateDatetime INTEGER)");
        db.execSQL("CREATE TABLE tblConnnectStatus (_id INTEGER PRIMARY KEY AUTOINCREMENT, macAddress TEXT NOT NULL DEFAULT '',"
                + " status TEXT, latitude REAL, longitude REAL, createDatetime INTEGER)");
        db.execSQL("CREATE TABLE tblEvent (_id INTEGER PRIMARY KEY AUTOINCREMENT, macAddress TEXT NOT NULL DEFAULT '',"
                + " type INTEGER, description TEXT, photo TEXT, issueDatetime INTEGER, performanceRange INTEGER,"
                + " performanceBefore TEXT, performanceAfter TEXT, createDatetime INTEGER, updateDatetime INTEGER)");
        db.execSQL("CREATE TABLE tblServerMessage (_id INTEGER PRIMARY KEY, title TEXT, content TEXT, url TEXT,"
                + " publishDatetime INTEGER, isRead INTEGER NOT NULL DEFAULT 0, createDatetime INTEGER)");
        db.execSQL("CREATE TABLE tblDebugLog (_id INTEGER PRIMARY KEY AUTOINCREMENT, macAddress TEXT, meatureDatetime INTEGER,"
                + " debugLog INTEGER, latitude REAL, longitude REAL, createDatetime INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
