/*
 * Base class for the app's Robolectric tests. Before each test it starts a live AppServer on port
 * 18089 that serves the shared data file, clears the app's cached document and location client,
 * and builds a fresh activity. After each test it stops the server, so the next test can bind the
 * same port. Static helpers let tests read the same data file directly, run the main looper until
 * an asynchronous answer arrives, and read or tap the message bar.
 */
package info.btc41081590;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import appserver.AppServer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the server replacement on the port of R.string.baseurl, clears the app's static state
 * and gives each test an activity of the app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase {
    static final String DATA = "stubs/appserver/data.json";
    protected AppServer server;
    protected Activity activity;
    protected AppsBuilderApplication app;
    /**
     * Thread-safe, so callbacks can add to it from any thread while waitFor polls it from the test
     * thread.
     */
    protected final List<Object> results = new CopyOnWriteArrayList<Object>();

    @Before
    public void startServer() throws Exception {
        server = AppServer.start(18089, DATA);
        // Static fields outlive a single test, so both are cleared before the next activity is
        // built.
        forgetDocument();
        AppsBuilderApplication.mLocationClient = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        app = (AppsBuilderApplication) activity.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Drops the app document that AppsBuilderApplication keeps in memory. */
    static void forgetDocument() throws Exception {
        java.lang.reflect.Field jsonApp = AppsBuilderApplication.class.getDeclaredField("jsonApp");
        jsonApp.setAccessible(true);
        // The target is null because the field is static.
        jsonApp.set(null, null);
    }

    static JSONObject data() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(DATA)), "UTF-8"));
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs what was posted to the main looper before each check. Without this, callbacks
            // posted there would never run and every wait would time out.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            // Fails the test once 10 s have passed. For example, a condition that first holds at
            // 300 ms returns after about 15 sleeps of 20 ms.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static String messageBar(Activity mActivity) {
        View bar = mActivity.findViewById(R.id.mbContainer);
        if (bar == null || bar.getVisibility() != View.VISIBLE)
            return null;
        // Gives null when the bar was never inflated or is not visible, so tests can assert that
        // it closed with assertNull.
        return ((TextView) bar.findViewById(R.id.mbMessage)).getText().toString();
    }

    static void tapMessageBar(Activity mActivity) {
        // Assumes the bar is already inflated; otherwise findViewById gives null and this throws.
        mActivity.findViewById(R.id.mbContainer).findViewById(R.id.mbButton).performClick();
    }
}
