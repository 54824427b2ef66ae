/*
 * Tests the outdoor air-quality lookup: AQXProviderFactory picks a provider for country "TW", then
 * getCurrentCondition answers from the local servers. giveSites writes three sites with readings
 * to a JSON file and hands it to the servers. lookUp stores the callback's list and error code and
 * waits for the answer. resetCount restores the static NEAREST_SITES after each test, because one
 * test changes it.
 */
package com.evtavo.data.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.evtavo.airmentor.util.GeoService;
import com.evtavo.testutil.LocalServerRule;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The outdoor lookup of HomeActivity (factory "TW", then getCurrentCondition) against the servers' stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AQXProviderTest {
    @Rule public LocalServerRule server = new LocalServerRule();
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * These three fields are written by the callback on the main looper, which await runs on the
     * test thread.
     */
    private List<AQXSite> mSites;
    private int mErrorCode;
    private boolean mAnswered;

    @Before
    public void giveSites() throws Exception {
        JSONArray sites = new JSONArray()
                .put(site(11, "Keelung", 25.129, 121.760, 40))
                .put(site(12, "Songshan", 25.050, 121.578, 55))
                .put(site(13, "Kaohsiung", 22.627, 120.301, 90));
        File file = folder.newFile("sites.json");
        Files.write(file.toPath(), sites.toString().getBytes("UTF-8"));
        server.servers.setSites(file);
    }

    @After
    public void resetCount() {
        // The static value survives from test to test in the same JVM, so it is set back to 1.
        AQXProvider.NEAREST_SITES = 1;
    }

    @Test
    public void answersNearestSitesFirstWithTheirReadings() throws Exception {
        AQXProvider.NEAREST_SITES = 2;
        // From 25.04,121.56, Songshan lies 0.010 degrees of latitude and 0.018 of longitude away,
        // Keelung 0.089 and 0.200, and Kaohsiung far off. With two sites asked for, the order is
        // therefore 12, then 11.
        lookUp(false, 25.04, 121.56);
        assertEquals(0, mErrorCode);
        assertEquals(2, mSites.size());
        assertEquals(12, mSites.get(0).getId());
        assertEquals(11, mSites.get(1).getId());
        // The nearest site's PSI, 55, comes through as its current condition.
        assertEquals(55f, mSites.get(0).getCurrentCondition().getPSI(), 0);
        assertEquals(12, mSites.get(0).getCurrentCondition().getAqxSiteId());
    }

    @Test
    public void demoAnswersDemoSiteAtThePointWithNearestReadings() throws Exception {
        // In demo mode the single answer is a site placed at the query point itself. It carries
        // the readings of the nearest real site, Kaohsiung at 22.627,120.301 with PSI 90.
        lookUp(true, 22.6, 120.3);
        assertEquals(1, mSites.size());
        AQXSite demo = mSites.get(0);
        assertEquals("DemoEPA", demo.getType());
        assertEquals(22.6f, demo.getLatitude(), 1e-4);
        assertEquals(120.3f, demo.getLongitude(), 1e-4);
        assertEquals(90f, demo.getCurrentCondition().getPSI(), 0);
        assertEquals(demo.getId(), demo.getCurrentCondition().getAqxSiteId());
    }

    @Test
    public void failsWithNonZeroCodeWhenServerIsDown() throws Exception {
        // With the servers stopped, the callback must get a null list and a nonzero code.
        server.servers.stop();
        lookUp(false, 25.04, 121.56);
        assertNull(mSites);
        assertNotEquals(0, mErrorCode);
    }

    private void lookUp(boolean demo, double latitude, double longitude) throws InterruptedException {
        // Only the country is set; the factory chooses the provider from it.
        GeoService.GeoResult country = new GeoService.GeoResult();
        country.country = "TW";
        AQXProvider provider = AQXProviderFactory.getProvider(mContext, country);
        provider.setDemoFlag(demo);
        provider.getCurrentCondition(mContext, latitude, longitude, new AQXProvider.AQXSiteCallback() {
            @Override
            public void response(List<AQXSite> aqxSiteList, int errorCode) {
                mSites = aqxSiteList;
                mErrorCode = errorCode;
                mAnswered = true;
            }
        });
        LocalServerRule.await(() -> mAnswered);
    }

    private static JSONObject site(long id, String name, double latitude, double longitude, int psi) throws Exception {
        // PM2.5 is psi / 2 in integer division, so a PSI of 55 gives 27.
        return new JSONObject().put("SiteId", id).put("SiteName", name).put("SiteEngName", name)
                .put("County", "TW").put("Latitude", latitude).put("Longitude", longitude)
                .put("SiteType", "General").put("Status", "Good").put("PublishTime", "2026-12-17 13:00")
                .put("PSI", psi).put("PM2.5", psi / 2).put("PM10", psi).put("O3", 30);
    }
}
