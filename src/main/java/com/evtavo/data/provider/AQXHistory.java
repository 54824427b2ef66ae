package com.evtavo.data.provider;

/**
 * One stored sample the sensor sends back over Sensor_History after a history request.
 * Twenty bytes, big-endian: [0-3] time (epoch seconds), [4-5] PM2.5, [6-7] PM10, [8-9] CO2,
 * [10-11] VOC, [12-13] temperature (signed, tenths of degC), [14] humidity, [15] packet type
 * (1 = record), [16] 1 more to come / 0xFF last record, [17-18] PSI, [19] 0.
 */
public class AQXHistory {
    /** Packet type of a history record at index 15; other types are notices, not samples. */
    public static final int TYPE_RECORD = 1;

    private long mPublishTimeTick;
    private float mPSI;
    private float mPM25;
    private float mPM100;
    private float mCO2;
    private float mVOC;
    private float mTemperature;
    private float mHumidity;
    private int mHasLog;

    /**
     * Parses a history indication. Returns null when the packet is shorter than 20 bytes or is not
     * a record, so that the service only persists real samples.
     */
    public static AQXHistory parseFromDevice(byte[] data) {
        if (data == null || data.length < 20 || data[15] != TYPE_RECORD)
            return null;
        AQXHistory history = new AQXHistory();
        long seconds = ((long) (data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
        history.mPublishTimeTick = seconds * 1000L;
        history.mPM25 = ((data[4] & 0xFF) << 8) | (data[5] & 0xFF);
        history.mPM100 = ((data[6] & 0xFF) << 8) | (data[7] & 0xFF);
        history.mCO2 = ((data[8] & 0xFF) << 8) | (data[9] & 0xFF);
        history.mVOC = ((data[10] & 0xFF) << 8) | (data[11] & 0xFF);
        history.mTemperature = ((short) (((data[12] & 0xFF) << 8) | (data[13] & 0xFF))) / 10f;
        history.mHumidity = data[14] & 0xFF;
        history.mHasLog = (data[16] & 0xFF) == 0xFF ? -1 : data[16];
        history.mPSI = ((data[17] & 0xFF) << 8) | (data[18] & 0xFF);
        return history;
    }

    /** Epoch milliseconds of the sample (the device sends seconds). */
    public long getPublishTimeTick() { return mPublishTimeTick; }
    public void setPublishTimeTick(long tick) { mPublishTimeTick = tick; }
    public float getPSI() { return mPSI; }
    public void setPSI(float value) { mPSI = value; }
    public float getPM25() { return mPM25; }
    public void setPM25(float value) { mPM25 = value; }
    public float getPM100() { return mPM100; }
    public void setPM100(float value) { mPM100 = value; }
    public float getCO2() { return mCO2; }
    public void setCO2(float value) { mCO2 = value; }
    public float getVOC() { return mVOC; }
    public void setVOC(float value) { mVOC = value; }
    public float getTemperature() { return mTemperature; }
    public void setTemperature(float value) { mTemperature = value; }
    public float getHumidity() { return mHumidity; }
    public void setHumidity(float value) { mHumidity = value; }

    /** 1 while more records follow, -1 on the last record (the service then ends the history request). */
    public int getHasLog() { return mHasLog; }
}
