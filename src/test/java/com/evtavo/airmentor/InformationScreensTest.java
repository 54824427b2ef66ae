/*
 * Builds each information screen directly with Robolectric and checks what it shows. The landscape
 * test seeds the GLOBAL preferences and the database before building the activity, then rotates it
 * back. The recommendation and knowledge tests take their expected values from the entries of
 * Utils.getAQIRecommend in iteration order, so the checks follow whatever levels that map holds.
 */
package com.evtavo.airmentor;

import static com.evtavo.testutil.LocalServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.v4.view.ViewPager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evtavo.airmentor.database.AirPlanDatabaseHelper;
import com.evtavo.airmentor.util.Utils;
import com.evtavo.data.provider.AQXCondition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class InformationScreensTest {
    /**
     * Application context shared by the preference, database and intent calls.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Outdoor ("") landscape: the saved site's 8 chart pages with its rows; portrait returns home. */
    @Test
    public void landscapeShowsOutdoorChartsAndReturnsHomeInPortrait() throws Exception {
        // The stored aqxSite_id 7 ties the outdoor landscape view to site 7, the id the reading
        // below is saved under.
        mContext.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE).edit().putLong("aqxSite_id", 7).commit();
        AQXCondition condition = new AQXCondition();
        condition.setPM25(33);
        // Published 600000 ms, ten minutes, before now.
        condition.setPublishTimeTick(System.currentTimeMillis() - 600000);
        AirPlanDatabaseHelper.persistent(condition, 7, "", null, mContext);

        HomeActivityLandscape activity = Robolectric.buildActivity(HomeActivityLandscape.class,
                new Intent(mContext, HomeActivityLandscape.class).putExtra("macAddress", "")).setup().get();
        // Eight chart pages, one per reading, as on the home screen without its page 0.
        assertEquals(8, ((ViewPager) activity.findViewById(R.id.home_pager_landscape)).getAdapter().getCount());
        assertEquals(mContext.getString(R.string.app_name), text(activity, R.id.home_landscape_app_name));
        // The clock reads two digits, a colon and two digits, such as 09:05.
        assertTrue(text(activity, R.id.home_landscape_clock).matches("\\d\\d:\\d\\d"));
        AirPlanChartFragment.ChartView chart = (AirPlanChartFragment.ChartView)
                activity.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.airplan_chart);
        // The chart loads its rows in the background, so the test waits for the single stored
        // reading.
        await(() -> chart.getPointCount() == 1);
        // That point is the PM2.5 of 33 saved above, shown on the first page.
        assertEquals(33f, chart.getValue(0), 0.01f);

        Configuration portrait = new Configuration(activity.getResources().getConfiguration());
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        // Delivering a portrait configuration makes the activity start HomeActivity and finish
        // itself.
        activity.onConfigurationChanged(portrait);
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** A PSI just above the second level's lower bound shows that level's recommendation. */
    @Test
    public void recommendShowsTheRecommendationOfTheConditionsLevel() {
        // Entries are taken in the map's iteration order, and index 1 is treated as the second
        // level.
        List<Map.Entry<Integer, String>> levels = new ArrayList<>(Utils.getAQIRecommend(mContext).entrySet());
        AQXCondition condition = new AQXCondition();
        // A key of K gives a PSI of K + 1, just inside that level.
        condition.setPSI(levels.get(1).getKey() + 1);
        // The device name is read from the DEVICE_ preferences of the address passed as
        // macAddress.
        mContext.getSharedPreferences("DEVICE_AA:BB", Context.MODE_PRIVATE).edit().putString("name", "Bedroom").commit();

        Activity activity = Robolectric.buildActivity(RecommendActivity.class, new Intent(mContext, RecommendActivity.class)
                .putExtra("condition", condition).putExtra("macAddress", "AA:BB")).setup().get();
        // The topic starts with the device name and a newline, and ends with a space and the PSI.
        assertTrue(text(activity, R.id.recommended_topic).startsWith("Bedroom\n"));
        assertTrue(text(activity, R.id.recommended_topic).endsWith(" " + (levels.get(1).getKey() + 1)));
        assertEquals(levels.get(1).getValue(), text(activity, R.id.recommended_events));
    }

    /** The pollutants first, then one entry per level with its recommendation. */
    @Test
    public void knowledgeCenterListsPollutantsThenLevels() {
        List<Map.Entry<Integer, String>> levels = new ArrayList<>(Utils.getAQIRecommend(mContext).entrySet());
        Activity activity = Robolectric.setupActivity(KnowledgeCenterActivity.class);
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.knowledge_list_view)).getAdapter();

        // Seven pollutant rows come before one row per level, so n levels give 7 + n rows; row 0
        // holds PM2.5's description.
        assertEquals(7 + levels.size(), adapter.getCount());
        assertEquals(mContext.getString(R.string.responsible_pollutant_pm25), ((Map<?, ?>) adapter.getItem(0)).get("description"));
        Map<?, ?> last = (Map<?, ?>) adapter.getItem(adapter.getCount() - 1);
        Map.Entry<Integer, String> top = levels.get(levels.size() - 1);
        // The last row is the top level: its title ends with that level's key followed by +, and
        // its description is that level's recommendation.
        assertTrue(((String) last.get("title")).endsWith(top.getKey() + "+"));
        assertEquals(top.getValue(), last.get("description"));
    }

    @Test
    public void aboutShowsAppNameAndVersion() {
        Activity activity = Robolectric.setupActivity(AboutActivity.class);
        // The version line is the app name, a space and 1.0.
        assertEquals(mContext.getString(R.string.app_name) + " 1.0", text(activity, R.id.about_version));
    }
}
