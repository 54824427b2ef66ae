/*
 * Launches HomeActivity with the package's launcher intent through the host helper and checks
 * where the first screen lands. With no stored flag, home finishes and hands over to OOBEActivity,
 * whose start button carries the expected text. With the "OOBE" flag set in the "GLOBAL"
 * preferences, home stays open and shows the wheel and a drawer that holds at least the
 * device-center and exit entries. After a second of idling, the add-event button is hidden. The
 * local server rule wraps every test.
 */
package com.evtavo.airmentor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evtavo.airmentor.ui.AirPlanWheelView;
import com.evtavo.standin.host.AndroidHost;
import com.evtavo.testutil.LocalServerRule;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start, as the launcher opens it: the first run goes to the wizard, later runs home. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Rule
    public LocalServerRule mServer = new LocalServerRule();

    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Takes the intent the package manager hands the launcher instead of a bare class intent, so
     * home starts as it does when a person taps the icon.
     */
    private Activity launch() {
        Intent launcher = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
        return AndroidHost.launch(HomeActivity.class, launcher);
    }

    @Test
    public void firstRunOpensTheWizardsFirstScreen() {
        Activity home = launch();
        assertTrue(home.isFinishing());
        Activity oobe = AndroidHost.follow(home);
        assertTrue(oobe instanceof OOBEActivity);
        assertEquals(mContext.getString(R.string.oobe_button_started),
                ((TextView) oobe.findViewById(R.id.oobe_button_started)).getText().toString());
    }

    @Test
    public void afterTheWizardTheHomeScreenShowsTheWheelAndTheDrawer() {
        // commit writes synchronously, so the flag is stored before launch() starts the activity
        // on the next line.
        mContext.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE).edit().putBoolean("OOBE", true).commit();
        Activity home = launch();
        assertTrue(!home.isFinishing());
        assertNotNull((AirPlanWheelView) home.findViewById(R.id.airplan_home_wheel));
        ListView drawer = (ListView) home.findViewById(R.id.lsv_drawer_menu);
        List<String> entries = new ArrayList<>();
        // Drawer entries are collected by their display name from the adapter, not from laid-out
        // child views, so rows off screen are counted too.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            entries.add(((HomeActivity.AirPlanMenu) drawer.getAdapter().getItem(i)).name);
        }
        assertTrue(entries.toString(), entries.contains("Device Center") && entries.contains("Exit"));
        // The button is checked only after a second of idling, giving the wheel's load time to
        // finish; this test stores no sensor data, so the wheel stays empty.
        AndroidHost.idle(Duration.ofSeconds(1));
        assertEquals("nothing on the wheel: no add-event button", View.GONE,
                home.findViewById(R.id.home_button_add_event).getVisibility());
    }
}
