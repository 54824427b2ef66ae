package com.evtavo.airmentor.server;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.evtavo.airmentor.database.ServerMessage;
import com.evtavo.airmentor.util.GeoService;
import com.evtavo.airmentor.util.Messages;
import com.evtavo.airmentor.util.Utils;
import com.evtavo.data.provider.AQXCondition;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Iterator;

import cz.msebera.android.httpclient.Header;

/**
 * The app's side of the sensor sync server: the shared HTTP client, the JSON the push endpoints take,
 * the real-time post of one reading and the message sync. Every server URL the app builds goes through
 * {@link #url(String)}, so that one setting can point all of them at another machine.
 */
public class AirPlanServer {
    private static final String TAG = "AirPlanServer";
    private static final Logger LOG = LoggerFactory.getLogger(AirPlanServer.class);

    /** The charset of every request and answer body. */
    public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    /**
     * The Java system property that points every server at one place, e.g. "http://127.0.0.1:40123".
     * Unset or empty, the URLs stay as written.
     */
    public static final String SERVER_PROPERTY = "airmentor.server";

    private static final String PUSH_CONDITIONS_URL = "https://sensor-sync.example/services/pushAQXConditions.php";
    private static final String QUERY_MESSAGES_URL = "https://sensor-sync.example/services/queryMessages.php";

    /** The "ret" values of the server's answers. */
    public static class AirPlanServerRet {
        public static final String OK = "RET_OK";
    }

    private static AsyncHttpClient mAsyncHttpClient = null;
    private static final SecureRandom mRandom = new SecureRandom();

    /** The one HTTP client every request of the app goes through. */
    public static synchronized AsyncHttpClient getServer(Context context) {
        if (mAsyncHttpClient == null) {
            mAsyncHttpClient = new AsyncHttpClient();
        }
        return mAsyncHttpClient;
    }

    /**
     * Returns the URL with its scheme and host replaced by the {@link #SERVER_PROPERTY} setting when it is
     * set, so requests reach the servers' stand-in on this machine; otherwise the URL unchanged.
     */
    public static String url(String url) {
        String server = System.getProperty(SERVER_PROPERTY, "");
        int schemeEnd = url.indexOf("://");
        if (server.length() == 0 || schemeEnd < 0) {
            return url;
        }
        int pathStart = url.indexOf('/', schemeEnd + 3);
        return server.replaceAll("/+$", "") + (pathStart < 0 ? "" : url.substring(pathStart));
    }

    /** A random id that tells one request apart from the others in the log. */
    public static String nextSessionId() {
        return new BigInteger(130, mRandom).toString(32);
    }

    /** A tblAQX row as pushAQXConditions.php takes it. */
    public static JSONObject toRecordJSON(JSONObject row) throws JSONException {
        return toServerJSON(row);
    }

    /** A tblConnnectStatus row as pushConnectStatus.php takes it. */
    public static JSONObject toConnectStatusJSON(JSONObject row) throws JSONException {
        return toServerJSON(row);
    }

    /** A tblEvent row as pushUserEvent.php takes it. */
    public static JSONObject toUserEventJSON(JSONObject row) throws JSONException {
        return toServerJSON(row);
    }

    /**
     * The row's columns as they are, except the times: the *Datetime columns hold epoch seconds and the
     * server takes and answers ISO 8601 (Utils.ISO8601Format), which the send-log loop parses back into
     * the epoch seconds of its next query.
     */
    private static JSONObject toServerJSON(JSONObject row) throws JSONException {
        JSONObject json = new JSONObject();
        for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
            String key = keys.next();
            json.put(key, key.endsWith("Datetime") && !row.isNull(key) ? iso8601(row.getLong(key)) : row.get(key));
        }
        return json;
    }

    private static String iso8601(long epochSeconds) {
        return Utils.ISO8601Format.format(new Date(epochSeconds * 1000));
    }

    /**
     * Posts one live reading of a sensor to the server as a one-record push, in the form of a tblAQX row,
     * so the server keeps it with the logged ones.
     */
    public static void sendSensorData(Context context, String macAddress, AQXCondition condition,
                                      GeoService.GeoPoint geoPoint) {
        try {
            JSONObject row = new JSONObject();
            row.put("macAddress", macAddress);
            row.put("meatureDatetime", condition.getPublishTimeTick() / 1000);
            row.put("pm25", condition.getPM25());
            row.put("pm100", condition.getPM100());
            row.put("co2", condition.getCO2());
            row.put("voc", condition.getVOC());
            row.put("temperature", condition.getTemperature());
            row.put("humidity", condition.getHumidity());
            if (geoPoint != null) {
                row.put("latitude", geoPoint.latitude);
                row.put("longitude", geoPoint.longtitude);
            }
            RequestParams params = new RequestParams();
            params.add("json", new JSONArray().put(toRecordJSON(row)).toString());
            getServer(context).post(url(PUSH_CONDITIONS_URL), params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    LOG.debug("sendSensorData:" + new String(response, UTF8_CHARSET));
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
                    LOG.error(String.format("sendSensorData failed:%d,%s", statusCode, e));
                }
            });
        } catch (JSONException ex) {
            Log.e(TAG, ex.toString());
        }
    }

    /**
     * Fetches the server's messages newer than the last one synced (GLOBAL "latestMessageId"), stores
     * them for the message list and then broadcasts Messages.SYNC_MESSAGES_FROM_SERVER, on which
     * HomeActivity refreshes its badge.
     */
    public static void syncMessagesFromServer(Context context) {
        final Context appContext = context.getApplicationContext();
        final SharedPreferences global = appContext.getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS);
        String since = String.valueOf(global.getLong("latestMessageId", 0));
        getServer(context).get(url(QUERY_MESSAGES_URL) + "?since=" + since, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    JSONObject answer = new JSONObject(new String(response, UTF8_CHARSET));
                    if (!AirPlanServerRet.OK.equalsIgnoreCase(answer.getString("ret"))) {
                        LOG.error("syncMessages ret:" + answer.getString("ret"));
                        return;
                    }
                    JSONArray messages = answer.getJSONArray("messages");
                    ServerMessage.updateFromJSON(appContext, messages);
                    long latest = global.getLong("latestMessageId", 0);
                    for (int i = 0; i < messages.length(); i++) {
                        latest = Math.max(latest, messages.getJSONObject(i).optLong("id"));
                    }
                    global.edit().putLong("latestMessageId", latest).apply();
                    appContext.sendBroadcast(new Intent(Messages.SYNC_MESSAGES_FROM_SERVER));
                } catch (JSONException ex) {
                    LOG.error("syncMessages parse failed:" + ex);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
                LOG.error(String.format("syncMessages failed:%d,%s", statusCode, e));
            }
        });
    }
}
