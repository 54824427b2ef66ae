package com.evtavo.data.provider;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.evtavo.airmentor.R;
import com.evtavo.airmentor.database.AirPlanDatabaseHelper;
import com.evtavo.airmentor.server.AirPlanServer;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import cz.msebera.android.httpclient.Header;

/**
 * An outdoor air-quality provider: asks its URL for the monitoring sites nearest to a point
 * (?latitude=&amp;longitude=&amp;limit=) and answers them with their current readings. The answer is a
 * JSON array of site records: SiteId, SiteName, SiteEngName, AreaName, County, Township, SiteAddress,
 * Latitude, Longitude, SiteType, Status, PublishTime ("yyyy-MM-dd HH:mm", local time), PSI, "PM2.5",
 * PM10, NO2, CO, O3, SO2, Temperature (degC), Humidity (%).
 */
public class AQXProvider {
    private static final String TAG = "AQXProvider";
    private static final Logger LOG = LoggerFactory.getLogger(AQXProvider.class);

    /** The demo site's id in tblAQXSite; the provider's own site ids start at 1. */
    public static final long DEMO_SITE_ID = 0;

    /** Error code of a lookup whose answer could not be read. */
    public static final int ERROR_BAD_ANSWER = -2;

    /** Error code of a lookup that reached no server. */
    public static final int ERROR_NO_NETWORK = -1;

    /**
     * How many of the nearest sites a lookup answers. HomeActivity stores every one and shows the last
     * of the list, so it asks for the nearest alone.
     */
    public static int NEAREST_SITES = 1;

    public interface AQXSiteCallback {
        /** The sites nearest first with errorCode 0, or null and a non-zero errorCode on failure. */
        void response(List<AQXSite> aqxSiteList, int errorCode);
    }

    private final String mProviderName;
    private final String mUrl;
    private boolean mDemo = false;

    public AQXProvider(String providerName, String url) {
        this.mProviderName = providerName;
        this.mUrl = url;
    }

    /** In demo mode a lookup answers one demo site at the asked point with the readings of the nearest site. */
    public void setDemoFlag(boolean demo) {
        this.mDemo = demo;
    }

    /**
     * Looks the sites near the point up and answers later, on the main thread, through callback.
     */
    public void getCurrentCondition(final Context context, final double latitude, final double longitude,
                                    final AQXSiteCallback callback) {
        RequestParams params = new RequestParams();
        params.put("latitude", String.valueOf(latitude));
        params.put("longitude", String.valueOf(longitude));
        params.put("limit", String.valueOf(NEAREST_SITES));
        final boolean demo = this.mDemo;
        AirPlanServer.getServer(context).get(AirPlanServer.url(mUrl), params,
                new AsyncHttpResponseHandler(Looper.getMainLooper()) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        List<AQXSite> sites = new ArrayList<AQXSite>();
                        try {
                            JSONArray records = new JSONArray(new String(response, AirPlanServer.UTF8_CHARSET));
                            for (int i = 0; i < records.length(); i++) {
                                sites.add(toSite(records.getJSONObject(i)));
                            }
                        } catch (JSONException | ParseException ex) {
                            LOG.error("parse sites failed:" + ex);
                            callback.response(null, ERROR_BAD_ANSWER);
                            return;
                        }
                        if (demo && sites.size() > 0) {
                            AQXSite site = sites.get(0);
                            site.setId(DEMO_SITE_ID);
                            site.getCurrentCondition().setAqxSiteId(DEMO_SITE_ID);
                            site.setName(context.getString(R.string.oobe_button_demo));
                            site.setEngName(site.getName());
                            site.setLatitude((float) latitude);
                            site.setLongitude((float) longitude);
                            site.setType(AirPlanDatabaseHelper.DEMO_SITE_TYPE);
                            sites.clear();
                            sites.add(site);
                        }
                        callback.response(sites, 0);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
                        Log.e(TAG, String.format("sites lookup failed:%d,%s", statusCode, e));
                        callback.response(null, statusCode != 0 ? statusCode : ERROR_NO_NETWORK);
                    }
                });
    }

    private AQXSite toSite(JSONObject record) throws JSONException, ParseException {
        AQXSite site = new AQXSite();
        site.setId(record.getLong("SiteId"));
        site.setProviderName(mProviderName);
        site.setName(record.getString("SiteName"));
        site.setEngName(record.optString("SiteEngName"));
        site.setAreaName(record.optString("AreaName"));
        site.setCounty(record.optString("County"));
        site.setTownship(record.optString("Township"));
        site.setAddress(record.optString("SiteAddress"));
        site.setLatitude((float) record.getDouble("Latitude"));
        site.setLongitude((float) record.getDouble("Longitude"));
        site.setType(record.optString("SiteType"));

        AQXCondition condition = new AQXCondition();
        condition.setAqxSiteId(site.getId());
        condition.setStatus(record.optString("Status"));
        condition.setPublishTimeTick(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
                .parse(record.getString("PublishTime")).getTime());
        condition.setPSI((float) record.optDouble("PSI", 0));
        condition.setPM25((float) record.optDouble("PM2.5", 0));
        condition.setPM100((float) record.optDouble("PM10", 0));
        condition.setNO2((float) record.optDouble("NO2", 0));
        condition.setCO((float) record.optDouble("CO", 0));
        condition.setO3((float) record.optDouble("O3", 0));
        condition.setSO2((float) record.optDouble("SO2", 0));
        condition.setTemperature((float) record.optDouble("Temperature", 0));
        condition.setHumidity((float) record.optDouble("Humidity", 0));
        site.setCurrentCondition(condition);
        return site;
    }
}
