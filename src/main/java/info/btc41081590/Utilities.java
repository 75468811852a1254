/*
 * Helpers shared by the activities: server calls, the cached app document, the log-in dialog and a
 * few device checks. Every network call goes through getRemoteFile, which works on a new thread
 * and calls its listener there, so callers must move view changes to the UI thread. Server paths
 * come from serverUrl. Most requests carry the device's appsbuilderid from deviceParams, which
 * registerDevice sets on first use. The log-in view is inflated once and reused by every prompt,
 * so each prompt resets its fields.
 */
package info.btc41081590;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Utilities {

    /**
     * The type that OnAsyncDownloadQueueCompleteListener hands on.
     */
    public static class FileRequestQueue {
    }

    /**
     * Runs the request on a thread of its own: a GET, or a form-encoded POST of params when they
     * are not null. The listener, when there is one, gets the body on that thread, or "" when the
     * request failed. With cache set, a good body is also kept as the cached app document.
     */
    public static void getRemoteFile(final Context mContext, final String url, final HashMap<String, String> params, final AppsBuilderApplication.OnAsyncDownloadCompleteListener mListener, final boolean cache) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts as "", so a failed request still reaches the listener with an empty,
                // non-null body.
                AppsBuilderApplication.DownloadData mData = new AppsBuilderApplication.DownloadData();
                mData._result = "";
                try {
                    HttpURLConnection mConnection = (HttpURLConnection) new URL(url).openConnection();
                    if (params != null) {
                        StringBuilder mBody = new StringBuilder();
                        for (Map.Entry<String, String> mEntry : params.entrySet()) {
                            if (mBody.length() > 0)
                                mBody.append('&');
                            // Each key and value is encoded, so a value "a b&c" goes out as
                            // "a+b%26c"; pairs follow HashMap order.
                            mBody.append(URLEncoder.encode(mEntry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(mEntry.getValue(), "UTF-8"));
                        }
                        // Turning on output and writing the body makes HttpURLConnection send a
                        // POST instead of a GET.
                        mConnection.setDoOutput(true);
                        mConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        try (OutputStream mOutput = mConnection.getOutputStream()) {
                            mOutput.write(mBody.toString().getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    // A failure, including an error status, throws here, so nothing is cached and
                    // the body stays "".
                    try (InputStream mInput = mConnection.getInputStream()) {
                        mData._result = new String(mInput.readAllBytes(), StandardCharsets.UTF_8);
                    }
                    // Writes over any earlier file.
                    if (cache) {
                        File mFile = getCacheFile(mContext);
                        // The per-app folder may not exist yet; without it Files.write would
                        // throw, though the listener would still get the body already read.
                        mFile.getParentFile().mkdirs();
                        Files.write(mFile.toPath(), mData._result.getBytes(StandardCharsets.UTF_8));
                    }
                } catch (IOException mException) {
                    mException.printStackTrace();
                }
                // Called from the worker thread, after any cache write.
                if (mListener != null)
                    mListener.onAsyncDownloadComplete(mData);
            }
        }).start();
    }

    private static File getCacheFile(Context mContext) {
        // The path_cache string takes the app id, so each app id has its own folder under the
        // cache directory.
        String folder = String.format(mContext.getString(R.string.path_cache), AppsBuilderApplication.getAppId(mContext));
        return new File(new File(mContext.getCacheDir(), folder), "app.json");
    }

    /**
     * The text of the cached app document, "" when there is none.
     */
    public static String getCacheJsonFile(Context mContext) {
        try {
            return new String(Files.readAllBytes(getCacheFile(mContext).toPath()), StandardCharsets.UTF_8);
        } catch (IOException mException) {
            // A missing or unreadable file counts as no document.
            return "";
        }
    }

    private static HashMap<String, String> deviceParams(Context mContext) {
        HashMap<String, String> p = new HashMap<String, String>();
        // Every server call with this map sends the device id under "appsbuilderid"; callers add
        // more keys to it.
        p.put("appsbuilderid", AppsBuilderApplication.getAppsBuilderId(mContext));
        return p;
    }

    /**
     * The server's URL for a path resource that takes the app id.
     */
    static String serverUrl(Activity mActivity, int path) {
        AppsBuilderApplication app = (AppsBuilderApplication) mActivity.getApplication();
        // The path resource must hold one format specifier for the app id; the result is appended
        // to the server base as is.
        return app.getServer() + String.format(mActivity.getString(path), AppsBuilderApplication.getAppId(mActivity));
    }

    /**
     * Gives the device its id on the first call and registers it with the server.
     */
    public static void registerDevice(Activity mActivity) {
        // The id is made only when none is stored, so it stays the same across launches.
        if (TextUtils.isEmpty(AppsBuilderApplication.getAppsBuilderId(mActivity)))
            AppsBuilderApplication.setAppsBuilderId(mActivity, UUID.randomUUID().toString());
        // No listener and no caching: the reply is not read by anyone.
        getRemoteFile(mActivity, serverUrl(mActivity, R.string.register_device), deviceParams(mActivity), null, false);
    }

    public static JSONObject getMailingListEnabled(Activity mActivity) {
        JSONObject json = AppsBuilderApplication.getJsonApp(mActivity);
        // Null when there is no document or it has no "mailing_list" object.
        return json == null ? null : json.optJSONObject("mailing_list");
    }

    /**
     * The log-in view stands on top of the activity's content; an earlier one is used again.
     */
    public static View inflateLoginView(Activity mActivity) {
        // Reusing the view keeps text from the last prompt, which is why callers reset its fields.
        View view = mActivity.findViewById(R.id.login);
        if (view == null) {
            ViewGroup content = (ViewGroup) mActivity.findViewById(android.R.id.content);
            view = mActivity.getLayoutInflater().inflate(R.layout.login, content, false);
            content.addView(view);
        }
        return view;
    }

    /**
     * Shows the view as a modal dialog: in front, visible, taking the touches.
     */
    public static void prepareDialogStyle(Activity mActivity, View view) {
        view.bringToFront();
        // Clickable so taps on the view do not reach the views behind it.
        view.setClickable(true);
        view.setVisibility(View.VISIBLE);
    }

    public static void prepareRunnableAuth(Activity mActivity, final View view, final Runnable yesClick, final Runnable noClick, boolean password) {
        // The same view serves prompts with and without a password.
        view.findViewById(R.id.password).setVisibility(password ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The yes handler leaves hiding the view to yesClick, so a failed try can keep the
                // dialog open.
                yesClick.run();
            }
        });
        view.findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hidden here rather than in noClick, so every prompt's "no" closes it.
                view.setVisibility(View.GONE);
                noClick.run();
            }
        });
    }

    /**
     * A stored profile passes at once. Else the log-in dialog asks for email and password and
     * checks them with the server.
     */
    public static void checkForAppAuth(final Activity mActivity, final View mainLoadYAB, final AppsBuilderApplication.OnABAuthListener mListener, final boolean loadAllContent) {
        final AppsBuilderApplication app = (AppsBuilderApplication) mActivity.getApplication();
        // The listener then runs at once on the caller's thread and no dialog appears.
        if (app.enabledUserProfile(mActivity)) {
            mListener.onAuthListener(AppsBuilderApplication.ABResult.SUCCESS);
            return;
        }
        final View view = inflateLoginView(mActivity);
        prepareDialogStyle(mActivity, view);
        // The loading view stays hidden while the dialog is up and is shown again when success or
        // "no" closes it.
        mainLoadYAB.setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.message)).setText("Log in to see this page");
        final EditText emailView = (EditText) view.findViewById(R.id.email);
        final EditText passwordView = (EditText) view.findViewById(R.id.password);
        // The reused view may hold an earlier prompt's visibility and text, so both are set here.
        emailView.setVisibility(View.VISIBLE);
        emailView.setText("");
        passwordView.setText("");

        Runnable yesClick = new Runnable() {
            @Override
            public void run() {
                hideSoftwareKeyboard(mActivity);
                HashMap<String, String> p = deviceParams(mActivity);
                p.put("email", emailView.getText().toString());
                p.put("password", passwordView.getText().toString());
                getRemoteFile(mActivity, serverUrl(mActivity, R.string.login), p, new AppsBuilderApplication.OnAsyncDownloadCompleteListener() {
                    @Override
                    public void onAsyncDownloadComplete(AppsBuilderApplication.DownloadData response) {
                        JSONObject profile = null;
                        try {
                            // An empty body from a failed request throws here, and a reply without
                            // a "user_profile" object gives null; both count as a wrong log-in.
                            profile = new JSONObject(response._result).optJSONObject("user_profile");
                        } catch (JSONException mException) {
                            mException.printStackTrace();
                        }
                        if (profile != null) {
                            // These run on the download thread, before the view work is handed to
                            // prepareRunnableMainThread.
                            app.setUserProfile(mActivity, profile.toString());
                            app.setTimeoutAuthentication(mActivity);
                            app.setButtonLogout(mActivity, true, loadAllContent);
                        }
                        // Copied into a final local so the posted Runnable can read it.
                        final boolean success = profile != null;
                        AppsBuilderApplication.prepareRunnableMainThread(mActivity, new Runnable() {
                            @Override
                            public void run() {
                                if (success) {
                                    view.setVisibility(View.GONE);
                                    mainLoadYAB.setVisibility(View.VISIBLE);
                                    mListener.onAuthListener(AppsBuilderApplication.ABResult.SUCCESS);
                                } else {
                                    // The dialog stays open so the user can try again.
                                    app.getAbMessageBar(mActivity, true).show("Wrong email or password", "OK", -1, null);
                                }
                            }
                        });
                    }
                }, false);
            }
        };
        Runnable noClick = new Runnable() {
            @Override
            public void run() {
                mainLoadYAB.setVisibility(View.VISIBLE);
                // FAILED makes a caller's chain stop, as in AppsBuilderMain.startJobs.
                mListener.onAuthListener(AppsBuilderApplication.ABResult.FAILED);
            }
        };
        prepareRunnableAuth(mActivity, view, yesClick, noClick, true);
    }

    public static void logout(Activity mActivity, AppsBuilderApplication.OnAsyncDownloadCompleteListener mListener) {
        AppsBuilderApplication app = (AppsBuilderApplication) mActivity.getApplication();
        // The local profile is cleared first, so the device counts as logged out even if the
        // server call fails.
        app.setUserProfile(mActivity, "");
        app.setButtonLogout(mActivity, false, false);
        // The listener, if any, gets the server's reply on the download thread.
        getRemoteFile(mActivity, serverUrl(mActivity, R.string.logout), deviceParams(mActivity), mListener, false);
    }

    public static void hideSoftwareKeyboard(Activity mActivity) {
        View view = mActivity.getCurrentFocus();
        // With no focused view there is no window token, so nothing is done.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static boolean isNetworkAvailable(Activity mActivity) {
        ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network, as when every network is off, gives false.
        return info != null && info.isConnected();
    }

    /**
     * Calls back with whether Bluetooth is on; when it is off or absent, the message bar says so
     * first.
     */
    public static void verifyBluetooth(Activity mActivity, AppsBuilderApplication.OnSuccessListener mListener) {
        BluetoothManager manager = (BluetoothManager) mActivity.getSystemService(Context.BLUETOOTH_SERVICE);
        // A device without Bluetooth has no manager or no adapter; both count as off.
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        boolean enabled = adapter != null && adapter.isEnabled();
        if (!enabled) {
            AppsBuilderApplication app = (AppsBuilderApplication) mActivity.getApplication();
            app.getAbMessageBar(mActivity, false).show("Bluetooth is off: turn it on to find beacons.", "OK", -1, null);
        }
        // The listener is always called, after any message, so callers go on whether Bluetooth is
        // on or not.
        mListener.callback(enabled);
    }
}
