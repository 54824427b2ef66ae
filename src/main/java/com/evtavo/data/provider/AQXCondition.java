package com.evtavo.data.provider;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.evtavo.airmentor.R;
import com.evtavo.airmentor.util.Utils;

import java.util.Date;

/**
 * The air condition at one moment, from a sensor (live packet, stored sample) or from an outdoor
 * site. Parcelable so that the service can broadcast it to the screens.
 */
public class AQXCondition implements Parcelable {

    /** State of one sensor element as the screens show it; stored as its byte value. */
    public enum SensorState {
        PLANAIR_SENSOR_READY((byte) 0),
        PLANAIR_SENSOR_OFF((byte) 1),
        PLANAIR_SENSOR_FAIL((byte) 2),
        PLANAIR_WARNING_UP((byte) 3);

        private final byte mValue;

        SensorState(byte value) { mValue = value; }

        public byte getValue() { return mValue; }
    }

    private float mPSI;
    private float mPM25;
    private float mPM100;
    private float mNO2;
    private float mCO;
    private float mO3;
    private float mSO2;
    private float mCO2;
    private float mVOC;
    private float mTemperature;
    private float mHumidity;
    private float mBatteryLevel;
    private int mModeDC;
    private byte mSensorPM25 = SensorState.PLANAIR_SENSOR_READY.getValue();
    private byte mSensorPM100 = SensorState.PLANAIR_SENSOR_READY.getValue();
    private byte mSensorCO2 = SensorState.PLANAIR_SENSOR_READY.getValue();
    private byte mSensorVOC = SensorState.PLANAIR_SENSOR_READY.getValue();
    private byte mSensorTemperature = SensorState.PLANAIR_SENSOR_READY.getValue();
    private byte mSensorHumidity = SensorState.PLANAIR_SENSOR_READY.getValue();
    private long mPublishTimeTick;
    private long mAqxSiteId = -1;
    private String mStatus;
    private boolean mShowRecommend;
    private int mLog;
    private double mDoubleTag;

    public AQXCondition() {
    }

    /** A condition holding a stored sample; its log code is 1 (stored sample). */
    public AQXCondition(AQXHistory history) {
        mPublishTimeTick = history.getPublishTimeTick();
        mPSI = history.getPSI();
        mPM25 = history.getPM25();
        mPM100 = history.getPM100();
        mCO2 = history.getCO2();
        mVOC = history.getVOC();
        mTemperature = history.getTemperature();
        mHumidity = history.getHumidity();
        mLog = 1;
    }

    /**
     * Parses a Sensor_Data packet (20 bytes, big-endian): [0] log code (signed), [1-2] PM2.5,
     * [3-4] PM10, [5-6] CO2, [7-8] VOC, [9-10] temperature (signed, tenths of degC), [11] humidity,
     * [12-13] PSI, [14-17] publish time (epoch seconds), [18] battery %, [19] DC mode.
     * Returns null when the packet is too short, so that nothing half-read is shown or stored.
     */
    public static AQXCondition parseFromDevice(byte[] data) {
        if (data == null || data.length < 20)
            return null;
        AQXCondition condition = new AQXCondition();
        condition.mLog = data[0];
        condition.mPM25 = u16(data, 1);
        condition.mPM100 = u16(data, 3);
        condition.mCO2 = u16(data, 5);
        condition.mVOC = u16(data, 7);
        condition.mTemperature = ((short) u16(data, 9)) / 10f;
        condition.mHumidity = data[11] & 0xFF;
        condition.mPSI = u16(data, 12);
        long seconds = ((long) u16(data, 14) << 16) | u16(data, 16);
        condition.mPublishTimeTick = seconds * 1000L;
        condition.mBatteryLevel = data[18] & 0xFF;
        condition.mModeDC = data[19] & 0xFF;
        return condition;
    }

