/*
 * Tests the app's log-in check, logout, mailing list, promo popup and message bar against the
 * local AppServer. Each test checks both what the activity shows and what the server recorded.
 * Most tests pass results::add as the callback, drive the dialog by filling fields and clicking
 * buttons, then use waitFor until the network answer has been handled. The size of results shows
 * how many times a flow has finished, and its entries show with what.
 */
package info.btc41081590;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import appserver.AppServer;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

public class UtilitiesTest extends ServerTestCase {
    /**
     * A bare view that checkAuthApp is given; the test reads its visibility to see whether the app
     * hid it while the dialog shows. It is built from the runtime application because field
     * initializers run before startServer creates the activity.
     */
    private final View mainLoadYAB = new View(org.robolectric.RuntimeEnvironment.getApplication());

    private View login() {
        // Null until the dialog has been inflated into the activity, which is why the waits below
        // test for null before visibility.
        return activity.findViewById(R.id.login);
    }

    private void answer(String email, String password) {
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        // Fills both fields even for the mailing list dialog, where the password field is hidden;
        // only the email matters there.
        activity.findViewById(R.id.yes).performClick();
    }

    @Test
    public void pagesWithoutAuthPassAtOnce() throws Exception {
        // A page with no pageoption, and one with auth disabled, each call back SUCCESS before
        // checkAuthApp returns, so no waitFor is needed and no dialog is inflated.
        app.checkAuthApp(activity, mainLoadYAB, new JSONObject("{\"title\":\"News\"}"), results::add, false);
        app.checkAuthApp(activity, mainLoadYAB, new JSONObject("{\"pageoption\":{\"auth\":{\"enable\":false}}}"), results::add, false);
        assertEquals(2, results.size());
        assertTrue(results.stream().allMatch(AppsBuilderApplication.ABResult.SUCCESS::equals));
        assertNull(login());
    }

    @Test
    public void pageLogInChecksTheUserWithTheServer() throws Exception {
        // Depends on the second category of the data file being one that needs log-in.
        JSONObject page = data().getJSONObject("app").getJSONArray("categories").getJSONObject(1);
        app.checkAuthApp(activity, mainLoadYAB, page, results::add, true);
        waitFor(() -> login() != null && login().getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, mainLoadYAB.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.password).getVisibility());

        // The server answers a bad password with an error (status 400). The dialog must stay open
        // and the callback must not fire yet.
        answer("ann@example.com", "wrong");
        waitFor(() -> "Wrong email or password".equals(messageBar(activity)));
        assertEquals(View.VISIBLE, login().getVisibility());
        assertTrue(results.isEmpty());

        // A matching email and password makes the server record a session and return user_profile.
        // The app stores that profile as a JSON string and enables the logout button.
        answer("ann@example.com", "secret");
        waitFor(() -> !results.isEmpty());
        assertEquals(AppsBuilderApplication.ABResult.SUCCESS, results.get(0));
        assertEquals(View.GONE, login().getVisibility());
        assertEquals("{\"name\":\"Ann\",\"email\":\"ann@example.com\"}", app.getUserProfile(activity));
        assertNotEquals(-1, app.getTimeoutAuthentication(activity));
        assertTrue(app.getButtonLogoutEnabled(activity) && app.isButtonMenuLogoutHome(activity));

