/*
 * Tests the device-side jobs of AppsBuilderApplication: storing beacons, the shared Volley image
 * queue and loader, the byte-sized image cache, the location client and the media player. Beacon
 * rows are read back straight from SQLite through DBBeaconsAdapter, and images come from a small
 * HTTP server started in the test.
 */
package info.btc41081590;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class DeviceJobsTest extends ServerTestCase {

    /**
     * Each row becomes "column=value" pairs joined by spaces, in _id order, so whole rows compare
     * as strings; booleans read back as 1 or 0.
     */
    private List<String> storedBeacons() {
        List<String> rows = new ArrayList<String>();
        DBBeaconsAdapter db = new DBBeaconsAdapter(app).open();
        Cursor c = db.getAllBeacons();
        while (c.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < c.getColumnCount(); i++)
                row.append(c.getColumnName(i)).append('=').append(c.getString(i)).append(' ');
            rows.add(row.toString().trim());
        }
        c.close();
        db.close();
        return rows;
    }

    @Test
    public void noBeaconsReportSuccessAtOnce() throws Exception {
        AppsBuilderApplication.setJsonApp(activity, new JSONObject("{\"categories\":[{}]}"));
        app.beacons(activity, results::add);
        AppsBuilderApplication.setJsonApp(activity, new JSONObject("{\"beacons\":[]}"));
        app.beacons(activity, results::add);
        // Both runs report at once, with no wait: a document without a "beacons" key and one with
        // an empty array, and neither writes a row.
        assertEquals(2, results.size());
        assertTrue(storedBeacons().isEmpty());
    }

    @Test
    public void beaconsAreStoredUpdatedAndDisabled() throws Exception {
        JSONObject first = data().getJSONObject("app").getJSONArray("beacons").getJSONObject(0);
        JSONObject second = new JSONObject(first.toString()).put("id", 2).put("enabled", false).put("uuid", "b2");
        // With Bluetooth off the job must still store beacons and report SUCCESS, after showing
        // the message.
        activity.getSystemService(BluetoothManager.class).getAdapter().disable();
        AppsBuilderApplication.setJsonApp(activity, new JSONObject().put("beacons", new JSONArray().put(first).put(second)));
        app.beacons(activity, results::add);
        assertEquals(AppsBuilderApplication.ABResult.SUCCESS, results.get(0));
        assertTrue(messageBar(activity).startsWith("Bluetooth is off"));
        String firstRow = "_id=1 enabled=1 uuid=f7826da6-4fa2-4e98-8024-bc5b71e0893e major=100 minor=1 longitude=9.19 latitude=45.46 "
                + "message=Welcome to the shop redirect_url=http://localhost:18089/ distance=near timeout=60";
        // The second row differs only in id, enabled flag and uuid, and a disabled beacon is
        // stored too.
        assertEquals(List.of(firstRow, firstRow.replace("_id=1 enabled=1 uuid=f7826da6-4fa2-4e98-8024-bc5b71e0893e", "_id=2 enabled=0 uuid=b2")), storedBeacons());

        tapMessageBar(activity);
        activity.getSystemService(BluetoothManager.class).getAdapter().enable();
        // put changes first in place, so the new document carries the same beacon with a new
        // message.
        AppsBuilderApplication.setJsonApp(activity, new JSONObject().put("beacons", new JSONArray().put(first.put("message", "Sale"))));
        app.beacons(activity, results::add);
        assertEquals(2, results.size());
        // No Bluetooth message this time, since the adapter is on again.
        assertNull(messageBar(activity));
        List<String> rows = storedBeacons();
        // The same _id is updated in place rather than added again.
        assertEquals(firstRow.replace("Welcome to the shop", "Sale"), rows.get(0));
        // A beacon missing from the new document keeps its row, still disabled.
        assertTrue(rows.get(1).startsWith("_id=2 enabled=0 "));
    }

    @Test
    public void imagesLoadThroughOneQueueAndLoader() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new java.awt.image.BufferedImage(3, 2, java.awt.image.BufferedImage.TYPE_INT_ARGB), "png", png);
        // Serves the same 3x2 PNG for every path; the port must be free while the test runs.
        HttpServer images = HttpServer.create(new InetSocketAddress("localhost", 18090), 0);
        images.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        images.start();
        try {
            assertSame(AppsBuilderApplication.getRequestImgQueue(activity), AppsBuilderApplication.getRequestImgQueue(activity));
            ImageLoader loader = AppsBuilderApplication.getImageLoader(activity);
            assertSame(loader, AppsBuilderApplication.getImageLoader(activity));
            AppsBuilderApplication.addImageRequest(activity, new ImageRequest("http://localhost:18090/a.png", results::add, 0, 0, Bitmap.Config.ARGB_8888, null));
            waitFor(() -> !results.isEmpty());
            assertEquals(3, ((Bitmap) results.get(0)).getWidth());
            // The queue's disk cache lives in a per-app images folder under the cache directory.
            assertTrue(new File(activity.getCacheDir(), "appsbuilder_41081590/images").isDirectory());

            loader.get("http://localhost:18090/b.png", new ImageLoader.ImageListener() {
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                }

                public void onErrorResponse(VolleyError error) {
                }
            });
            // 0, 0 means no size limit, the same as the get above, so this is the key the loader
            // stored.
            waitFor(() -> loader.isCached("http://localhost:18090/b.png", 0, 0));
        } finally {
            // Stopped in finally so the port is free for later tests even when an assert fails.
            images.stop(0);
        }
    }

    @Test
    public void imageCacheEvictsPastItsSizeInBytes() {
        // Each 1024x512 ARGB_8888 bitmap counts 2 MiB, so 4 MiB holds two: putting "c" evicts "a",
        // the least recently used, leaving exactly 4 MiB.
        BitmapLruImageCache cache = new BitmapLruImageCache(4 * 1024 * 1024);
        for (String url : new String[] {"a", "b", "c"})
            cache.putBitmap(url, Bitmap.createBitmap(1024, 512, Bitmap.Config.ARGB_8888));
        assertNull(cache.getBitmap("a"));
        assertNotNull(cache.getBitmap("b"));
        assertEquals(4 * 1024 * 1024, cache.size());
    }

    @Test
    public void locationClientIsConnectedAfterInitOrOnDemand() {
        app.init(activity, results::add);
        // init reports RELEASE and has connected the static location client by the time it
        // returns.
        assertEquals(AppsBuilderApplication.ABMode.RELEASE, results.get(0));
        assertTrue(AppsBuilderApplication.mLocationClient.isConnected());
        AppsBuilderApplication.mLocationClient = null;
        // With the field cleared, the getter gives a connected client again.
        assertTrue(AppsBuilderApplication.getGoogleServicesLocationClient(activity).isConnected());
    }

    @Test
    public void mediaPlayerIsSharedForTheApplication() {
        assertSame(app.getMediaPlayer(), app.getMediaPlayer());
        assertTrue(app.getMediaPlayer() instanceof MediaPlayer);
    }
}
