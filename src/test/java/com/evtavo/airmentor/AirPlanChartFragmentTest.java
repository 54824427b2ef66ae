/*
 * Checks AirPlanChartFragment against rows stored before it is shown: three PM2.5 readings for MAC
 * taken 180, 120 and 10 minutes ago, and one reading of 500 from another sensor. The fragment gets
 * the data type and the MAC as arguments and is added to a plain activity. It fills after its view
 * exists, so await polls until the chart and labels are ready. The first test checks the day view,
 * and the second checks the hour view that auto-play step 0 selects.
 */
package com.evtavo.airmentor;

import static com.evtavo.testutil.LocalServerRule.await;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.evtavo.airmentor.database.AirPlanDatabaseHelper;
import com.evtavo.airmentor.util.Utils;
import com.evtavo.data.provider.AQXCondition;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AirPlanChartFragmentTest {
    private static final String MAC = "AA:BB:CC:DD:EE:01";
    private final Context mContext = RuntimeEnvironment.getApplication();
    private AirPlanChartFragment mFragment;
    private AirPlanChartFragment.ChartView mChart;

    /** Stores a PM2.5 reading taken minutesAgo minutes ago. */
    private void store(String mac, float pm25, int minutesAgo) {
        AQXCondition condition = new AQXCondition();
        condition.setPM25(pm25);
        // Times are taken relative to now, so the rows fall in the same ranges whenever the test
        // runs. The product is computed as a long, so 180 minutes gives 10,800,000 ms.
        condition.setPublishTimeTick(System.currentTimeMillis() - minutesAgo * 60000L);
        AirPlanDatabaseHelper.persistent(condition, mac, null, mContext);
    }

    @Before
    public void showChart() {
        store(MAC, 10, 180);
        store(MAC, 40, 120);
        store(MAC, 70, 10);
        // This is another sensor's reading, which the chart must leave out. If it were counted,
        // the day would show four points and an average of (10 + 40 + 70 + 500) / 4 = 155 instead
        // of 40.
        store("AA:BB:CC:DD:EE:02", 500, 60);

        mFragment = new AirPlanChartFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("datatype", AirPlanChartFragment.TYPE_PM25);
        bundle.putString("mac", MAC);
        mFragment.setArguments(bundle);
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        // commitNow attaches the fragment at once, so getView on the next line already has the
        // chart.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, mFragment).commitNow();
        mChart = (AirPlanChartFragment.ChartView) mFragment.getView().findViewById(R.id.airplan_chart);
    }

    /** The day's rows of that sensor only are drawn, with their 24 h average and its status. */
    @Test
    public void showsTheSensorsHistoryWithAverageStatus() throws Exception {
        TextView average = (TextView) mFragment.getView().findViewById(R.id.airplan_chart_title_label);
        await(() -> mChart.getPointCount() == 3 && average.getText().length() > 0);

        // Index 1 is the reading from 120 minutes ago. The average of 10, 40 and 70 is 40, and the
        // label shows it with one decimal.
        assertEquals(40f, mChart.getValue(1), 0.01f);
        assertEquals("40.0", average.getText().toString());
        AQXCondition expected = new AQXCondition();
        expected.setPM25(40);
        assertEquals(Utils.getPM25Status(mContext, expected),
                ((TextView) mFragment.getView().findViewById(R.id.airplan_chart_recommend)).getText().toString());
        assertEquals(mContext.getString(R.string.aqx_condition_data_pm25),
                ((TextView) mFragment.getView().findViewById(R.id.airplan_chart_title)).getText().toString());
    }

    /** Auto-play step 0 switches to the hour range, which holds the last reading only. */
    @Test
    public void autoPlayStepShowsTheHourRange() throws Exception {
        await(() -> mChart.getPointCount() == 3);
        // The hour range keeps only the 10-minute-old reading of 70; the readings from 120 and 180
        // minutes ago drop out.
        mFragment.performAutoPlay(0);
        await(() -> mChart.getPointCount() == 1);
        assertEquals(70f, mChart.getValue(0), 0.01f);
    }
}
