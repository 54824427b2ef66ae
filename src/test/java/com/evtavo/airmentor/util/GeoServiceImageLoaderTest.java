/*
 * Exercises GeoService.reverseGeoCoding and ImageLoader against a JDK HttpServer listening on a
 * loopback port. For any path without its own context, the server answers with mAnswer and logs
 * the request URI in mRequests. Tests can then check both what was sent and how many downloads
 * took place. The geocoding tests point the static endpoint at this server, and stopServer puts
 * back the value captured when the test object was built. Asynchronous answers are awaited with
 * LocalServerRule.await, which keeps running the main looper.
 */
package com.evtavo.airmentor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.evtavo.testutil.LocalServerRule;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.LockSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** GeoService.reverseGeoCoding and ImageLoader against a small local HTTP server that answers what the test holds. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GeoServiceImageLoaderTest {
    /**
     * Gives each test a fresh directory for its image files, deleted after the test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Captured before any test rewrites the static endpoint, so stopServer can restore it.
     */
    private final String mEndpoint = GeoService.reverseGeoCoding_endpoint;
    private HttpServer mServer;
    /**
     * Read by the server's handler thread, so it must be set before the request is sent. If it is
     * null when a request arrives, the handler throws.
     */
    private byte[] mAnswer;
    /**
     * Filled on the server's thread under its own lock and read by tests once await has returned.
     */
    private final List<String> mRequests = new ArrayList<String>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port; url() reads back the port actually bound.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context catches every path that no more specific context claims, such as the
        // later /dropped.png.
        mServer.createContext("/", exchange -> {
            synchronized (mRequests) {
                mRequests.add(exchange.getRequestURI().toString());
            }
            exchange.sendResponseHeaders(200, mAnswer.length);
            exchange.getResponseBody().write(mAnswer);
            exchange.close();
        });
        mServer.start();
    }

    @After
    public void stopServer() {
        mServer.stop(0);
        GeoService.reverseGeoCoding_endpoint = mEndpoint;
    }

    private String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /**
     * Sets the body the server will return, starts the lookup for the fixed point 25.04,121.56,
     * and waits for the callback. One-element arrays let the lambda write results. A separate
     * answered flag is needed because null is a valid answer.
     */
    private GeoService.GeoResult reverseGeoCoding(String answer) throws InterruptedException {
        mAnswer = answer.getBytes(StandardCharsets.UTF_8);
        final GeoService.GeoResult[] result = new GeoService.GeoResult[1];
        final boolean[] answered = new boolean[1];
        GeoService.reverseGeoCoding(25.04, 121.56, geo -> {
            result[0] = geo;
            answered[0] = true;
        });
        LocalServerRule.await(() -> answered[0]);
        return result[0];
    }

    /** Township from the locality, county from level 2 even after level 1; a status other than OK gives null. */
    @Test
    public void reverseGeoCodingParsesTownshipAndCountyAndErrorGivesNull() throws Exception {
        // The %f format gives six decimals, so 25.04 is sent as 25.040000, as the next assertion
        // expects.
        GeoService.reverseGeoCoding_endpoint = url() + "/geocode?latlng=%f,%f";
        GeoService.GeoResult result = reverseGeoCoding("{\"status\":\"OK\",\"results\":[{\"types\":[\"political\"],"
                + "\"address_components\":["
                + "{\"short_name\":\"Xinyi\",\"types\":[\"locality\",\"political\"]},"
                + "{\"short_name\":\"Taiwan\",\"types\":[\"administrative_area_level_1\",\"political\"]},"
                + "{\"short_name\":\"Taipei City\",\"types\":[\"administrative_area_level_2\",\"political\"]},"
                + "{\"short_name\":\"110\",\"types\":[\"postal_code\"]}]}]}");
        assertEquals("/geocode?latlng=25.040000,121.560000", mRequests.get(0));
        assertEquals("Xinyi", result.township);
        assertEquals("Taipei City", result.county);

        // A status other than OK must give a null result.
        assertNull(reverseGeoCoding("{\"status\":\"REQUEST_DENIED\",\"results\":[]}"));
    }

    /** A device whose locale writes decimals with a comma still sends the point with dots. */
    @Test
    public void reverseGeoCodingSendsDecimalPointsWhateverTheLocale() throws Exception {
        // The default locale is saved here and restored in finally so later tests in the same JVM
        // keep it. Formatting under GERMANY's rules would write a comma, as in 25,040000.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            GeoService.reverseGeoCoding_endpoint = url() + "/geocode?latlng=%f,%f";
            reverseGeoCoding("{\"status\":\"ZERO_RESULTS\"}");
            assertEquals("/geocode?latlng=25.040000,121.560000", mRequests.get(0));
        } finally {
            Locale.setDefault(locale);
        }
    }

    /** A download the connection drops halfway leaves no file, so a later load downloads it again. */
    @Test
    public void droppedDownloadLeavesNoFile() throws Exception {
        File local = new File(folder.getRoot(), "dropped.png");
        final boolean[] dropped = new boolean[1];
        mServer.createContext("/dropped.png", exchange -> {
            // Declares a response of unknown length, sends 100 zero bytes and flushes them, so the
            // loader starts writing the local file.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[100]);
            exchange.getResponseBody().flush();
            // The connection drops once the loader has started writing the file.
            long end = System.currentTimeMillis() + 20000;
            while (!local.exists() && System.currentTimeMillis() < end) LockSupport.parkNanos(10000000L);
            // Throwing from the handler cuts the response short once the file exists or the 20 s
            // wait has ended.
            dropped[0] = true;
            throw new IOException("connection dropped");
        });
        new ImageLoader().loadImage(new ImageView(RuntimeEnvironment.getApplication()), local.getPath(), url() + "/dropped.png");
        // Holds only once the drop has happened and the partly written file has been removed. If
        // the file stays, the wait times out.
        LocalServerRule.await(() -> dropped[0] && !local.exists());
    }

    /** A missing picture is downloaded, decoded and set; the next load comes from the cache; clear empties it. */
    @Test
    public void loadImageDownloadsDecodesCachesAndClears() throws Exception {
        // A 4x3 red bitmap encoded as PNG. Native graphics mode makes the encoding and the later
        // decoding real.
        Bitmap picture = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        mAnswer = png.toByteArray();
        String localPath = new File(folder.getRoot(), "picture.png").getPath();

        ImageLoader loader = new ImageLoader();
        ImageView first = new ImageView(RuntimeEnvironment.getApplication());
        loader.loadImage(first, localPath, url() + "/picture.png");
        LocalServerRule.await(() -> first.getDrawable() != null);
        Bitmap shown = ((BitmapDrawable) first.getDrawable()).getBitmap();
        assertEquals(4, shown.getWidth());
        assertEquals(Color.RED, shown.getPixel(1, 1));

        ImageView second = new ImageView(RuntimeEnvironment.getApplication());
        loader.loadImage(second, localPath, url() + "/picture.png");
        // The second load is served synchronously from the memory cache, so the very same Bitmap
        // appears without any wait.
        assertSame(shown, ((BitmapDrawable) second.getDrawable()).getBitmap());

        // clear must recycle the cached bitmap, so the earlier instance can no longer be used.
        loader.clear();
        assertTrue(shown.isRecycled());
        ImageView third = new ImageView(RuntimeEnvironment.getApplication());
        loader.loadImage(third, localPath, url() + "/picture.png");
        // Checked straight after the call: had the picture come from the memory cache, a drawable
        // would already be set.
        assertNull("not from the cache", third.getDrawable());
        LocalServerRule.await(() -> third.getDrawable() != null);
        // Three loads but only one request: after the first download, the decoder reads the file
        // kept on disk.
        assertEquals("the file kept on disk is not downloaded again", 1, mRequests.size());
    }
}
