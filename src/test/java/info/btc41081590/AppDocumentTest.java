/*
 * Tests how AppsBuilderApplication keeps the app document and its settings, using the test server
 * from ServerTestCase. They cover where the document is read from, the integrity rule, walking and
 * growing the category tree, stored settings and Facebook log-in. Callback values collect in
 * results; server-side effects arrive later and are awaited with waitFor.
 */
package info.btc41081590;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.facebook.Session;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class AppDocumentTest extends ServerTestCase {

    private SharedPreferences preferences() {
        return activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }

    @Test
    public void facebookLogInRegistersTheTokenWithTheServer() throws Exception {
        Session.setActiveSession(null);
        app.onClickLogout(activity);
        app.facebookLoginClicked(activity, "1234", null, results::add);
        // Success is reported at once, while registering the token with the server happens later,
        // hence the wait below.
        assertEquals(AppsBuilderApplication.ABResult.SUCCESS, results.get(0));
        assertTrue(app.getFacebookAuthenticate());
        String token = Session.getActiveSession().getAccessToken();
        waitFor(() -> server.facebookUsers.containsKey(token) && !app.getUserProfile(activity).isEmpty());
        // The profile stored on the device is the one the server keeps for that token.
        assertEquals(server.facebookUsers.get(token).toString(), app.getUserProfile(activity));

        app.onClickLogout(activity);
        assertTrue(Session.getActiveSession().isClosed());
        assertFalse(app.getFacebookAuthenticate());
    }

    @Test
    public void facebookLogInWithoutNetworkSaysSo() {
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app.facebookLoginClicked(activity, "1234", null, results::add);
        // With no active network the log-in stops at the message, and its callback is never
        // called.
        assertEquals("Check your internet connection", messageBar(activity));
        assertTrue(results.isEmpty());
        assertFalse(app.getFacebookAuthenticate());
    }

    @Test
    public void documentComesFromMemoryPreferencesOrCacheFile() throws Exception {
        // cache is true, so the served document is also written to the cache file read in the last
        // step.
        Utilities.getRemoteFile(activity, Utilities.serverUrl(activity, R.string.get_app), null, results::add, true);
        waitFor(() -> !results.isEmpty());
        assertEquals(data().getJSONObject("app").toString(), AppsBuilderApplication.getJsonApp(activity).toString());

        JSONObject stored = new JSONObject("{\"categories\":[{\"title\":\"Stored\"}]}");
        AppsBuilderApplication.setJsonApp(activity, stored);
        // Null does not replace the document: the same object is still returned.
        AppsBuilderApplication.setJsonApp(activity, null);
        assertSame(stored, AppsBuilderApplication.getJsonApp(activity));
        forgetDocument();
        // After forgetDocument the document comes back with equal text from the "json" preference,
        // not as the same object.
        assertEquals(stored.toString(), AppsBuilderApplication.getJsonApp(activity).toString());

        preferences().edit().remove("json").commit();
        forgetDocument();
        // With the preference gone, the copy written by the first download is what remains.
        assertEquals(data().getJSONObject("app").toString(), AppsBuilderApplication.getJsonApp(activity).toString());
    }

    @Test
    public void integrityNeedsCategories() throws Exception {
        assertEquals(AppsBuilderApplication.ABResult.FAILED, app.checkForIntegrity(activity, null));
        assertEquals(AppsBuilderApplication.ABResult.FAILED, app.checkForIntegrity(activity, new JSONObject("{}")));
        // Null, a missing "categories" key and an empty array all fail; the served document, which
        // has categories, passes.
        assertEquals(AppsBuilderApplication.ABResult.FAILED, app.checkForIntegrity(activity, new JSONObject("{\"categories\":[]}")));
        assertEquals(AppsBuilderApplication.ABResult.SUCCESS, app.checkForIntegrity(activity, data().getJSONObject("app")));
    }

    @Test
    public void categoryTreeFollowsThePath() throws Exception {
        JSONObject document = data().getJSONObject("app");
        AppsBuilderApplication.setJsonApp(activity, document);
        // An empty path gives the document itself; the first index picks a category, and each
        // later one steps into "child".
        assertSame(document, AppsBuilderApplication.getABCategory(activity, new ArrayList<Integer>()));
        assertEquals("Members", AppsBuilderApplication.getABCategory(activity, new ArrayList<Integer>(Arrays.asList(1))).getString("title"));
        // An index past the end gives null rather than throwing.
        assertNull(AppsBuilderApplication.getABCategory(activity, new ArrayList<Integer>(Arrays.asList(5))));

        JSONArray children = new JSONArray("[{\"title\":\"Inner\",\"child\":[]}]");
        app.addContentToTree(activity, new ArrayList<Integer>(Arrays.asList(0)), children);
        // The second call reaches "Inner" through the tree the first call built, so additions
        // stack.
        app.addContentToTree(activity, new ArrayList<Integer>(Arrays.asList(0, 0)), new JSONArray("[{\"title\":\"Deep\"}]"));
        app.addContentToTree(activity, new ArrayList<Integer>(), new JSONArray("[{\"title\":\"Lost\"}]"));
        assertEquals("Deep", AppsBuilderApplication.getABCategory(activity, new ArrayList<Integer>(Arrays.asList(0, 0, 0))).getString("title"));
        // An empty path adds nothing to the root.
        assertFalse(document.has("child"));
    }

    @Test
    public void storedSettingsKeepTheirRules() throws Exception {
        String key = app.setNextFeed(activity, new JSONObject("{\"feed\":1}"));
        assertEquals(1, app.getFeed(activity, key).getInt("feed"));
        // The feed is found by its key but is not stored under that key in the preferences.
        assertFalse(preferences().contains(key));

        AppsBuilderApplication.setParseInfo(activity, "app", null);
        // A null second value is left out of the stored object.
        assertEquals("{\"application_id\":\"app\"}", app.getParseInfo(activity).toString());
        AppsBuilderApplication.setParseInfo(activity, null, null);
        // With the id null the "parse" entry is removed, while the Urbanairship setter with all
        // nulls stores "{}" instead.
        assertFalse(preferences().contains("parse"));
        AppsBuilderApplication.setUrbanairshipInfo(activity, null, null, null);
        assertEquals("{}", preferences().getString("urbanairship", null));

        assertTrue(app.isFirstStart(activity));
        assertFalse(app.isFirstStart(activity));

        app.setServer(activity, "http://elsewhere/");
        // getServer still gives the baseurl resource after setServer.
        assertEquals(activity.getString(R.string.baseurl), app.getServer());

        for (String profile : new String[] {"", "{}"}) {
            app.setUserProfile(activity, profile);
            // An empty string and an empty object both count as no profile.
            assertFalse(app.enabledUserProfile(activity));
        }
    }
}
