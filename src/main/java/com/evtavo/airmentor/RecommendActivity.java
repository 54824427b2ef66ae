package com.evtavo.airmentor;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.evtavo.airmentor.util.Utils;
import com.evtavo.data.provider.AQXCondition;

import java.util.Map;

/**
 * Opened by the home screen's recommend button: the level (PSI) of the "condition" extra, for the
 * sensor in "macAddress", and the recommendation Utils.getAQIRecommend gives for that level.
 */
public class RecommendActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommend);
        setTitle(R.string.title_activity_recommended);

        AQXCondition condition = getIntent().getParcelableExtra("condition");
        String mac = getIntent().getStringExtra("macAddress");
        if (condition == null) {
            finish();
            return;
        }

        String topic = getString(R.string.aqx_condition_data_aiq) + " " + Math.round(condition.getPSI());
        if (mac != null && mac.length() > 0) {
            String name = getSharedPreferences("DEVICE_" + mac, Context.MODE_MULTI_PROCESS).getString("name", "");
            topic = (name.length() > 0 ? name : mac) + "\n" + topic;
        }
        ((TextView) findViewById(R.id.recommended_topic)).setText(topic);
        ((TextView) findViewById(R.id.recommended_events)).setText(getRecommend(this, condition.getPSI()));
    }

    /** The recommendation of the highest level whose lower bound the PSI reaches ("" below all). */
    static String getRecommend(Context context, float psi) {
        String recommend = "";
        for (Map.Entry<Integer, String> entry : Utils.getAQIRecommend(context).entrySet()) {
            if (entry.getKey() > psi) {
                break;
            }
            recommend = entry.getValue();
        }
        return recommend;
    }
}