        // With a profile stored, no dialog shows again.
        app.checkAuthApp(activity, mainLoadYAB, page, results::add, true);
        // The second call succeeds without the dialog, but it is still awaited rather than checked
        // at once.
        waitFor(() -> results.size() == 2);
        assertEquals(View.GONE, login().getVisibility());
    }

    @Test
    public void checkForAuthTurnsTheLogoutButtonOffWithoutAuth() throws Exception {
        app.setButtonLogout(activity, true, true);
        AppsBuilderApplication.setJsonApp(activity, new JSONObject("{\"categories\":[{}]}"));
        // With no pageoption key, the logout button is left as set. An empty pageoption object, as
        // in the next document, is enough to turn it off.
        app.checkForAuth(activity);
        assertTrue(app.getButtonLogoutEnabled(activity));
        AppsBuilderApplication.setJsonApp(activity, new JSONObject("{\"categories\":[{}],\"pageoption\":{}}"));
        app.checkForAuth(activity);
        assertFalse(app.getButtonLogoutEnabled(activity));
    }

    @Test
    public void logoutEndsTheSessionOnTheServer() throws Exception {
        AppsBuilderApplication.setAppsBuilderId(activity, "device-1");
        // Seeds a session under the same device id that logout sends, so the server has an email
        // to return.
        server.sessions.put("device-1", "ann@example.com");
        app.setUserProfile(activity, "{\"name\":\"Ann\"}");
        app.setButtonLogout(activity, true, true);
        app.logout(activity, response -> results.add(response._result));
        waitFor(() -> !results.isEmpty());
        // The callback gets the raw response body through _result: the server removes the session
        // and echoes the removed email under logged_out.
        assertEquals("{\"logged_out\":\"ann@example.com\"}", results.get(0));
        assertTrue(server.sessions.isEmpty());
        assertFalse(app.enabledUserProfile(activity) || app.getButtonLogoutEnabled(activity));
    }

    @Test
    public void mailingListRegistersAValidAddressOnce() throws Exception {
        AppsBuilderApplication.setJsonApp(activity, data().getJSONObject("app"));
        app.mailingList(activity, results::add);
        waitFor(() -> login() != null && login().getVisibility() == View.VISIBLE);
        assertEquals("Join our mailing list", ((TextView) activity.findViewById(R.id.message)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.password).getVisibility());

        // Empty and malformed addresses are rejected locally. The message bar text is asserted
        // without waiting, so no request is made for them and the dialog stays open.
        answer("", "");
        assertEquals("Please insert a valid email.", messageBar(activity));
        answer("not-an-address", "");
        assertEquals("Please insert a valid email.", messageBar(activity));
        assertEquals(View.VISIBLE, login().getVisibility());

        answer("bob@example.com", "");
        // The dialog closes and the thanks message shows at once, before the server has registered
        // the address, which is awaited separately.
        assertEquals(View.GONE, login().getVisibility());
        assertEquals("Thanks for joining!", messageBar(activity));
        waitFor(() -> server.mailingList.contains("bob@example.com"));
        assertTrue(results.isEmpty());
        // The callback fires only when the thanks bar's button is tapped.
        tapMessageBar(activity);
        assertEquals(AppsBuilderApplication.ABResult.SUCCESS, results.get(0));

        // Once registered, a second call reports SUCCESS at once without showing the dialog again.
        app.mailingList(activity, results::add);
        assertEquals(2, results.size());
    }

    @Test
    public void mailingListNoAnswerOrDisabledListReportsSuccess() throws Exception {
        AppsBuilderApplication.setJsonApp(activity, data().getJSONObject("app"));
        app.mailingList(activity, results::add);
        waitFor(() -> login() != null);
        // Declining also reports SUCCESS and marks the list as registered, so the dialog is not
        // offered again.
        activity.findViewById(R.id.no).performClick();
        assertEquals(AppsBuilderApplication.ABResult.SUCCESS, results.get(0));
        assertTrue(app.getMailingListRegistered());

        app.setMailingListRegistered(false);
        // After clearing the flag, a document whose mailing list is disabled still gets an
        // immediate SUCCESS.
        AppsBuilderApplication.setJsonApp(activity, new JSONObject("{\"mailing_list\":{\"enable\":false}}"));
        app.mailingList(activity, results::add);
        assertEquals(2, results.size());
    }

    @Test
    public void promoPopupShowsTheServersMessage() throws Exception {
        app.promoPopup(activity, results::add);
        waitFor(() -> activity.findViewById(R.id.promopopupContainer) != null);
        View popup = activity.findViewById(R.id.promopopupContainer);
        WebView webView = (WebView) popup.findViewById(R.id.content);
        // The promo message is loaded as HTML into the popup's WebView, with the app's server as
        // base URL so relative links resolve against it.
        assertEquals(data().getString("promo"), shadowOf(webView).getLastLoadDataWithBaseURL().data);
        assertEquals(app.getServer(), shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(results.isEmpty());
        popup.findViewById(R.id.mbButton).performClick();
        // Closing the popup makes it INVISIBLE rather than GONE, and only then is the callback
        // run.
        assertEquals(View.INVISIBLE, popup.getVisibility());
        assertEquals(AppsBuilderApplication.ABResult.SUCCESS, results.get(0));
    }

    @Test
    public void promoPopupWithoutMessageOrServerReportsSuccess() throws Exception {
        server.stop();
        File noPromo = File.createTempFile("data", ".json");
        // Restarts the server on the same port with a copy of the data whose promo is empty. The
        // app must then report SUCCESS without inflating a popup.
        Files.write(noPromo.toPath(), data().put("promo", "").toString().getBytes("UTF-8"));
        server = AppServer.start(18089, noPromo.getPath());
        app.promoPopup(activity, results::add);
        waitFor(() -> results.size() == 1);

        server.stop();
        // With no server listening, the failed request must also end in SUCCESS rather than an
        // error.
        app.promoPopup(activity, results::add);
        waitFor(() -> results.size() == 2);
        // Restarted before the assertions, so the @After stop still has a live server even if an
        // assertion below fails.
        server = AppServer.start(18089, DATA);
        assertTrue(results.stream().allMatch(AppsBuilderApplication.ABResult.SUCCESS::equals));
        assertNull(activity.findViewById(R.id.promopopupContainer));
    }

    @Test
    public void messageBarShowsUntilItsButtonIsTapped() {
        // The bar shows the message and button label given. Tapping the button hides it and runs
        // the callback.
        app.getAbMessageBar(activity, false).show("Hello", "GOT IT", -1, () -> results.add("tapped"));
        assertEquals("Hello", messageBar(activity));
        assertEquals("GOT IT", ((TextView) activity.findViewById(R.id.mbButton)).getText().toString());
        tapMessageBar(activity);
        assertNull(messageBar(activity));
        assertEquals("tapped", results.get(0));

        // A bar fetched with the other flag and a null callback must still hide when tapped,
        // without throwing.
        app.getAbMessageBar(activity, true).show("Again", "OK", -1, null);
        tapMessageBar(activity);
        assertNull(messageBar(activity));
    }
}
