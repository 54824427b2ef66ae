/*
 * Checks the firmware upgrade started from a bound sensor's settings screen, against a local
 * server rule and a FakeAirSensor on firmware 1.0. Setup lets the home screen's service connect
 * and read that version, then opens the settings screen. It also registers a receiver on the
 * upgrade progress broadcast that records each distinct progress-dialog message, plus the
 * UpdateNow summary whenever the state reaches DONE. Each test sets what the server answers, taps
 * UpdateNow through the list, and waits on those records. Success must deliver the exact image
 * bytes to the sensor, and every failure must leave the sensor with no image.
 */
package com.evtavo.airmentor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.preference.Preference;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.evtavo.airmentor.server.AirPlanServer;
import com.evtavo.standin.device.FakeAirSensor;
import com.evtavo.standin.host.AndroidHost;
import com.evtavo.testutil.LocalServerRule;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * "UpdateNow" in a bound, connected sensor's settings asks the firmware server for the
 * version, downloads a newer image, checks its CRC32 and sends it over OTA to the sensor.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    private static final String MAC = "AA:BB:CC:DD:EE:07";
    /**
     * This is the action of the progress broadcast. Its UpgradeState extra reaches DONE when an
     * attempt ends, whether it succeeded or failed, as the failure tests' waits on mResults show.
     */
    private static final String PROGRESS = "com.evtavo.planair.device.progressfirewareupgrade";
    private static final int DONE = 10;
    @Rule public LocalServerRule server = new LocalServerRule();
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Application mApp = RuntimeEnvironment.getApplication();
    private FakeAirSensor mSensor;
    private File mImageFile;
    private byte[] mImage = new byte[1000];
    private Preference mUpdateNow;
    private ListView mList;
    private DeviceConnectionActivity mSettings;
    /** The dialog's messages while it shows, and the summary as each DONE left it. */
    private final List<String> mMessages = new ArrayList<>();
    private final List<String> mResults = new ArrayList<>();

    /** A bound sensor (firmware 1.0, on its charger) connected by the service, its settings open. */
    @Before
    public void openSettingsOfConnectedSensor() throws Exception {
        // The seeded Random fills the same 1000 bytes on every run; this array is both written to
        // the served image file and compared with what the sensor receives.
        new Random(7).nextBytes(mImage);
        mImageFile = folder.newFile("airmentor-1.1.ota.bin");
        Files.write(mImageFile.toPath(), mImage);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        mApp.getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS).edit().putBoolean("OOBE", true)
                .putStringSet("BleAddresses", Collections.singleton(MAC)).commit();
        mApp.getSharedPreferences("DEVICE_" + MAC, Context.MODE_MULTI_PROCESS).edit()
                .putBoolean("bind", true).putString("name", "Kitchen").commit();
        mSensor = new FakeAirSensor(MAC, "Air Mentor Pro").setModelName("Air Mentor Pro")
                .setFirmwareVersion("1.0").setOnCharger(true).setImageVersion("1.1");
        AndroidHost.launch(HomeActivity.class, new Intent(mApp, HomeActivity.class));
        AndroidHost.idle(Duration.ofSeconds(12));
        // This check proves the service connected and read the sensor before the settings screen
        // is opened.
        assertEquals("1.0", mApp.getSharedPreferences("DEVICE_" + MAC, 0).getString("version", null));

        DeviceConnectionActivity settings = mSettings = AndroidHost.launch(DeviceConnectionActivity.class,
                new Intent(mApp, DeviceConnectionActivity.class).putExtra("macAddress", MAC));
        AirPlanDevicePreferenceFragment fragment = (AirPlanDevicePreferenceFragment)
                settings.getFragmentManager().findFragmentByTag("device_preference");
        mUpdateNow = fragment.findPreference("UpdateNow");
        mList = (ListView) fragment.getView().findViewById(android.R.id.list);
        settings.registerReceiver(new BroadcastReceiver() {	// after the fragment's: sees what it did
            @Override
            public void onReceive(Context context, Intent intent) {
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                    String message = shadowOf((ProgressDialog) dialog).getMessage().toString();
                    // Only a message that differs from the last one recorded is added, so repeated
                    // broadcasts during one stage leave a single entry per stage, in the order
                    // shown.
                    if (mMessages.isEmpty() || !mMessages.get(mMessages.size() - 1).equals(message))
                        mMessages.add(message);
                }
                // The summary is recorded at DONE, so each finished attempt adds one entry, which
                // result() and the tests wait on.
                if (intent.getIntExtra("UpgradeState", -1) == DONE)
                    mResults.add(String.valueOf(mUpdateNow.getSummary()));
            }
        }, new IntentFilter(PROGRESS));
    }

    /** Taps UpdateNow in the settings list, as a person does. */
    private void tapUpdateNow() {
        mMessages.clear();
        mResults.clear();
        // The tap goes through the list's item click, as a person's tap would, rather than through
        // the preference itself. Both records are cleared first so only this tap's output is seen.
        for (int i = 0; i < mList.getAdapter().getCount(); i++)
            if (mList.getAdapter().getItem(i) == mUpdateNow)
                shadowOf(mList).performItemClick(i);
    }

    /**
     * Waits for a finished attempt, then idles one more second so any summary change posted after
     * the broadcast takes effect. It returns the summary as it reads then, not the recorded one.
     */
    private String result() throws InterruptedException {
        LocalServerRule.await(() -> !mResults.isEmpty());
        AndroidHost.idle(Duration.ofSeconds(1));
        return String.valueOf(mUpdateNow.getSummary());
    }

    @Test
    public void newerVersionIsDownloadedCheckedAndSentToTheSensor() throws Exception {
        // The server publishes version 1.1, newer than the sensor's 1.0, together with the image
        // file, which is what leads to a download.
        server.servers.setFirmware("", "1.1", mImageFile);
        tapUpdateNow();
        LocalServerRule.await(() -> !mResults.isEmpty());
        assertEquals(mApp.getString(R.string.preference_device_updrage_success), mResults.get(0));
        assertArrayEquals(mImage, mSensor.getFirmwareImage());
        // Comparing the whole list proves all four stages appeared once each, in this order, with
        // none skipped.
        assertEquals(List.of(mApp.getString(R.string.preference_device_updrage_message_downloading),
                mApp.getString(R.string.preference_device_updrage_message_prepare),
                mApp.getString(R.string.preference_device_updrage_message_transfer),
                mApp.getString(R.string.preference_device_updrage_message_verify)), mMessages);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        AndroidHost.idle(Duration.ofSeconds(10));	// the sensor restarts; the service reconnects and reads it
        // The summary shows the new version only after the reconnect that the idle above allows.
        assertEquals("Version 1.1", mUpdateNow.getSummary());
    }

    /** Same version, an image that does not match its CRC32, the server down (also after leaving): nothing reaches the sensor. */
    @Test
    public void latestVersionWrongCrcAndServerDownEachShowTheirResult() throws Exception {
        server.servers.setFirmware("", "1.0", mImageFile);
        tapUpdateNow();
        // When the server publishes the sensor's own version 1.0, the summary is that version
        // followed by the latest-version text.
        assertEquals("1.0" + mApp.getString(R.string.preference_device_latest_version), result());

        server.servers.setFirmware("", "1.1", mImageFile);
        tapUpdateNow();
        // the server publishes the image's CRC32 with the version; the image it then serves is another
        // one (the download starts only when the main looper runs, so the query has been answered here)
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AirPlanServer.getServer(mApp).getThreadPool();
        long end = System.currentTimeMillis() + 10000;
        // Two requests mean one query per tap so far. Waiting for that count and for an idle pool
        // ensures the second query, and with it the published CRC32, was answered before the file
        // changes.
        while (server.servers.requests("/services/queryFirmwareVersion.php") < 2 || pool.getActiveCount() > 0) {
            assertTrue("the version query got no answer", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        // Changing one byte after the CRC32 was published makes the downloaded image fail the
        // check.
        mImage[0]++;
        Files.write(mImageFile.toPath(), mImage);
        assertEquals(mApp.getString(R.string.preference_device_updrage_verify_failed), result());

        server.servers.stop();
        tapUpdateNow();
        assertEquals(mApp.getString(R.string.preference_device_updrage_no_notwork), result());
        // No image after three failed attempts shows that none of them reached the sensor.
        assertNull(mSensor.getFirmwareImage());
        // No upgrade request was broadcast at all, so each failure stopped before the app asked
        // the service to flash.
        for (Intent sent : shadowOf(mApp).getBroadcastIntents())
            assertFalse("com.evtavo.planair.device.reqfirewareupgrade".equals(sent.getAction()));

        // the query fails once more after the user left the settings: nothing is left to tell
        tapUpdateNow();
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(mSettings);
        // getTaskCount counts submitted tasks, so equality with the completed count means the
        // pending query has ended and nothing is queued or running.
        LocalServerRule.await(() -> pool.getCompletedTaskCount() == pool.getTaskCount());
        AndroidHost.idle(Duration.ofSeconds(1));
        // An empty record shows that no DONE broadcast with a summary was caught once the screen
        // was destroyed.
        assertTrue(mResults.isEmpty());
    }

    /** The server answers RET_OK but offers no firmware, or a newer one without a download path: no new version. */
    @Test
    public void serverWithoutFirmwareShowsNoNewVersion() throws Exception {
        // The server rule has no firmware set here, so its answer offers no new version.
        tapUpdateNow();
        assertEquals(mApp.getString(R.string.preference_device_updrage_no_new_version), result());

        // A second HTTP server on a free loopback port (0 lets the system choose) answers every
        // path with RET_OK and a version 1.1 entry whose download path is empty.
        HttpServer query = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        query.createContext("/", exchange -> {
            byte[] answer = "{\"ret\":\"RET_OK\",\"firmware\":{\"version\":\"1.1\",\"downloadPath\":\"\"}}".getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        query.start();
        // Setting this system property points AirPlanServer at the second server for the next tap.
        System.setProperty(AirPlanServer.SERVER_PROPERTY, "http://127.0.0.1:" + query.getAddress().getPort());
        try {
            tapUpdateNow();
            assertEquals(mApp.getString(R.string.preference_device_updrage_no_new_version), result());
        } finally {
            // Stopping the server in finally releases its port even when the assertion above
            // fails.
            query.stop(0);
        }
        assertNull(mSensor.getFirmwareImage());
    }

    /** The service flashes an image only at this app's own request, and a request without a path does nothing. */
    @Test
    public void upgradeRequestFromAnotherAppOrWithoutPathFlashesNothing() throws Exception {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        // Installing the package lets createPackageContext build a context for it, so the first
        // request comes from another app and does carry an image path.
        shadowOf(mApp.getPackageManager()).installPackage(other);
        Intent request = new Intent("com.evtavo.planair.device.reqfirewareupgrade").putExtra("macAddress", MAC);
        mApp.createPackageContext(other.packageName, 0)
                .sendBroadcast(new Intent(request).putExtra("firewarePath", mImageFile.getAbsolutePath()));
        // The app's own request carries no firewarePath extra.
        mApp.sendBroadcast(request);
        AndroidHost.idle(Duration.ofSeconds(10));
        // After ten seconds of idle time neither request has flashed anything.
        assertNull(mSensor.getFirmwareImage());
    }
}
