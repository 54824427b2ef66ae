/*
 * Turns coordinates into place names with an asynchronous HTTP reverse-geocoding request, and
 * measures distance between two points. reverseGeoCoding fills the endpoint template and hands the
 * reply to a response handler, which walks the JSON results into a GeoResult and passes it to the
 * caller's callback. The callback gets null when the request fails, the status is not OK, the
 * results are missing or the JSON cannot be parsed. GeoPoint delegates distance to the static
 * haversine getGeoDistance, which scales by EARTH_RADIUS.
 */
package com.evtavo.airmentor.util;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeoService {
    private static final Logger LOG = LoggerFactory.getLogger(GeoService.class);

    /**
     * Filled as latitude then longitude; each %f prints six decimal places, with a decimal point
     * whatever the device's locale.
     */
    public static String reverseGeoCoding_endpoint = "http://maps.googleapis.com/maps/api/geocode/json?language=en&latlng=%f,%f";

    /**
     * Receives the outcome from the response handler rather than as a return value of
     * reverseGeoCoding.
     */
    public interface ReverseGeoCodingCallback {
        void response(GeoResult result);
    }

    public static void reverseGeoCoding(Double latitude, Double lontigude, final ReverseGeoCodingCallback callback) {
        AsyncHttpClient client = new AsyncHttpClient();

        String url = String.format(Locale.US, reverseGeoCoding_endpoint, latitude, lontigude);

        client.get(url, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String conent = new String(responseBody, Utils.UTF8_CHARSET);
                LOG.debug("onSuccess:" + conent);

                try {
                    JSONObject jsonObject = new JSONObject(conent);
                    // Any status other than OK, compared without case, falls through to
                    // callback.response(null).
                    if (jsonObject.getString("status").equalsIgnoreCase("OK")) {
                        if (jsonObject.has("results")) {
                            // Fields start null; only township and county are set below, so
                            // country stays null.
                            GeoResult result = new GeoResult();
                            JSONArray results = jsonObject.getJSONArray("results");
                            if (results != null) {
                                int resultCount = results.length();
                                for (int resultIndex = 0; resultIndex < resultCount; resultIndex++) {
                                    JSONObject locationObj = results.getJSONObject(resultIndex);
                                    JSONArray types = locationObj.getJSONArray("types");
                                    // Only results whose last type is "political" are read, e.g.
                                    // types ["locality", "political"] qualifies but ["route"] does
                                    // not; a result without a types array throws JSONException and
                                    // ends in the null callback.
                                    if (types != null && types.length() > 0 && types.getString(types.length() - 1).equalsIgnoreCase("political")) {
                                        if (locationObj.has("address_components")) {
                                            JSONArray addressComponents = locationObj.getJSONArray("address_components");
                                            int addressComponentsCount = addressComponents.length();
                                            for (int addressComponentsIndex = 0; addressComponentsIndex < addressComponentsCount; addressComponentsIndex++) {
                                                JSONObject addressComponentsObject = addressComponents.getJSONObject(addressComponentsIndex);
                                                JSONArray addressComponentsTypes = addressComponentsObject.getJSONArray("types");
                                                if (addressComponentsTypes != null && addressComponentsTypes.length() > 0 && addressComponentsTypes.getString(addressComponentsTypes.length() - 1).equalsIgnoreCase("political")) {
                                                    if (addressComponentsObject.has("short_name")) {
                                                        // The first type of the component picks the field it
                                                        // fills.
                                                        String addrType = addressComponentsTypes.getString(0);
                                                        // Every matching result overwrites township, so the
                                                        // last one read wins.
                                                        if (addrType.equalsIgnoreCase("locality")) {
                                                            result.township = addressComponentsObject.getString("short_name");
                                                        }
                                                        else if (addrType.equalsIgnoreCase("administrative_area_level_1")) {
                                                            // County is filled from level 1 only when still
                                                            // empty, so level 2 wins in either order: level 1
                                                            // "A" then level 2 "B" gives "B", and level 2 "B"
                                                            // then level 1 "A" keeps "B".
                                                            if (result.county == null || result.county.length() == 0) {
                                                                result.county = addressComponentsObject.getString("short_name");
                                                            }
                                                        }
                                                        else if (addrType.equalsIgnoreCase("administrative_area_level_2")) {
                                                            result.county = addressComponentsObject.getString("short_name");
                                                        }

                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                if (callback != null) {
                                    callback.response(result);
                                }
                                // Returning here skips the null callback below.
                                return;
                            }
                        }
                    }

                } catch (JSONException exception) {
                    // After logging, control falls through to the null callback.
                    LOG.error("parse json failt:" + exception.toString());
                    LOG.error(new String(responseBody, Utils.UTF8_CHARSET));
                }

                callback.response(null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                LOG.error(String.format("onFailure---statusCode:%d,%s", statusCode, error.toString()));

                // A failed request may carry no body, so it is logged only when present.
                if (responseBody != null && responseBody.length > 0) {
                    LOG.error(new String(responseBody, Utils.UTF8_CHARSET));
                }

                callback.response(null);
            }

        });
    }

    public static class GeoPoint {
        public double latitude;
        public double longtitude;

        public GeoPoint(double latitude, double longtitude) {
            this.latitude = latitude;
            this.longtitude = longtitude;
        }

        public double getGeoDistance(GeoPoint to) {
            return GeoService.getGeoDistance(this, to);
        }

    }

    public static class GeoResult {
        public String country;
        public String county;
        public String township;
    }

	/**
	 * Every distance scales linearly with this value.
	 */
	private static double EARTH_RADIUS = 6378137.0;     //地球平均半径(m)  
    
    /**
     * Degrees to radians, e.g. 180 gives π.
     */
    static double getRad(double d){  
        return d * Math.PI / 180.0;  
    }  
    
    /** 
     * 计算两点之间的距离 
     * @return 米单位距离  
     */  
    public static double getGeoDistance(GeoPoint p1, GeoPoint p2){  
        double result = 0;  
        
        // Identical points return 0 at once without running the formula.
        if(p1.latitude == p2.latitude && p1.longtitude == p2.longtitude) return 0;
        
        double radLat1 = getRad(p1.latitude);  
        double radLat2 = getRad(p2.latitude);  
          
        double a = radLat1 - radLat2;  
        double b = getRad(p1.longtitude) - getRad(p2.longtitude);  
        // Haversine central angle in radians; for two equator points one degree apart, a is 0 and
        // b is 0.0174533, so the result is 0.0174533 rad, or 111319.4908 m after multiplying by
        // EARTH_RADIUS.
        result = 2 * Math.asin(Math.sqrt(Math.pow( Math.sin(a/2), 2) + Math.cos(radLat1)* Math.cos(radLat2)* Math.pow( Math.sin(b/2), 2)));  
        result = result * EARTH_RADIUS;  
        // Rounds to four decimal places of a meter, e.g. 111319.49079 becomes 111319.4908.
        result = Math.round( result * 10000) / 10000.0;  
        
        return result;  
    }
}
