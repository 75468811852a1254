/*
 * Holds process-wide app state and the helpers that activities call. init reads build-time
 * resource flags to choose demo, release or push mode. The app's JSON description is cached both
 * in a static field and in one private SharedPreferences file, which nearly every getter and
 * setter here shares. Image requests go through one lazily started Volley queue that has a disk
 * cache under the cache directory and a 4 MiB memory cache. Authentication, mailing-list signup,
 * the promo popup and beacon sync each take a completion listener and call it when their dialog or
 * download finishes, so callers can chain them; Facebook login keeps its activity and listener in
 * fields until this object, as the Session.StatusCallback, receives the session change.
 */
package info.btc41081590;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.location.LocationClient;

import info.btc41081590.Other.MessageBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wseemann.media.FFmpegMediaPlayer;

/**
 * Every session opened or restored in facebookLoginClicked gets this object as its callback, so
 * call() below runs on each of its state changes.
 */
public class AppsBuilderApplication extends Application implements Session.StatusCallback {
    private static final String TAG = "AppsBuilderApplication";
    /**
     * 4 * 1024 * 1024 = 4,194,304 bytes, passed to the memory image cache when getImageLoader
     * first builds the loader.
     */
    private static final int MEMORY_CACHE = 1024 * 1024 * 4;
    /**
     * These three are static, so one queue, loader and cache outlive any single activity; the
     * getters below create them lazily and nothing here resets them.
     */
    private static RequestQueue requestImgQueue;
    private static ImageLoader mImageLoader;
    private static ImageLoader.ImageCache mImageCache;
    public static final int AB_NOTIFICATION_AUDIO = 0;
    public static final int AB_NOTIFICATION_PUSH = 1;
    /**
     * Name of the single private preferences file that holds every persisted value in this class;
     * keys inside it are plain strings such as "server", "json" and "parse", plus the clock-based
     * keys made by setNextFeed.
     */
    public static final String AB_SHARED_PREFERENCES = "info.btc41081590.AB_SHARED_PREFERENCES";
    public static final String AB_BEACONS_SERVICES = "info.btc41081590.intent.action.beacons_services";
    public static final String AB_SERVICES = "info.btc41081590.intent.action.services";
    public static final String AB_SERVER_SERVICES = "com.appsbuilder.intent.action.background_services";
    public static final String AB_BROADCAST = "info.btc41081590.intent.action.broadcast";
    public static final String AB_NOTIFICATION_PUSH_INTENT = "info.btc41081590.PUSH_INTENT";

    /**
     * init reports PUSH when the launch intent carries AB_NOTIFICATION_PUSH_INTENT, and otherwise
     * DEMO or RELEASE according to the demo resource flag.
     */
    public enum ABMode {DEMO, RELEASE, PUSH};
    public enum ABResult {SUCCESS, FAILED};

    /**
     * Static so isDemoApp works without an instance; it is false until init sets it through
     * setAppDemo.
     */
    private static boolean demo;
    /**
     * Base URL of the backend; in demo mode it can differ from the baseurl resource and is
     * persisted under "server".
     */
    private String server;
    /**
     * Zero means not loaded yet, in which case getAppId parses it from the app_id resource.
     */
    private static int APP_ID;
    private boolean gpsEnabled;
    private FFmpegMediaPlayer player;
    /**
     * getFeed parses into this field and returns it.
     */
    private JSONObject feeds;
    private boolean isLayoutTab, isLayoutFixedMenu, isLayoutTabSlide;
    private boolean noLandscape;
    /**
     * In-memory copy of the app description; getJsonApp fills it on first use from preferences or
     * the cache file, and setJsonApp replaces it.
     */
    private static JSONObject jsonApp;
    /**
     * facebookLoginClicked sets both fields and facebookView reads them when the session callback
     * arrives, so a login has to start there before any callback can be handled.
     */
    private OnABAuthListener authCallback;
    private Activity activity;
    public static final int MENU_LOGOUT = 0x00FFFFF1;
    public static final int MENU_PROFILE = 0x00FFFFF2;

    /**
     * Public and static so other code can assign it; getGoogleServicesLocationClient asks
     * AppsBuilderExtra to set it up while it is still null.
     */
    public static LocationClient mLocationClient;
    private static WebView advWebView;

