package com.evtavo.data.provider;

/**
 * An outdoor air monitoring site of a data provider, with its current condition.
 * A site of type "DemoEPA" is the demo site (removed by AirPlanDatabaseHelper.cleanTrialData).
 * The home screen also uses an AQXSite as the tag of a sensor's wheel child (address = MAC).
 */
public class AQXSite {
    private long mId = -1;
    private String mProviderName;
    private String mName;
    private String mEngName;
    private String mAreaName;
    private String mCounty;
    private String mTownship;
    private String mAddress;
    private float mLatitude;
    private float mLongitude;
    private String mType;
    private AQXCondition mCurrentCondition;

    public long getId() { return mId; }
    public void setId(long id) { mId = id; }
    public String getProviderName() { return mProviderName; }
    public void setProviderName(String providerName) { mProviderName = providerName; }
    public String getName() { return mName; }
    public void setName(String name) { mName = name; }
    public String getEngName() { return mEngName; }
    public void setEngName(String engName) { mEngName = engName; }
    public String getAreaName() { return mAreaName; }
    public void setAreaName(String areaName) { mAreaName = areaName; }
    public String getCounty() { return mCounty; }
    public void setCounty(String county) { mCounty = county; }
    public String getTownship() { return mTownship; }
    public void setTownship(String township) { mTownship = township; }
    public String getAddress() { return mAddress; }
    public void setAddress(String address) { mAddress = address; }
    public float getLatitude() { return mLatitude; }
    public void setLatitude(float latitude) { mLatitude = latitude; }
    public float getLongitude() { return mLongitude; }
    public void setLongitude(float longitude) { mLongitude = longitude; }
    public String getType() { return mType; }
    public void setType(String type) { mType = type; }
    public AQXCondition getCurrentCondition() { return mCurrentCondition; }
    public void setCurrentCondition(AQXCondition condition) { mCurrentCondition = condition; }
}
