package com.evtavo.airmentor;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The app's settings (xml/preference_airplan) in the default preferences: "TemperaturUnit"
 * (true = degC), and the cloud intervals "AcerAOPRefresh" and "AcerAOPUploadFrequency"
 * (milliseconds, kept as strings because the readers parse them with Long.parseLong).
 */
public class AirPlanPreferenceActivity extends PreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference_airplan);
    }
}