    /**
     * Set once a session open has been requested; facebookView tests it in its not-opened branch.
     */
    public boolean facebookSessionStarted = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per process start, before any activity, and reads the "parse" entry stored by
        // setParseInfo.
        registerToExternalPushService(getApplicationContext());
    }

    public void registerToExternalPushService(Context mContext) {
        getParseInfo(mContext);
    }

    /**
     * Should run from the first activity before the getters below are relied on, because it resets
     * the layout flags and sets the demo flag, server and GPS flag. It calls the listener
     * directly, before returning, with PUSH, DEMO or RELEASE.
     */
    public void init(Activity mActivity, AppsBuilderMain.OnABModeListener mListener) {
        // A push launch returns early: no flag below is reset, so each keeps whatever an earlier
        // init set in this process.
        if (mActivity.getIntent().getStringExtra(AB_NOTIFICATION_PUSH_INTENT) != null) {
            mListener.callback(ABMode.PUSH);
            return;
        }

        setAppLayoutTab(false);
        setAppLayoutFixedMenu(false);
        setAppLayoutTabSlide(false);
        setNoLandscape(false);
        // Only the resource text "1" selects demo; any other text, "0" included, selects release.
        setAppDemo(getString(R.string.demo).equals("1"));
        // A null value makes setServer fall back to the baseurl resource and store that under
        // "server".
        setServer(mActivity, null);
        setGpsEnabled(getString(R.string.gps).equals("1"));
        AppsBuilderExtra mExtra = new AppsBuilderExtra();
        mExtra.initUserLocationRetrieve(mActivity, this);

        Utilities.registerDevice(mActivity);
        // Bluetooth notification is switched on at every non-push start, overwriting a false
        // stored earlier through enableBluetoothNotification.
        enableBluetoothNotification(getApplicationContext(), true);

        if (isDemoApp()) {
            mListener.callback(ABMode.DEMO);
        } else {
            // Only release builds parse app_id here, and a non-numeric value throws
            // NumberFormatException. Demo builds leave APP_ID at 0 until getAppId or setAppId sets
            // it.
            setAppId(mActivity, Integer.parseInt(getString(R.string.app_id)));
            mListener.callback(ABMode.RELEASE);
        }
    }

    /**
     * True only when the app JSON holds a non-empty "beacons" array; getJsonApp must be able to
     * return an object.
     */
    public static boolean hasBeacons(Activity mActivity)
    {
        boolean result = false;
        if (getJsonApp(mActivity).has("beacons")) {
            JSONArray beacons = getJsonApp(mActivity).optJSONArray("beacons");
            if (beacons.length() > 0) {
                result = true;
            }
        }
        return result;
    }

    public MessageBar getAbMessageBar(Activity mActivity, boolean fromDialog)
    {
        // init runs on every request, not only when the bar is first created, so each caller gets
        // a bar set up for its own activity and fromDialog value.
        MessageBar mMessageBar = MessageBar.getInstance(mActivity);
        mMessageBar.init(mActivity, fromDialog);
        return mMessageBar;
    }

    /**
     * The result can still be null: a client exists only if
     * AppsBuilderExtra.setUserLocationRetrieve has assigned the static field.
     */
    public static LocationClient getGoogleServicesLocationClient(Context mContext) {
        if (mLocationClient == null) {
            AppsBuilderExtra mExtra = new AppsBuilderExtra();
            mExtra.setUserLocationRetrieve(mContext);
        }
        return mLocationClient;
    }

    private void setAppDemo(boolean value) {
        demo = value;
    }

    public static boolean isDemoApp() {
        return demo;
    }

    public static RequestQueue getRequestImgQueue(final Activity mActivity) {
        if (requestImgQueue == null) {
            // The disk cache path is cacheDir plus path_cache formatted with app_id plus
            // "/images"; for example, if path_cache were "ab_%s" and app_id "123", images would go
            // to cacheDir/ab_123/images. Only the first caller's activity decides this, because
            // the queue is built and started once and then reused.
            requestImgQueue = new RequestQueue(new DiskBasedCache(new File(mActivity.getCacheDir(), String.format(mActivity.getString(R.string.path_cache), mActivity.getString(R.string.app_id)) + "/images")), new BasicNetwork(new HurlStack()));
            requestImgQueue.start();
        }
        return requestImgQueue;
    }

    public static void addImageRequest(final Activity mActivity, ImageRequest mRequest) {
        getRequestImgQueue(mActivity).add(mRequest);
    }


    public static ImageLoader getImageLoader(final Activity mActivity) {
        if (mImageLoader == null) {
            // The loader and its memory cache are built together on the first call and share the
            // image queue, so images requested by either path use the same disk cache.
            mImageCache = new BitmapLruImageCache(MEMORY_CACHE);
            mImageLoader = new ImageLoader(getRequestImgQueue(mActivity), mImageCache);
        }
        return mImageLoader;
    }


    public boolean noLandscape() {
        return noLandscape;
    }

    public void setNoLandscape(boolean value) {
        noLandscape = value;
    }

    private void setGpsEnabled(Boolean value) {
        gpsEnabled = value;
    }

    public boolean getGpsEnabled() {
        return gpsEnabled;
    }

    public void setButtonLogout(Context mContext, boolean enabled, boolean defaultHome) {
        // Both flags go to the shared file; getButtonLogoutEnabled and isButtonMenuLogoutHome read
        // them back, each defaulting to false.
        SharedPreferences preferences = mContext.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = preferences.edit();
        mEditor.putBoolean("auth_buttonMenuLogout", enabled).commit();
        mEditor.putBoolean("auth_buttonMenuLogoutHome", defaultHome).commit();
    }

    public boolean getButtonLogoutEnabled(Context mContext) {
        return mContext.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getBoolean("auth_buttonMenuLogout", false);
    }

    public boolean isButtonMenuLogoutHome(Context mContext) {
        return mContext.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getBoolean("auth_buttonMenuLogoutHome", false);
    }

    public void enableBluetoothNotification(Context mContext, boolean enabled) {
        // When never written, the flag reads as false; init writes true on every non-push start.
        SharedPreferences preferences = mContext.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = preferences.edit();
        mEditor.putBoolean("enabled_bluetooth_notification", enabled).commit();
    }

    public boolean isEnabledBluetoothNotification(Context mContext) {
        return mContext.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getBoolean("enabled_bluetooth_notification", false);
    }

    public boolean isAppLayoutTab() {
        return isLayoutTab;
    }

    public void setAppLayoutFixedMenu(Boolean value) {
        isLayoutFixedMenu = value;
    }

    public boolean isAppLayoutFixedMenu() {
        return isLayoutFixedMenu;
    }

    public void setAppLayoutTab(Boolean value) {
        isLayoutTab = value;
    }

    public boolean isAppLayoutTabSlide() {
        return isLayoutTabSlide;
    }

    public void setAppLayoutTabSlide(Boolean value) {
        isLayoutTabSlide = value;
    }

    public static void setUrbanairshipInfo(Context mContext, String gcm_sender, String app_key, String app_secret) {
        // The three values are stored as one JSON string under "urbanairship". JSONObject.put
        // drops a name whose value is null, so a null argument is absent from the stored object,
        // and with all three null the stored text is "{}".
        SharedPreferences mPreferences = mContext.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mPreferences.edit();
        if (gcm_sender == null && app_key == null && app_secret == null)
            mEditor.remove("urbanairship").commit();

        JSONObject jUrbanairship = new JSONObject();
        try {
            jUrbanairship.put("gcm_sender", gcm_sender);
            jUrbanairship.put("app_key", app_key);
            jUrbanairship.put("app_secret", app_secret);
        } catch (JSONException mException) {
            mException.printStackTrace();
        }

        mEditor.putString("urbanairship", jUrbanairship.toString()).commit();
    }

    /**
     * Returns an empty object when nothing is stored, because the default text is "{}"; it returns
     * null only if the stored text fails to parse.
     */
    public JSONObject getUrbanairshipInfo(Context mContext) {
        SharedPreferences mPreferences = mContext.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        JSONObject urbanairship = null;
        try {
            urbanairship = new JSONObject(mPreferences.getString("urbanairship", "{}"));
        } catch (JSONException mException) {
            mException.printStackTrace();
        }
        return urbanairship;
    }

    /**
     * When both arguments are null the entry is removed; otherwise a single null argument is left
     * out of the stored object, because JSONObject.put drops null values.
     */
    public static void setParseInfo(Context mContext, String applicationId, String clientKey) {
        SharedPreferences mPreferences = mContext.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mPreferences.edit();
        if (applicationId== null && clientKey==null) {
            mEditor.remove("parse").commit();
        } else {
            JSONObject jParse = new JSONObject();
            try {
                jParse.put("application_id", applicationId);
                jParse.put("client_key", clientKey);
            } catch (JSONException mException) {
                mException.printStackTrace();
            }
            mEditor.putString("parse", jParse.toString()).commit();
        }
    }

    /**
     * Unlike getUrbanairshipInfo, a parse failure here returns the empty object created first
     * instead of null.
     */
    public JSONObject getParseInfo(Context mContext) {
        SharedPreferences mPreferences = mContext.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        JSONObject parse = new JSONObject();
        try {
            parse = new JSONObject(mPreferences.getString("parse", "{}"));
        } catch (JSONException mException) {
            mException.printStackTrace();
        }
        return parse;
    }

    /**
     * Records the current time in epoch milliseconds; getTimeoutAuthentication returns -1 until
     * this has run once.
     */
    public void setTimeoutAuthentication(Context mContext) {
        SharedPreferences mPreferences = mContext.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mPreferences.edit();
        mEditor.putLong("auth_timeout", new Date().getTime()).commit();
    }

    public long getTimeoutAuthentication(Context mContext) {
        return mContext.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getLong("auth_timeout", -1);
    }

    /**
     * Returns true once per preferences file: the first call stores false before returning true,
     * so every later call, in the same process as well, gets false.
     */
    public boolean isFirstStart(Context mContext) {
        SharedPreferences mPreferences = mContext.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        Boolean isFirstStart = mPreferences.getBoolean("first_start", true);
        if (isFirstStart) {
            mPreferences.edit().putBoolean("first_start", false).commit();
        }
        return isFirstStart;
    }


    /**
     * getAppsBuilderId returns an empty string until this has stored a value.
     */
    public static void setAppsBuilderId(Context mContext, String UUID) {
        SharedPreferences mPreferences = mContext.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        mPreferences.edit().putString("appsbuilderid", UUID).commit();
    }

    public static String getAppsBuilderId(Context mContext) {
        SharedPreferences mPreferences = mContext.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        String appsbuilderid = mPreferences.getString("appsbuilderid", "");
        return appsbuilderid;
    }

    /**
     * Writes the static APP_ID read by getAppId; a value of 0 would make getAppId load it again
     * from the app_id resource.
     */
    public void setAppId(final Activity mActivity, int value) {
        APP_ID = value;
    }

    /**
     * Null or empty input falls back to the baseurl resource. The chosen value goes into the field
     * and is persisted under "server", so a demo app gets it back through getServer after a
     * restart.
     */
    public void setServer(final Activity mActivity, String value) {
        if (value == null || TextUtils.isEmpty(value)) {
            this.server = mActivity.getString(R.string.baseurl);
        } else {
            this.server = value;
        }

        SharedPreferences mPreferences = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mPreferences.edit();
        mEditor.putString("server", this.server).commit();
    }

    /**
     * Release builds always reset the field to the baseurl resource, ignoring any stored value. In
     * demo mode the field wins; only when it is null, as after a restart, is "server" read from
     * preferences, with baseurl as the default.
     */
    public String getServer() {
        if (!isDemoApp()) {
            this.server = getString(R.string.baseurl);
        } else {
            if (server == null) {
                SharedPreferences mPreferences = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
                this.server = mPreferences.getString("server", getString(R.string.baseurl));
            }
        }
        return server;
    }

    /**
     * Parses app_id lazily while APP_ID is 0; a resource value of "0" keeps it at 0, so the
     * resource is parsed again on each call.
     */
    public static int getAppId(Context mContext) {
        if (APP_ID == 0) {
            APP_ID = Integer.parseInt(mContext.getString(R.string.app_id));
        }
        return APP_ID;
    }


    /**
     * Passes a JSON object between screens through preferences. The key is the millisecond clock
     * as a decimal string, and the caller hands it to getFeed, which deletes the entry. Two calls
     * in the same millisecond get the same key, so the second value overwrites the first.
     */
    public String setNextFeed(Activity mActivity, JSONObject value) {
        String key = String.valueOf(System.currentTimeMillis());
        try {
            // Any exception is caught, including the one from a null value, and the key is still
            // returned.
            mActivity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, value.toString()).commit();
        } catch (Exception mException) {
            mException.printStackTrace();
        }
        return key;
    }

    /**
     * Reading consumes the entry, because it is removed before parsing, so each key yields its
     * object once. If parsing fails, the feeds field is not updated and its current value is
     * returned.
     */
    public JSONObject getFeed(Activity mActivity, String key) {
        String sFeeds = mActivity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString(key, "");
        mActivity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().remove(key).commit();
        try {
            feeds = new JSONObject(sFeeds);
        } catch (JSONException mException) {
            mException.printStackTrace();
        }
        return feeds;
    }

    /**
     * A null value is ignored, leaving both the cached object and the stored "json" text
     * unchanged.
     */
    public static void setJsonApp(Context mContext, JSONObject value) {
        if (value!=null) {
            jsonApp = value;
            SharedPreferences mPreferences = mContext.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor mEditor = mPreferences.edit();
            mEditor.putString("json", value.toString()).commit();
        }
    }

    /**
     * The object is looked up first in the static field, then in the "json" preference, then in
     * Utilities.getCacheJsonFile. Whatever parses is written back through setJsonApp, so the next
     * cold start finds it in preferences. The result is null when no source parses.
     */
    public static JSONObject getJsonApp(Context mContext) {
        if (jsonApp == null) {
            String sInfos = mContext.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString("json", "");
            if (TextUtils.isEmpty(sInfos))
                sInfos = Utilities.getCacheJsonFile(mContext);
            try {
                jsonApp = new JSONObject(sInfos);
            } catch (JSONException mException) {
                mException.printStackTrace();
            }
            // getAppId loads APP_ID from the resource if needed. setJsonApp skips null, so a
            // failed parse persists nothing.
            if (getAppId(mContext)!=0)
                setJsonApp(mContext, jsonApp);
        }
        return jsonApp;
    }

    public void setFacebookPreferences(boolean authentication) {
        SharedPreferences mPreferences = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        mPreferences.edit().putBoolean("facebookAuth", authentication).commit();
    }

    public boolean getFacebookAuthenticate() {
        return getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getBoolean("facebookAuth", false);
    }

    public void setMailingListRegistered(boolean value) {
        SharedPreferences mPreferences = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        mPreferences.edit().putBoolean("mailing_list", value).commit();
    }

    public boolean getMailingListRegistered() {
        return getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getBoolean("mailing_list", false);
    }

    public FFmpegMediaPlayer getMediaPlayer() {
        // There is one player per Application instance, created on the first request and shared by
        // every caller.
        if (player == null) {
            player = new FFmpegMediaPlayer();
        }
        return player;
    }

    public ABResult checkForIntegrity(Activity mActivity, JSONObject json)
    {
        boolean checked = false;
        // The result is SUCCESS only when json has a non-empty "categories" array; null json or a
        // missing key gives FAILED.
        if (json!=null && json.has("categories") && json.optJSONArray("categories").length() > 0)
            checked = true;
        if (checked)
            return ABResult.SUCCESS;
        return ABResult.FAILED;
    }

    public void logout(Activity mActivity, OnAsyncDownloadCompleteListener mListener) {
        Utilities.logout(mActivity, mListener);
    }

    /**
     * Carrier passed to OnAsyncDownloadCompleteListener; _result holds the response text, which
     * callers here parse as JSON.
     */
    static final class DownloadData {
        public String _result;
        public Bundle _args;
    }

    public interface OnAsyncDownloadCompleteListener {
        public abstract void onAsyncDownloadComplete(DownloadData response);
    }

    public interface OnAsyncDownloadQueueCompleteListener {
        public abstract void onAsyncDownloadComplete(Utilities.FileRequestQueue response);
    }

    public interface OnAsyncJSONDownloadCompleteListener {
        public abstract void onAsyncDownloadComplete(JSONObject response);
    }

    public interface OnJobCompleteListener {
        public abstract void callback(ABResult mResult);
    }

    public interface ABSwipeToRefreshListener {
        public abstract void onRefresh();
    }

    public interface OnABAuthListener {
        public abstract void onAuthListener(ABResult mResult);
    }

    public interface OnSuccessListener {
        public abstract void callback(boolean flag);
    }


    /**
     * Authentication applies only when jPage has pageoption.auth. Its "enable" flag defaults to
     * true, so an auth object without that key still requires authentication. With auth, the check
     * is posted to the UI thread; without it, the listener gets SUCCESS before this method
     * returns.
     */
    public void checkAuthApp(Activity mActivity, View mainLoadYAB, final JSONObject jPage, OnABAuthListener mListener, boolean loadAllContent) {
        JSONObject auth = null;
        boolean auth_enabled = false;
        try {
            if (jPage != null && jPage.has("pageoption")) {
                auth = jPage.optJSONObject("pageoption").optJSONObject("auth");
            }

            if (auth != null) {
                auth_enabled = auth.optBoolean("enable", true);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        if (auth != null && auth_enabled) {
            prepareRunnableMainThread(mActivity, new Runnable() {
                @Override
                public void run() {
                    Utilities.checkForAppAuth(mActivity, mainLoadYAB, mListener, loadAllContent);
                }
            });
        } else {
            mListener.onAuthListener(ABResult.SUCCESS);
        }
    }

    /**
     * With a null activity the Runnable is dropped, and a listener waiting on it is never called.
     */
    public static void prepareRunnableMainThread(Activity mActivity, Runnable mRunnable) {
        if (mActivity!=null)
            mActivity.runOnUiThread(mRunnable);
    }

    /**
     * The logout button is turned off only when pageoption exists and has no "auth" key; a missing
     * pageoption leaves the stored flags as they are.
     */
    public void checkForAuth(Activity mActivity) {
        JSONObject jApp = getJsonApp(mActivity);
        try {
            JSONObject jPageoption = jApp.optJSONObject("pageoption");

            if (jPageoption!=null && !jPageoption.has("auth"))
                setButtonLogout(mActivity, false, false);

        } catch (Exception mException) {
            mException.printStackTrace();
        }
    }

    /**
     * The signup dialog appears only when the mailing-list config is enabled and the user has
     * neither registered nor declined before; otherwise the listener gets SUCCESS at once. The
     * listener is called after a valid email and a press on the thanks message, or after a
     * decline.
     */
    public void mailingList(final Activity mActivity, OnJobCompleteListener mListener) {
        JSONObject jMailingList = Utilities.getMailingListEnabled(mActivity);
        if (jMailingList!=null && jMailingList.optBoolean("enable", false) && !getMailingListRegistered()) {
            final String mailingListMessageThanks = jMailingList.optString("message_thx", "");
            final String mailingListMessage = jMailingList.optString("message", "");
            final Runnable yesClick = new Runnable()
            {
                @Override
                public void run() {
                    Utilities.hideSoftwareKeyboard(mActivity);
                    boolean cancel = false;
                    // The email field is looked up through the activity, not through the view that
                    // the dialog step inflates.
                    EditText emailView = (EditText) mActivity.findViewById(R.id.email);
                    String emailSet = emailView.getText().toString();
                    EmailValidator ev = EmailValidator.getInstance();
                    // Empty input and any address that commons-validator's EmailValidator rejects
                    // both count as invalid.
                    if (TextUtils.isEmpty(emailSet) || !ev.isValid(emailSet)) {
                        cancel = true;
                    }

                    MessageBar mMessageBar = getAbMessageBar(mActivity, false);
                    if (cancel) {
                        // An invalid email shows a retry message whose click handler does nothing,
                        // so the listener is not called and the flow waits for another try or a
                        // decline.
                        mMessageBar.show("Please insert a valid email.", "RETRY", -1, new MessageBar.OnMessageClickListener()
                        {
                            @Override
                            public void onMessageClick() {
                            }
                        });
                    } else {
                        // Registration is recorded locally before the request goes out, and
                        // getRemoteFile gets no listener, so the thanks message does not wait for
                        // the server.
                        setMailingListRegistered(true);
                        mActivity.findViewById(R.id.login).setVisibility(View.GONE);

                        HashMap<String, String> p = new HashMap<String, String>();

                        String sUrl = getServer() + mActivity.getString(R.string.mailing_list_register);
                        p.put("email", emailSet);
                        Utilities.getRemoteFile(mActivity, sUrl, p, null, false);

                        mMessageBar.show(mailingListMessageThanks, "OK", -1, new MessageBar.OnMessageClickListener() {
                            @Override
                            public void onMessageClick() {
                                mListener.callback(ABResult.SUCCESS);
                            }
                        });
                    }

                }
            };
            // A decline also counts as registered, so mailingList skips the prompt on later runs.
            final Runnable noClick = new Runnable() {
                public void run() {
                    setMailingListRegistered(true);
                    mListener.callback(ABResult.SUCCESS);
                }
            };

            // The dialog view is built on the UI thread, then handed with yesClick and noClick to
            // Utilities.prepareRunnableAuth.
            AppsBuilderApplication.prepareRunnableMainThread(mActivity, new Runnable() {
                @Override
                public void run() {
                    View view = Utilities.inflateLoginView(mActivity);
                    Utilities.prepareDialogStyle(mActivity, view);
                    TextView messageView = (TextView) view.findViewById(R.id.message);
                    EditText emailView = (EditText) view.findViewById(R.id.email);
                    messageView.setText(mailingListMessage);
                    emailView.setHint("email@");
                    emailView.setText("");
                    // Combines the text class with the email-address variation so the keyboard
                    // suits email entry.
                    emailView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    emailView.setVisibility(View.VISIBLE);

                    Utilities.prepareRunnableAuth(mActivity, view, yesClick, noClick, false);
                }
            });


        } else {
            mListener.callback(ABResult.SUCCESS);
        }
    }


    /**
     * Fetches this app's promo message from the server. An empty message, a response that fails to
     * parse or any exception in the callback ends with SUCCESS, so such cases do not hold up the
     * chain. When a message exists, the listener is called only after the user presses OK.
     */
    public void promoPopup(final Activity mActivity, final OnJobCompleteListener mListener)
    {
        Utilities.hideSoftwareKeyboard(mActivity);
        final AppsBuilderApplication app = (AppsBuilderApplication) mActivity.getApplication();
        // get_promo_popup is a format string with one placeholder, which receives the numeric app
        // id.
        String url = app.getServer() + String.format(mActivity.getString(R.string.get_promo_popup), getAppId(mActivity));
        Utilities.getRemoteFile(mActivity, url, null, new OnAsyncDownloadCompleteListener() {
            @Override
            public void onAsyncDownloadComplete(DownloadData response) {
                try {
                    JSONObject result = new JSONObject(response._result);
                    String content = result.optString("message");
                    if (TextUtils.isEmpty(content))
                        mListener.callback(ABResult.SUCCESS);
                    else {
                        final ViewGroup container = (ViewGroup) mActivity.findViewById(android.R.id.content);
                        // Posting to the content view runs the inflation on the UI thread after
                        // the download callback.
                        container.post(new Runnable() {

                            @Override
                            public void run() {
                                // The layout is inflated into android.R.id.content and attached,
                                // so the popup lies over the current screen; each call adds
                                // another copy of it.
                                View mContainer = mActivity.getLayoutInflater().inflate(R.layout.promopopup, container).findViewById(R.id.promopopupContainer);

                                mContainer.setVisibility(View.VISIBLE);
                                WebView mWebView = (WebView) mContainer.findViewById(R.id.content);
                                TextView mButton = (TextView) mContainer.findViewById(R.id.mbButton);
                                mButton.setText("OK");
                                mButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        mContainer.setVisibility(View.INVISIBLE);
                                        mListener.callback(ABResult.SUCCESS);
                                    }
                                });
                                // app.getServer() is the base URL for relative links and resources
                                // in the HTML message.
                                mWebView.loadDataWithBaseURL(app.getServer(), content, "text/html", "utf-8", null);
                            }
                        });
                    }
                } catch (Exception mException) {
                    mException.printStackTrace();
                    mListener.callback(ABResult.SUCCESS);
                }
            }
        }, false);
    }


    /**
     * position is a path of indexes from the top "categories" array down through nested "child"
     * arrays. For example, [2, 0] moves into categories[2].child and then sets "child" on its
     * element 0. The change is made in place on the cached jsonApp and is not persisted; a bad
     * index throws JSONException, which is caught.
     */
    public void addContentToTree(Activity mActivity, ArrayList<Integer> position, JSONArray childCategories) {
        if (position == null || position.size()==0) {
            return;
        }

        try {
            JSONArray categories = getJsonApp(mActivity).getJSONArray("categories");
            int i;
            for(i=0;i < position.size() - 1; i++) {
                categories = categories.getJSONObject(position.get(i)).getJSONArray("child");
            }
            JSONObject c = categories.getJSONObject(position.get(i));
            c.put("child", childCategories);
        } catch (JSONException mException) {
            mException.printStackTrace();
        }
    }

    /**
     * Uses the same path walk as addContentToTree but only reads. A null or empty path returns the
     * whole app object, a one-index path returns that top category, and a bad index or missing
     * "child" array gives null.
     */
    public static JSONObject getABCategory(Activity mActivity, ArrayList<Integer> position) {
        JSONObject page = getJsonApp(mActivity);
        if (position == null ||position.size()==0) {
            return page;
        }
        try {
            JSONArray categories = page.getJSONArray("categories");

            int i;
            for(i=0;i<position.size()-1;i++) {
                categories = categories.getJSONObject(position.get(i)).getJSONArray("child");
            }

            page = categories.getJSONObject(position.get(i));

        } catch (NullPointerException mException) {
            mException.printStackTrace();
            page = null;
        } catch (JSONException mException) {
            mException.printStackTrace();
            page = null;
        }

        return page;
    }


    ///FACEBOOK///
    public void facebookLoginClicked(Activity mActivity, String facebookId, Bundle savedInstanceState, OnABAuthListener mCallback)
    {
        // The activity and listener are stored for facebookView, which runs later from the session
        // callback.
        this.activity = mActivity;
        this.authCallback = mCallback;
        Session session = null;
        // A session saved in the bundle is restored first; if none is found, a new one is built
        // with the given Facebook app id.
        if (savedInstanceState!=null) {
            session = Session.restoreSession(mActivity, null, this, savedInstanceState);
        }
        if (session == null) {
            session = new Session.Builder(mActivity).setApplicationId(facebookId).build();
        }
        Session.setActiveSession(session);
        // A session with a cached token is opened for reading at once, with this object as the
        // callback.
        if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
            session.openForRead(new Session.OpenRequest(mActivity).setCallback(this));
        }

        // States that need an explicit open are handled only when the network is up; without it, a
        // message bar asks the user to check the connection and the auth listener is not called.
        if (session.getState().equals(SessionState.CREATED) || session.getState().equals(SessionState.CLOSED_LOGIN_FAILED) || session.getState().equals(SessionState.CLOSED)) {
            if (Utilities.isNetworkAvailable(mActivity)) {
                // A session that is neither opened nor closed can be opened directly; otherwise
                // openActiveSession starts a new active session with the login UI allowed.
                if (!session.isOpened() && !session.isClosed()) {
                    facebookSessionStarted = true;
                    session.openForRead(new Session.OpenRequest(mActivity).setCallback(this));
                } else {
                    Session.openActiveSession(mActivity, true, this);
                    facebookSessionStarted = true;
                }
            } else {
                AppsBuilderApplication app = (AppsBuilderApplication) mActivity.getApplication();
                app.getAbMessageBar(mActivity, true).show("Check your internet connection", "OK", -1, null);
            }
        }
    }



    @Override
    public void call(Session session, SessionState state, Exception exception) {
        // Every state change of the session, whether it opened or not, is routed to facebookView.
        facebookView(session);
    }

    private void facebookView(Session session) {

        // On an open session the profile is fetched on a background thread while the listener gets
        // SUCCESS straight away, so "user_profile" may not be stored yet when the listener runs.
        if (session.isOpened()) {
            setFacebookPreferences(true);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
                    HashMap<String, String> p = new HashMap<String, String>();
                    // facebook_register is formatted with the app id, and the session's access
                    // token goes in the "token" parameter.
                    String url = app.getServer() + String.format(getString(R.string.facebook_register), getAppId(activity));
                    p.put("token", session.getAccessToken());
                    Utilities.getRemoteFile(getApplicationContext(), url, p, new OnAsyncDownloadCompleteListener() {
                        @Override
                        public void onAsyncDownloadComplete(DownloadData response) {
                            String sResponse = response._result;
                            try {
                                JSONObject jResponse = new JSONObject(sResponse);
                                // The user_profile value is stored as text; a missing key or a bad
                                // response falls into the empty catch and leaves the stored
                                // profile as it was.
                                app.setUserProfile(getApplicationContext(), jResponse.opt("user_profile").toString());
                            } catch (Exception e) {
                            }
                        }
                    }, false);
                }
            }).start();

            authCallback.onAuthListener(ABResult.SUCCESS);
        } else if (facebookSessionStarted){
            if (session.isClosed()) {

            }
        }
    }

    /**
     * Only a session that is not closed is closed here; clearing its token information also
     * removes the cached token, so a later facebookLoginClicked does not reopen it from cache.
     */
    public void onClickLogout(Activity mActivity) {
        AppsBuilderApplication app = (AppsBuilderApplication) mActivity.getApplication();
        Session session = Session.getActiveSession();
        if (session != null && !session.isClosed()) {
            session.closeAndClearTokenInformation();
            app.setFacebookPreferences(false);
        }
    }
    ///FACEBOOK///

    public void beacons(final Activity mActivity, final OnJobCompleteListener listener) {
        // Copies the beacon list from the app JSON into the local database: disableAllBeacons runs
        // first, then each entry is updated if its id is already stored or added otherwise. After
        // the database is closed, Bluetooth is verified and the listener gets SUCCESS whatever
        // flag that check passes.
        if (!hasBeacons(mActivity)) {
            listener.callback(ABResult.SUCCESS);
        } else {
            JSONObject json = getJsonApp(getApplicationContext());
            JSONArray ibeacons = json.optJSONArray("beacons");

            if (ibeacons != null && ibeacons.length() > 0) {
                List<Integer> ids = new ArrayList<Integer>();

                // Stored ids are read once into a list, and each JSON entry is matched against it
                // by optInt("id"), which gives 0 when the id is missing.
                DBBeaconsAdapter dbHelper = new DBBeaconsAdapter(this);
                dbHelper.open();
                dbHelper.disableAllBeacons();

                Cursor c = dbHelper.getAllBeacons();
                while (c.moveToNext()) {
                    ids.add(c.getInt(c.getColumnIndex("_id")));
                }
                c.close();

                for (int x = 0; x < ibeacons.length(); x++) {
                    JSONObject ibeacon = ibeacons.optJSONObject(x);

                    if (ids.contains(ibeacon.optInt("id"))) {
                        dbHelper.updateBeacon(ibeacon.optInt("id"), ibeacon.optBoolean("enabled"), ibeacon.optString("uuid"), ibeacon.optInt("major"), ibeacon.optInt("minor"), ibeacon.optDouble("longitude"), ibeacon.optDouble("latitude"), ibeacon.optString("message"), ibeacon.optString("redirect_url"), ibeacon.optString("distance"), ibeacon.optInt("timeout"));
                    } else {
                        dbHelper.addBeacon(ibeacon.optInt("id"), ibeacon.optBoolean("enabled"), ibeacon.optString("uuid"), ibeacon.optInt("major"), ibeacon.optInt("minor"), ibeacon.optDouble("longitude"), ibeacon.optDouble("latitude"), ibeacon.optString("message"), ibeacon.optString("redirect_url"), ibeacon.optString("distance"), ibeacon.optInt("timeout"));
                    }
                }
                dbHelper.close();

                Utilities.verifyBluetooth(mActivity, new AppsBuilderApplication.OnSuccessListener() {
                    @Override
                    public void callback(boolean value) {
                        listener.callback(ABResult.SUCCESS);
                    }
                });
            }
        }
    }

    /**
     * Stored as plain text under "user_profile"; enabledUserProfile treats any text longer than
     * three characters as a profile.
     */
    public void setUserProfile(Context mContext, String value) {
        SharedPreferences preferences = mContext.getSharedPreferences(
                AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        preferences.edit().putString("user_profile", value).commit();
    }

    public String getUserProfile(Context mContext) {
        SharedPreferences preferences = mContext.getSharedPreferences(
                AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        String value = preferences.getString("user_profile", "");
        return value;
    }

    public boolean enabledUserProfile(Context mContext) {
        String value = getUserProfile(mContext);
        // A length over 3 rules out the stored default and short texts such as "{}" and "[]".
        boolean status = value.length() > 3;
        return status;
    }


}
