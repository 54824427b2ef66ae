/*
 * Parses sensor packets into AQXCondition or AQXHistory, calibrates them with Utils and writes
 * them with persistent(). The rows are then read back through asyncQuery. The query helper turns
 * the callback into a blocking call by polling until an answer lands, so assertions see finished
 * writes. Sites, message sync, demo clean-up and the CSV export follow the same write-then-read
 * pattern. Stored rows hold epoch seconds, while condition publish ticks are milliseconds.
 */
package com.evtavo.airmentor.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evtavo.airmentor.util.GeoService;
import com.evtavo.airmentor.util.Utils;
import com.evtavo.data.provider.AQXCondition;
import com.evtavo.data.provider.AQXHistory;
import com.evtavo.data.provider.AQXSite;
import com.evtavo.testutil.LocalServerRule;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * The data layer's work: sensor packets parsed and stored, read back with the home screen's queries;
 * outdoor sites; the unread message count; the CSV export; demo clean-up.
 */
@RunWith(RobolectricTestRunner.class)
public class AirPlanDatabaseHelperTest {
    /**
     * Every first-sensor row is stored under this address, so macAddress selections separate it
     * from site rows and from the second sensor in the export test.
     */
    private static final String MAC = "AA:BB:CC:DD:EE:01";
    private static final GeoService.GeoPoint HERE = new GeoService.GeoPoint(25.03, 121.56);
    private Context mContext;
    /**
     * Epoch seconds taken once per test, so every packet time and expected tick derives from the
     * same instant.
     */
    private long mNow;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mNow = System.currentTimeMillis() / 1000;
    }

    /** A live packet as HELPERS.md lays it out. */
    private static byte[] live(int log, int pm25, int temperatureTenths, int humidity, int psi, long seconds) {
        // The parameters fill a 20-byte packet. log, pm25, humidity and psi take one byte each,
        // temperature in tenths takes two bytes high first, and the time takes four bytes high
        // first. Every other byte is fixed, so only these arguments vary between rows.
        return new byte[]{(byte) log, 0, (byte) pm25, 0, 40, 0x03, 0x20, 0, 100,
                (byte) (temperatureTenths >> 8), (byte) temperatureTenths, (byte) humidity, 0, (byte) psi,
                (byte) (seconds >> 24), (byte) (seconds >> 16), (byte) (seconds >> 8), (byte) seconds, 80, 1};
    }

    /** Runs asyncQuery and waits for its answer on the main looper. */
    private JSONArray query(String table, String[] columns, String selection, String[] args, String orderBy, String limit) throws Exception {
        // One-slot array so the anonymous callback can hand its rows back; null means no answer
        // yet.
        final JSONArray[] result = new JSONArray[1];
        // The returned flag must be true; a false return fails here instead of leaving await to
        // poll for a callback.
        assertTrue(AirPlanDatabaseHelper.asyncQuery(mContext, table, columns, selection, args, null, null, orderBy, limit,
                new AirPlanDatabaseHelper.AsyncQueryCallback() {
                    public void success(JSONArray rows) { result[0] = rows; }
                    // A failure still fills the slot, with an empty array, so the wait ends and
                    // the caller's assertions fail on the empty result.
                    public void failure() { result[0] = new JSONArray(); }
                }));
        LocalServerRule.await(() -> result[0] != null);
        return result[0];
    }

    private void persistLive(byte[] packet) {
        // Parsing returns null for malformed packets (see badPacketsGiveNull); every packet built
        // by live() has the full 20 bytes.
        AQXCondition condition = AQXCondition.parseFromDevice(packet);
        // Calibration runs between parsing and storing; for these inputs the values read back
        // match what live() was given, e.g. 235 tenths reads as 23.5.
        Utils.calibrateSensorValue(condition);
        AirPlanDatabaseHelper.persistent(condition, MAC, HERE, mContext);
    }

    @Test
    public void livePacketIsStoredAndReadBackByHomeQueries() throws Exception {
        persistLive(live(1, 30, 235, 55, 62, mNow - 60));
        persistLive(live(1, 10, 215, 45, 40, mNow - 7200));
        persistLive(live(1, 200, 215, 45, 40, mNow - 3 * 86400)); // outside the 24 h trend

        // Newest row by measure time, with _id breaking ties; limit "0,1" keeps only the first.
        JSONArray latest = query("tblAQX", null, "macAddress=?", new String[]{MAC}, "meatureDatetime DESC,_id DESC", "0,1");
        AQXCondition condition = new AQXCondition();
        AirPlanDatabaseHelper.toObject(latest.getJSONObject(0), condition);
        assertEquals(MAC, latest.getJSONObject(0).getString("macAddress"));
        assertEquals(30f, condition.getPM25(), 0);
        assertEquals(800f, condition.getCO2(), 0);
        assertEquals(23.5f, condition.getTemperature(), 0.01);
        assertEquals(55f, condition.getHumidity(), 0);
        assertEquals(62f, condition.getPSI(), 0);
        // The row was written for second mNow - 60, but the condition's publish tick is in
        // milliseconds, hence the factor of 1000.
        assertEquals((mNow - 60) * 1000, condition.getPublishTimeTick());
        // Sensor rows carry site id -1, which lets the outdoor query below exclude them.
        assertEquals(-1, condition.getAqxSiteId());

        // Averages rows newer than mNow - 86400 seconds, so the three-day-old row with pm25 200
        // drops out: pm25 is (30 + 10) / 2 = 20 and temperature (23.5 + 21.5) / 2 = 22.5.
        JSONArray trend = query("tblAQX", new String[]{"AVG(pm25) AS pm25", "AVG(temperature) AS temperature"},
                "macAddress=? AND meatureDatetime > ?", new String[]{MAC, String.valueOf(mNow - 3600 * 24)}, "meatureDatetime DESC", null);
        assertEquals(20.0, trend.getJSONObject(0).getDouble("pm25"), 0.001);
        assertEquals(22.5, trend.getJSONObject(0).getDouble("temperature"), 0.001);
    }

    @Test
    public void historyRecordIsStoredOnceAndMarksTheLastRecord() throws Exception {
        long t = mNow - 600;
        // A history record whose first four bytes are its time, high byte first; the assertions
        // below expect co2 500, temperature -5.0, psi 33 and log 1 from it.
        byte[] packet = {(byte) (t >> 24), (byte) (t >> 16), (byte) (t >> 8), (byte) t, 0, 12, 0, 20, 0x01, (byte) 0xF4, 0, 50,
                (byte) 0xFF, (byte) 0xCE, 60, 1, (byte) 0xFF, 0, 33, 0};
        AQXHistory history = AQXHistory.parseFromDevice(packet);
        // The parsed record reports getHasLog -1, yet the stored row below ends up with log 1.
        assertEquals(-1, history.getHasLog());
        Utils.calibrateSensorValue(history);
        // As the service's RunnableWriteLog2 stores it: the history record and its condition.
        AirPlanDatabaseHelper.persistent(history, MAC, HERE, mContext);
        // Writing both the record and a condition built from it must still leave a single row for
        // this sensor and time.
        AirPlanDatabaseHelper.persistent(new AQXCondition(history), MAC, HERE, mContext);

        JSONArray rows = query("tblAQX", null, "aqxSite_id=? AND macAddress=?", new String[]{"-1", MAC}, null, null);
        assertEquals(1, rows.length());
        JSONObject row = rows.getJSONObject(0);
        // meatureDatetime holds epoch seconds, equal to t with no millisecond factor.
        assertEquals(t, row.getLong("meatureDatetime"));
        assertEquals(500.0, row.getDouble("co2"), 0);
        assertEquals(-5.0, row.getDouble("temperature"), 0.001);
        assertEquals(33.0, row.getDouble("psi"), 0);
        assertEquals(1, row.getInt("log"));
    }

    @Test
    public void badPacketsGiveNull() {
        // One byte short of a live packet gives null.
        assertNull(AQXCondition.parseFromDevice(new byte[19]));
        // A 20-byte array, all zero except 2 at index 15, must not parse as a history record;
        // neither may a 16-byte array.
        byte[] macNotify = new byte[20];
        macNotify[15] = 2;
        assertNull(AQXHistory.parseFromDevice(macNotify));
        assertNull(AQXHistory.parseFromDevice(new byte[16]));
    }

    private AQXSite site(long id, String type, float pm25) {
        AQXSite site = new AQXSite();
        site.setId(id);
        site.setName("Site " + id);
        site.setLatitude(25.05f);
        site.setLongitude(121.5f);
        site.setType(type);
        AQXCondition condition = new AQXCondition();
        condition.setPM25(pm25);
        condition.setPSI(45);
        condition.setPublishTimeTick((mNow - 1800) * 1000);
        site.setCurrentCondition(condition);
        return site;
    }

    @Test
    public void outdoorSiteAndConditionAreReadBackAsHomeFragmentLoadsThem() throws Exception {
        AQXSite site = site(17, "General", 21);
        // As HomeActivity stores the provider's answer.
        AirPlanDatabaseHelper.persistent(site, mContext);
        // The site's condition is stored under the site's id with an empty address and no
        // location.
        AirPlanDatabaseHelper.persistent(site.getCurrentCondition(), site.getId(), "", null, mContext);
        // This sensor row is newer than the site's condition but carries site id -1, so the
        // aqxSite_id<>-1 selection must skip it.
        persistLive(live(1, 30, 235, 55, 62, mNow)); // a newer sensor row must not be taken

        // Newest non-sensor row, which must be the half-hour-old site condition.
        JSONArray rows = query("tblAQX", null, "aqxSite_id<>?", new String[]{"-1"}, "meatureDatetime DESC,_id DESC", "0,1");
        AQXCondition condition = new AQXCondition();
        AirPlanDatabaseHelper.toObject(rows.getJSONObject(0), condition);
        assertEquals(17, condition.getAqxSiteId());
        assertEquals(21f, condition.getPM25(), 0);

        // The site row is found through the condition's site id, the second step of loading an
        // outdoor site.
        JSONArray sites = query("tblAQXSite", null, "_id=?", new String[]{String.valueOf(condition.getAqxSiteId())}, null, "0,1");
        AQXSite read = new AQXSite();
        AirPlanDatabaseHelper.toObject(sites.getJSONObject(0), read);
        assertEquals("Site 17", read.getName());
        assertEquals("General", read.getType());
        assertEquals(25.05f, read.getLatitude(), 0.0001);
    }

    @Test
    public void cleanTrialDataRemovesOnlyTheDemo() throws Exception {
        // A site of the demo type with its condition, plus one ordinary sensor row.
        AQXSite demo = site(1, AirPlanDatabaseHelper.DEMO_SITE_TYPE, 5);
        AirPlanDatabaseHelper.persistent(demo, mContext);
        AirPlanDatabaseHelper.persistent(demo.getCurrentCondition(), demo.getId(), "", null, mContext);
        persistLive(live(1, 30, 235, 55, 62, mNow));

        AirPlanDatabaseHelper.cleanTrialData(mContext);

        // Both the demo site and its condition are gone while the sensor row stays, so the
        // clean-up does not empty the tables.
        assertEquals(0, query("tblAQXSite", null, null, null, null, null).length());
        JSONArray rows = query("tblAQX", null, null, null, null, null);
        assertEquals(1, rows.length());
        assertEquals(MAC, rows.getJSONObject(0).getString("macAddress"));
    }

    private int unreadCount() throws Exception {
        // -1 means still waiting; failure sets -2 so the wait ends with a count the assertion
        // rejects.
        final int[] count = {-1};
        ServerMessage.getUnreadCount(mContext, new AirPlanDatabaseHelper.AsyncQueryCallback() {
            public void success(JSONArray rows) { count[0] = rows.optJSONObject(0).optInt("unreadCount"); }
            public void failure() { count[0] = -2; }
        });
        LocalServerRule.await(() -> count[0] != -1);
        return count[0];
    }

    @Test
    public void unreadCountFollowsSyncAndReading() throws Exception {
        // Both messages are new to the database, so both start unread.
        JSONArray messages = new JSONArray("[{\"id\":1,\"title\":\"a\",\"publishDatetime\":100},"
                + "{\"id\":2,\"title\":\"b\",\"publishDatetime\":200}]");
        ServerMessage.updateFromJSON(mContext, messages);
        assertEquals(2, unreadCount());
        ServerMessage.markRead(mContext, 2);
        // Syncing the same list again must neither clear message 2's read mark nor add duplicates,
        // leaving one unread.
        ServerMessage.updateFromJSON(mContext, messages); // a later sync keeps the read mark
        assertEquals(1, unreadCount());
    }

    @Test
    public void exportWritesEverySensorsHistoryAsCsv() throws Exception {
        // Export writes under the static Utils.applicationPath; a fresh temp directory keeps the
        // file apart and lets the parent-directory check below hold.
        Utils.applicationPath = Files.createTempDirectory("export").toFile();
        // A name containing a comma checks that the CSV quotes it.
        mContext.getSharedPreferences("DEVICE_" + MAC, Context.MODE_MULTI_PROCESS).edit().putString("name", "Bedroom, north").commit();
        persistLive(live(1, 30, 235, 55, 62, mNow - 60));
        persistLive(live(1, 10, 215, 45, 40, mNow - 120));
        // A second sensor with no DEVICE_ preferences, stored with a null location.
        AirPlanDatabaseHelper.persistent(live2(), "AA:BB:CC:DD:EE:02", null, mContext);
        AQXSite outdoor = site(17, "General", 21);
        // An outdoor site condition; four lines leave room only for the header and the three
        // sensor rows, so export omits it.
        AirPlanDatabaseHelper.persistent(outdoor.getCurrentCondition(), 17, "", null, mContext);

        File csv = Utils.exportHisotryToCSV(mContext);

        assertNotNull(csv);
        assertEquals(Utils.applicationPath, csv.getParentFile());
        List<String> lines = Files.readAllLines(csv.toPath());
        assertEquals(4, lines.size());
        assertTrue(lines.get(0).startsWith("macAddress,name,meatureDatetime,psi,pm25"));
        // The comma forces quoting of the name; the line itself is the failure message.
        assertTrue(lines.get(1), lines.get(1).startsWith(MAC + ",\"Bedroom, north\","));
        // The first data row is the older reading (pm25 10, temperature 21.5), following a psi of
        // 40.
        assertTrue(lines.get(1), lines.get(1).contains(",40,10,40,800,100,21.5,45,"));
        // A sensor with no stored name gets an empty name field.
        assertTrue(lines.get(3).startsWith("AA:BB:CC:DD:EE:02,,"));
    }

    private AQXCondition live2() {
        return AQXCondition.parseFromDevice(live(1, 7, 200, 40, 20, mNow - 30));
    }
}
