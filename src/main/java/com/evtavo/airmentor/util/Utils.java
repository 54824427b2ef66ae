package com.evtavo.airmentor.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.widget.Toast;

import com.evtavo.airmentor.R;
import com.evtavo.airmentor.database.AirPlanDatabaseHelper;
import com.evtavo.data.provider.AQXCondition;
import com.evtavo.data.provider.AQXHistory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/** Shared helpers of the app: paths and flags, formats, resources of the standards, export. */
public class Utils {
    private static final String TAG = "Utils";

    /** Folder of the app's files (debug flag, logs, firmware, export); set by AirPlanService. */
    public static File applicationPath = null;
    /** True while the file AirMentor.debug is in applicationPath. */
    public static boolean applicationDebug = false;
    /** True keeps the service from showing toasts. */
    public static boolean SERVICE_SILENT_MODE = false;
    public static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;
    /** Date and time as shown to the user (callers set its time zone). */
    public static final DateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /** Compact UTC time stamp for file names. */
    public static final DateFormat datetimeFormat_UTC = utc(new SimpleDateFormat("yyyyMMddHHmmss", Locale.US));
    /** The servers' time format, e.g. 2026-12-17T13:40:58+0000. */
    public static final DateFormat ISO8601Format = utc(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US));
    /** Battery icons of R.array.battery_images, loaded by loadResource. */
    public static Drawable[] BatteryIcons = null;

    private static DateFormat utc(DateFormat format) {
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** " PID:n TID:n" of the caller, for logs. */
    public static String getPIDTID() {
        return String.format(Locale.US, " PID:%d TID:%d", Process.myPid(), Process.myTid());
    }

    /** The bytes as upper-case hex pairs joined by ':' (six bytes of a MAC give "AA:BB:CC:DD:EE:FF"). */
    public static String byte2String(byte[] data) {
        return data == null ? "" : byte2String(data, 0, data.length);
    }

    /** length bytes of data from offset, as in byte2String(byte[]). */
    public static String byte2String(byte[] data, int offset, int length) {
        StringBuilder text = new StringBuilder();
        for (int i = offset; i < offset + length && i < data.length; i++) {
            if (text.length() > 0)
                text.append(':');
            text.append(String.format("%02X", data[i] & 0xFF));
        }
        return text.toString();
    }

    public static float convertDpToPixel(float dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return dp * metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
    }

    /** The ActivityInfo.SCREEN_ORIENTATION_* of the activity's current rotation and natural orientation. */
    public static int getScreenOrientation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        boolean naturalPortrait = ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && dm.heightPixels > dm.widthPixels)
                || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && dm.widthPixels > dm.heightPixels);
        int[] portraitFirst = {ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE};
        int[] landscapeFirst = {ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT};
        return (naturalPortrait ? portraitFirst : landscapeFirst)[rotation & 3];
    }

    /** The GATT connection state (BluetoothProfile.STATE_*) of the device mac; disconnected if unknown. */
    public static int getBluetoothDeviceState(Context context, String mac) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager == null || manager.getAdapter() == null || mac == null || !BluetoothAdapter.checkBluetoothAddress(mac))
            return BluetoothProfile.STATE_DISCONNECTED;
        return manager.getConnectionState(manager.getAdapter().getRemoteDevice(mac), BluetoothProfile.GATT);
    }

    /** Keeps a sample's readings inside the sensors' measuring ranges (0..5000, humidity 0..100). */
    public static void calibrateSensorValue(AQXHistory history) {
        history.setPM25(range(history.getPM25(), 5000));
        history.setPM100(range(history.getPM100(), 5000));
        history.setCO2(range(history.getCO2(), 5000));
        history.setVOC(range(history.getVOC(), 5000));
        history.setHumidity(range(history.getHumidity(), 100));
        history.setPSI(range(history.getPSI(), 500));
    }

    /** As calibrateSensorValue(AQXHistory), for a live reading. */
    public static void calibrateSensorValue(AQXCondition condition) {
        condition.setPM25(range(condition.getPM25(), 5000));
        condition.setPM100(range(condition.getPM100(), 5000));
        condition.setCO2(range(condition.getCO2(), 5000));
        condition.setVOC(range(condition.getVOC(), 5000));
        condition.setHumidity(range(condition.getHumidity(), 100));
        condition.setPSI(range(condition.getPSI(), 500));
    }

    private static float range(float value, float max) {
        return Math.max(0f, Math.min(max, value));
    }

    public static double temperatureC2F(double celsius) {
        return celsius * 9 / 5 + 32;
    }

    /** Lower bound of each AQI band (R.array.standard_value_aqi) to its ARGB colour (standard_color_aqi), ascending. */
    public static Map<Integer, Integer> getAQIStandard(Context context) {
        Resources res = context.getResources();
        int[] bounds = res.getIntArray(R.array.standard_value_aqi);
        TypedArray colors = res.obtainTypedArray(R.array.standard_color_aqi);
        Map<Integer, Integer> map = new TreeMap<Integer, Integer>();
        for (int i = 0; i < bounds.length && i < colors.length(); i++)
            map.put(bounds[i], colors.getColor(i, 0));
        colors.recycle();
        return map;
    }

    /** Lower bound of each AQI band to its recommendation text (R.array.recommend_string_aqi), ascending. */
    public static Map<Integer, String> getAQIRecommend(Context context) {
        return bandMap(context.getResources().getIntArray(R.array.standard_value_aqi),
                context.getResources().getStringArray(R.array.recommend_string_aqi));
    }

    /** Lower bound of each AQI band to 1 when its recommendation is offered (recommend_value_aqi_showdialog), ascending. */
    public static Map<Integer, Integer> getAQIRecommendDialog(Context context) {
        int[] bounds = context.getResources().getIntArray(R.array.standard_value_aqi);
        int[] show = context.getResources().getIntArray(R.array.recommend_value_aqi_showdialog);
        Map<Integer, Integer> map = new TreeMap<Integer, Integer>();
        for (int i = 0; i < bounds.length && i < show.length; i++)
            map.put(bounds[i], show[i]);
        return map;
    }

    private static Map<Integer, String> bandMap(int[] bounds, String[] values) {
        Map<Integer, String> map = new TreeMap<Integer, String>();
        for (int i = 0; i < bounds.length && i < values.length; i++)
            map.put(bounds[i], values[i]);
        return map;
    }

    /**
     * The condition's readings as one line of "name value unit" items: PM10, gas, temperature and
     * humidity for the SKU2 sensor, PM2.5, PM10, CO2, VOC, temperature and humidity otherwise.
     */
    public static String getAirConditionString(Context context, AQXCondition aqx, boolean isSKU2) {
        String pm = context.getString(R.string.aqx_condition_unit_pm);
        StringBuilder text = new StringBuilder();
        if (!isSKU2)
            item(context, text, R.string.aqx_condition_data_pm25, String.format("%.0f", aqx.getPM25()), pm);
        item(context, text, isSKU2 ? R.string.aqx_condition_data_dust : R.string.aqx_condition_data_pm100, String.format("%.0f", aqx.getPM100()), pm);
        if (!isSKU2)
            item(context, text, R.string.aqx_condition_data_co2, String.format("%.0f", aqx.getCO2()), context.getString(R.string.aqx_condition_unit_ppm));
        item(context, text, isSKU2 ? R.string.aqx_condition_data_gas : R.string.aqx_condition_data_voc, String.format("%.0f", aqx.getVOC()),
                context.getString(R.string.aqx_condition_unit_ppb));
        item(context, text, R.string.aqx_condition_data_temperature, aqx.getFormattedTemperature(context, true), "");
        item(context, text, R.string.aqx_condition_data_humidity, String.format("%.0f", aqx.getHumidity()),
                context.getString(R.string.aqx_condition_unit_percentage));
        return text.toString();
    }

    private static void item(Context context, StringBuilder text, int nameId, String value, String unit) {
        if (text.length() > 0)
            text.append(", ");
        text.append(context.getString(R.string.air_condition_string_formatter, context.getString(nameId), value, unit));
    }

    /** The status text of the band the value falls in (bands by lower bound, ascending); "" below the first. */
    private static String status(Context context, int boundsId, int stringsId, float value) {
        int[] bounds = context.getResources().getIntArray(boundsId);
        String[] names = context.getResources().getStringArray(stringsId);
        String status = "";
        for (int i = 0; i < bounds.length && i < names.length && bounds[i] <= value; i++)
            status = names[i];
        return status;
    }

    public static String getPM25Status(Context context, AQXCondition aqx) {
        return status(context, R.array.standard_value_pm25, R.array.status_string_pm25, aqx.getPM25());
    }

    public static String getPM100Status(Context context, AQXCondition aqx) {
        return status(context, R.array.standard_value_pm100, R.array.status_string_pm100, aqx.getPM100());
    }

    /** Status of the temperature in degC. */
    public static String getTemperatureStatus(Context context, AQXCondition aqx) {
        return status(context, R.array.standard_value_temperature, R.array.status_string_temperature, aqx.getTemperature());
    }

    public static String getHumidityStatus(Context context, AQXCondition aqx) {
        return status(context, R.array.standard_value_humidity, R.array.status_string_humidity, aqx.getHumidity());
    }

    public static String getCO2Status(Context context, AQXCondition aqx) {
        return status(context, R.array.standard_value_co2, R.array.status_string_co2, aqx.getCO2());
    }

    public static String getVOCStatus(Context context, AQXCondition aqx) {
        return status(context, R.array.standard_value_voc, R.array.status_string_voc, aqx.getVOC());
    }

    /** Status of the SKU2 sensor's gas reading (held as its VOC). */
    public static String getGasAvgStatus(Context context, AQXCondition aqx) {
        return status(context, R.array.standard_value_gas, R.array.status_string_gas, aqx.getVOC());
    }

    /** Loads BatteryIcons from R.array.battery_images. */
    public static void loadResource(Context context) {
        TypedArray images = context.getResources().obtainTypedArray(R.array.battery_images);
        Drawable[] icons = new Drawable[images.length()];
        for (int i = 0; i < icons.length; i++)
            icons[i] = images.getDrawable(i);
        images.recycle();
        BatteryIcons = icons;
    }

    public static void unloadResource() {
        BatteryIcons = null;
    }

    /** The battery icon of the level (0..100): the icon of the last R.array.battery_level bound it reaches. */
    public static Drawable getBatteryIcon(Context context, int level) {
        if (BatteryIcons == null)
            loadResource(context);
        int[] bounds = context.getResources().getIntArray(R.array.battery_level);
        int index = 0;
        for (int i = 0; i < bounds.length && i < BatteryIcons.length && bounds[i] <= level; i++)
            index = i;
        return BatteryIcons[index];
    }

    /** Opens the system's location settings so the user can turn location on. */
    public static void enableGPS(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * Writes every sensor's stored readings to AirMentor_History_&lt;time&gt;.csv in applicationPath
     * (external storage when the service has not set it): a header line, then one line per row,
     * by sensor and time. Shows the file's path; returns the file, or null when it cannot be written.
     */
    public static File exportHisotryToCSV(Context context) {
        File folder = applicationPath != null ? applicationPath : Environment.getExternalStorageDirectory();
        File file = new File(folder, "AirMentor_History_" + datetimeFormat_UTC.format(new Date()) + ".csv");
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String[] columns = {"macAddress", "meatureDatetime", "psi", "pm25", "pm100", "co2", "voc", "temperature", "humidity", "latitude", "longitude"};
        try (Cursor c = AirPlanDatabaseHelper.getDatabase(context).getReadableDatabase().query("tblAQX", columns,
                "aqxSite_id=? AND macAddress<>?", new String[]{"-1", ""}, null, null, "macAddress ASC, meatureDatetime ASC, _id ASC");
             Writer out = new OutputStreamWriter(new FileOutputStream(file), UTF8_CHARSET)) {
            out.write("macAddress,name,meatureDatetime,psi,pm25,pm100,co2,voc,temperature,humidity,latitude,longitude\n");
            while (c.moveToNext()) {
                String mac = c.getString(0);
                SharedPreferences device = context.getSharedPreferences("DEVICE_" + mac, Context.MODE_MULTI_PROCESS);
                StringBuilder line = new StringBuilder(mac).append(',').append(csv(device.getString("name", "")))
                        .append(',').append(format.format(new Date(c.getLong(1) * 1000L)));
                for (int i = 2; i < columns.length; i++)
                    line.append(',').append(c.isNull(i) ? "" : c.getString(i));
                out.write(line.append('\n').toString());
            }
        } catch (IOException | RuntimeException ex) {
            Log.e(TAG, "export failed: " + ex);
            return null;
        }
        Toast.makeText(context, file.getAbsolutePath(), Toast.LENGTH_LONG).show();
        return file;
    }

    private static String csv(String value) {
        if (value.indexOf(',') < 0 && value.indexOf('"') < 0 && value.indexOf('\n') < 0)
            return value;
        return '"' + value.replace("\"", "\"\"") + '"';
    }
}
