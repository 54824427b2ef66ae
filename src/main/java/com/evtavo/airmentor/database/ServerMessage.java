package com.evtavo.airmentor.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The messages the server sends to the app, kept in tblServerMessage
 * (_id = the server's id, title, content, url, publishDatetime in epoch seconds, isRead 0/1).
 */
public class ServerMessage {
    private static final String TABLE = "tblServerMessage";

    /** Answers with one row holding "unreadCount", the number of messages not read yet. */
    public static boolean getUnreadCount(Context context, AirPlanDatabaseHelper.AsyncQueryCallback callback) {
        return AirPlanDatabaseHelper.asyncQuery(context, TABLE, new String[]{"COUNT(*) AS unreadCount"},
                "isRead=?", new String[]{"0"}, null, null, null, null, callback);
    }

    /** Answers with every message, newest first. */
    public static boolean query(Context context, AirPlanDatabaseHelper.AsyncQueryCallback callback) {
        return AirPlanDatabaseHelper.asyncQuery(context, TABLE, null, null, null, null, null,
                "publishDatetime DESC,_id DESC", null, callback);
    }

    /**
     * Stores the messages of a sync: each object with "id" (required), "title", "content", "url" and
     * "publishDatetime" (epoch seconds). A message already held is updated and keeps its read mark.
     * Returns how many messages were stored.
     */
    public static int updateFromJSON(Context context, JSONArray messages) {
        SQLiteDatabase db = AirPlanDatabaseHelper.getDatabase(context).getWritableDatabase();
        int count = 0;
        for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i);
            if (message == null || !message.has("id"))
                continue;
            ContentValues values = new ContentValues();
            values.put("title", message.optString("title"));
            values.put("content", message.optString("content"));
            values.put("url", message.optString("url", null));
            values.put("publishDatetime", message.optLong("publishDatetime"));
            String[] id = {String.valueOf(message.optLong("id"))};
            if (db.update(TABLE, values, "_id=?", id) == 0) {
                values.put("_id", message.optLong("id"));
                values.put("createDatetime", AirPlanDatabaseHelper.nowSeconds());
                db.insert(TABLE, null, values);
            }
            count++;
        }
        return count;
    }

    /** Marks the message read, which lowers the unread count. */
    public static void markRead(Context context, long id) {
        ContentValues values = new ContentValues();
        values.put("isRead", 1);
        AirPlanDatabaseHelper.getDatabase(context).getWritableDatabase()
                .update(TABLE, values, "_id=?", new String[]{String.valueOf(id)});
    }

    /** Deletes the message. */
    public static void delete(Context context, long id) {
        AirPlanDatabaseHelper.getDatabase(context).getWritableDatabase()
                .delete(TABLE, "_id=?", new String[]{String.valueOf(id)});
    }
}
