/*
 * Launches AppsBuilderMain against the test server and follows the release start-up chain to its
 * end, then checks that a push launch shows only the notification text.
 */
package info.btc41081590;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

public class AppsBuilderMainTest extends ServerTestCase {

    @Test
    public void launchRunsReleaseWithTheServersDocument() throws Exception {
        AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        assertFalse(AppsBuilderApplication.isDemoApp());
        assertEquals(41081590, AppsBuilderApplication.getAppId(main));
        // Release start-up saved the baseurl resource as the "server" preference.
        assertEquals(main.getString(R.string.baseurl), main.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString("server", null));
        String device = AppsBuilderApplication.getAppsBuilderId(main);
        // Device registration runs on a download thread, so it is awaited.
        waitFor(() -> server.devices.contains(device));

        // The mailing list prompt comes first; "no" lets the promo popup follow.
        waitFor(() -> main.findViewById(R.id.login) != null && main.findViewById(R.id.login).getVisibility() == View.VISIBLE);
        // By the time the prompt is up, the downloaded document is the stored one.
        assertEquals(data().getJSONObject("app").toString(), AppsBuilderApplication.getJsonApp(main).toString());
        assertEquals("Join our mailing list", ((TextView) main.findViewById(R.id.message)).getText().toString());
        main.findViewById(R.id.no).performClick();

        waitFor(() -> main.findViewById(R.id.promopopupContainer) != null);
        // The promo page is the server's promo text, loaded with the baseurl resource as its base
        // URL.
        ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) main.findViewById(R.id.content)).getLastLoadDataWithBaseURL();
        assertEquals(data().getString("promo"), page.data);
        assertEquals(main.getString(R.string.baseurl), page.baseUrl);
        // Closing the promo lets the beacons job run, which hides the loading view.
        main.findViewById(R.id.promopopupContainer).findViewById(R.id.mbButton).performClick();
        waitFor(() -> main.findViewById(R.id.mainLoadYAB).getVisibility() == View.GONE);
    }

    @Test
    public void pushLaunchShowsThePushTextOnly() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, "Sale today");
        AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class, intent).setup().get();
        assertEquals("Sale today", messageBar(main));
        // Push start-up leaves the "server" preference unset and registers no device.
        assertFalse(main.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).contains("server"));
        assertTrue(server.devices.isEmpty());
    }
}
