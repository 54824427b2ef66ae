package com.evtavo.airmentor;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.evtavo.airmentor.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The drawer's Knowledge (and an auto-play step): what each measured pollutant is, then each AQI
 * level with the recommendation Utils.getAQIRecommend gives for it, all from the app's resources.
 */
public class KnowledgeCenterActivity extends Activity {

    /** The measures explained, each as its name and its description string. */
    private static final int[][] POLLUTANTS = {
            {R.string.aqx_condition_data_pm25, R.string.responsible_pollutant_pm25},
            {R.string.aqx_condition_data_pm100, R.string.responsible_pollutant_pm100},
            {R.string.aqx_condition_data_co2, R.string.responsible_pollutant_co2},
            {R.string.aqx_condition_data_voc, R.string.responsible_pollutant_voc},
            {R.string.aqx_condition_data_gas, R.string.responsible_pollutant_gas},
            {R.string.aqx_condition_data_temperature, R.string.responsible_pollutant_temperature},
            {R.string.aqx_condition_data_humidity, R.string.responsible_pollutant_humidity}};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_knowledge_center);
        setTitle(R.string.title_activity_knowledge_center);

        List<Map<String, String>> items = new ArrayList<Map<String, String>>();
        for (int[] pollutant : POLLUTANTS) {
            items.add(item(getString(pollutant[0]), getString(pollutant[1])));
        }

        // Each level runs from its own lower bound to the next one's; the last is open-ended.
        String aqi = getString(R.string.aqx_condition_data_aiq);
        Iterator<Map.Entry<Integer, String>> levels = Utils.getAQIRecommend(this).entrySet().iterator();
        Map.Entry<Integer, String> level = levels.hasNext() ? levels.next() : null;
        while (level != null) {
            Map.Entry<Integer, String> next = levels.hasNext() ? levels.next() : null;
            String range = next == null ? level.getKey() + "+" : level.getKey() + " - " + (next.getKey() - 1);
            items.add(item(aqi + " " + range, level.getValue()));
            level = next;
        }

        ListView listView = (ListView) findViewById(R.id.knowledge_list_view);
        listView.setAdapter(new SimpleAdapter(this, items, R.layout.item_knowledge_center_category,
                new String[]{"title", "description"}, new int[]{R.id.catetory_title, R.id.catetory_description}));
    }

    private static Map<String, String> item(String title, String description) {
        Map<String, String> item = new HashMap<String, String>();
        item.put("title", title);
        item.put("description", description);
        return item;
    }
}
