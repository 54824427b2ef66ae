/*
 * Shows the app's name followed by the version name the package manager reports for this app's own
 * package.
 */
package com.evtavo.airmentor;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

/**
 * The drawer's About: the app's name and the version the package declares.
 */
public class AboutActivity extends Activity {

    private static final String TAG = "AboutActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setTitle(R.string.about_activity_title);

        // Left empty if the lookup throws, so the label then shows the name with only a trailing
        // space.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            // The failure is only logged, and the screen still opens.
            Log.e(TAG, ex.toString());
        }
        ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.app_name) + " " + version);
    }
}