    private static int u16(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    /**
     * The temperature in the unit the user chose (default preference "TemperaturUnit", true = degC),
     * with one decimal, followed by the unit when withUnit is true.
     */
    public String getFormattedTemperature(Context context, boolean withUnit) {
        boolean celsius = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("TemperaturUnit", true);
        double value = celsius ? mTemperature : Utils.temperatureC2F(mTemperature);
        String text = String.format("%.1f", value);
        if (withUnit)
            text += context.getString(celsius ? R.string.aqx_condition_unit_temperature : R.string.aqx_condition_unit_temperature_f);
        return text;
    }

    /** The publish time as local date and time text (Utils.datetimeFormat). */
    public String getPublishTime() {
        return Utils.datetimeFormat.format(new Date(mPublishTimeTick));
    }

    /** Epoch milliseconds of the reading. */
    public long getPublishTimeTick() { return mPublishTimeTick; }
    public void setPublishTimeTick(long tick) { mPublishTimeTick = tick; }
    public float getPSI() { return mPSI; }
    public void setPSI(float value) { mPSI = value; }
    public float getPM25() { return mPM25; }
    public void setPM25(float value) { mPM25 = value; }
    public float getPM100() { return mPM100; }
    public void setPM100(float value) { mPM100 = value; }
    public float getNO2() { return mNO2; }
    public void setNO2(float value) { mNO2 = value; }
    public float getCO() { return mCO; }
    public void setCO(float value) { mCO = value; }
    public float getO3() { return mO3; }
    public void setO3(float value) { mO3 = value; }
    public float getSO2() { return mSO2; }
    public void setSO2(float value) { mSO2 = value; }
    public float getCO2() { return mCO2; }
    public void setCO2(float value) { mCO2 = value; }
    public float getVOC() { return mVOC; }
    public void setVOC(float value) { mVOC = value; }
    public float getTemperature() { return mTemperature; }
    public void setTemperature(float value) { mTemperature = value; }
    public float getHumidity() { return mHumidity; }
    public void setHumidity(float value) { mHumidity = value; }
    public float getBatteryLevel() { return mBatteryLevel; }
    public void setBatteryLevel(float value) { mBatteryLevel = value; }
    /** 1 while the sensor is on its charger. */
    public int getModeDC() { return mModeDC; }
    public void setModeDC(int value) { mModeDC = value; }
    public byte getSensorPM25() { return mSensorPM25; }
    public void setSensorPM25(byte state) { mSensorPM25 = state; }
    public byte getSensorPM100() { return mSensorPM100; }
    public void setSensorPM100(byte state) { mSensorPM100 = state; }
    public byte getSensorCO2() { return mSensorCO2; }
    public void setSensorCO2(byte state) { mSensorCO2 = state; }
    public byte getSensorVOC() { return mSensorVOC; }
    public void setSensorVOC(byte state) { mSensorVOC = state; }
    public byte getSensorTemperature() { return mSensorTemperature; }
    public void setSensorTemperature(byte state) { mSensorTemperature = state; }
    public byte getSensorHumidity() { return mSensorHumidity; }
    public void setSensorHumidity(byte state) { mSensorHumidity = state; }
    /** The outdoor site this condition belongs to; -1 for a sensor's reading. */
    public long getAqxSiteId() { return mAqxSiteId; }
    public void setAqxSiteId(long id) { mAqxSiteId = id; }
    /** The recommendation text of the PSI's level, set by the home screen. */
    public String getStatus() { return mStatus; }
    public void setStatus(String status) { mStatus = status; }
    public boolean isShowRecommend() { return mShowRecommend; }
    public void setShowRecommend(boolean show) { mShowRecommend = show; }
    /** The packet's log code: 0 live, 1 stored sample, 10/11 CO2 calibration ok/failed, -1 debug log. */
    public int getLog() { return mLog; }
    public void setLog(int log) { mLog = log; }
    /** A free value the service attaches (the battery level read from the Battery Service, -1 if none). */
    public double getDoubleTag() { return mDoubleTag; }
    public void setDoubleTag(double tag) { mDoubleTag = tag; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeFloatArray(new float[]{mPSI, mPM25, mPM100, mNO2, mCO, mO3, mSO2, mCO2, mVOC,
                mTemperature, mHumidity, mBatteryLevel});
        out.writeByteArray(new byte[]{mSensorPM25, mSensorPM100, mSensorCO2, mSensorVOC,
                mSensorTemperature, mSensorHumidity});
        out.writeInt(mModeDC);
        out.writeLong(mPublishTimeTick);
        out.writeLong(mAqxSiteId);
        out.writeString(mStatus);
        out.writeInt(mShowRecommend ? 1 : 0);
        out.writeInt(mLog);
        out.writeDouble(mDoubleTag);
    }

    public static final Parcelable.Creator<AQXCondition> CREATOR = new Parcelable.Creator<AQXCondition>() {
        @Override
        public AQXCondition createFromParcel(Parcel in) {
            AQXCondition c = new AQXCondition();
            float[] f = in.createFloatArray();
            c.mPSI = f[0]; c.mPM25 = f[1]; c.mPM100 = f[2]; c.mNO2 = f[3]; c.mCO = f[4]; c.mO3 = f[5];
            c.mSO2 = f[6]; c.mCO2 = f[7]; c.mVOC = f[8]; c.mTemperature = f[9]; c.mHumidity = f[10];
            c.mBatteryLevel = f[11];
            byte[] s = in.createByteArray();
            c.mSensorPM25 = s[0]; c.mSensorPM100 = s[1]; c.mSensorCO2 = s[2]; c.mSensorVOC = s[3];
            c.mSensorTemperature = s[4]; c.mSensorHumidity = s[5];
            c.mModeDC = in.readInt();
            c.mPublishTimeTick = in.readLong();
            c.mAqxSiteId = in.readLong();
            c.mStatus = in.readString();
            c.mShowRecommend = in.readInt() == 1;
            c.mLog = in.readInt();
            c.mDoubleTag = in.readDouble();
            return c;
        }

        @Override
        public AQXCondition[] newArray(int size) {
            return new AQXCondition[size];
        }
    };
}
