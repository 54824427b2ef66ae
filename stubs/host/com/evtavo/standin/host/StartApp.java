/*
 * Stand-in for the Android host's launch of the app (the app's host here is Robolectric). It does what
 * Android does when a person taps the app's icon on a fresh install: it starts the manifest's launcher
 * activity (HomeActivity), follows the activities the app opens from there, and lets the service and
 * receivers the manifest declares run, with the server stand-in (LocalServers) and one sensor stand-in
 * (FakeAirSensor) running on this machine. It prints the texts the screen shows and writes a PNG of it
 * to target/start/. Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * (add -Dstart.oobe=done to start as after the first-run wizard).
 */
package com.evtavo.standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evtavo.airmentor.HomeActivity;
import com.evtavo.airmentor.server.AirPlanServer;
import com.evtavo.standin.device.FakeAirSensor;
import com.evtavo.standin.server.LocalServers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        LocalServers servers = LocalServers.start();
        System.setProperty(AirPlanServer.SERVER_PROPERTY, servers.url());
        try {
            Context context = RuntimeEnvironment.getApplication();
            shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            FakeAirSensor sensor = new FakeAirSensor("AA:BB:CC:DD:EE:01", "Air Mentor 01");
            sensor.measure(new FakeAirSensor.Reading(System.currentTimeMillis() / 1000, 12, 20, 600, 150, 24.5, 45, 30));
            sensor.advertise();
            if ("done".equals(System.getProperty("start.oobe"))) {
                context.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE).edit().putBoolean("OOBE", true).commit();
            }

            Activity activity = AndroidHost.launch(HomeActivity.class,
                    context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
            // Follow the screens the app opens, as Android would bring them to the front.
            Activity next;
            while (activity.isFinishing() && (next = AndroidHost.follow(activity)) != null) {
                activity = next;
            }
            AndroidHost.idle(Duration.ofSeconds(2));
            show(activity);
        } finally {
            servers.stop();
            System.clearProperty(AirPlanServer.SERVER_PROPERTY);
        }
    }

    /** Prints the texts on the screen and writes its picture to target/start/<Activity>.png. */
    private static void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName()
                + (activity.getActionBar() != null && activity.getActionBar().getTitle() != null
                        ? " — " + activity.getActionBar().getTitle() : ""));
        printTexts(root);
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
        int width = root.getWidth() > 0 ? root.getWidth() : 822;
        int height = root.getHeight() > 0 ? root.getHeight() : 1462;
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, width, height);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/start");
        dir.mkdirs();
        File png = new File(dir, activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
