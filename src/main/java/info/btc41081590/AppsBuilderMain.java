/*
 * Launch activity that shows a loading view and asks the application which mode it runs in. In
 * PUSH mode it shows only the notification text from the intent. Otherwise it downloads the app
 * document and runs a fixed chain on the UI thread: integrity check, authentication, mailing list,
 * promo popup, beacons. Each job starts inside the callback of the one before, so the order holds,
 * and a step that never calls back stops everything after it. This activity hides the loading view
 * only when the beacons job reports.
 */
package info.btc41081590;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderMain extends Activity {
    /**
     * The loading view; it is handed to checkAuthApp and hidden here only when the last job
     * reports.
     */
    private View mainLoadYAB;

    public interface OnABModeListener {
        void callback(AppsBuilderApplication.ABMode mode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        mainLoadYAB = findViewById(R.id.mainLoadYAB);
        final AppsBuilderApplication app = (AppsBuilderApplication) getApplication();
        app.init(this, new OnABModeListener() {
            @Override
            public void callback(AppsBuilderApplication.ABMode mode) {
                if (mode == AppsBuilderApplication.ABMode.PUSH) {
                    // The push text is the whole content here: no document is downloaded and no
                    // jobs run.
                    app.getAbMessageBar(AppsBuilderMain.this, false).show(getIntent().getStringExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT), "OK", -1, null);
                } else {
                    loadApp(app);
                }
            }
        });
    }

    /**
     * Downloads the app document, keeps it when it is whole, then runs the start-up jobs on the
     * UI thread with whatever document is stored.
     */
    private void loadApp(final AppsBuilderApplication app) {
        Utilities.getRemoteFile(this, Utilities.serverUrl(this, R.string.get_app), null, new AppsBuilderApplication.OnAsyncDownloadCompleteListener() {
            @Override
            public void onAsyncDownloadComplete(AppsBuilderApplication.DownloadData response) {
                try {
                    // A failed download hands on "", which makes JSONObject throw, so the stored
                    // document stays as it was.
                    JSONObject json = new JSONObject(response._result);
                    if (app.checkForIntegrity(AppsBuilderMain.this, json) == AppsBuilderApplication.ABResult.SUCCESS)
                        AppsBuilderApplication.setJsonApp(AppsBuilderMain.this, json);
                } catch (JSONException mException) {
                    mException.printStackTrace();
                }
                // The download listener runs on the download thread, and the jobs touch views.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startJobs(app);
                    }
                });
            }
        }, true);
    }

    private void startJobs(final AppsBuilderApplication app) {
        JSONObject json = AppsBuilderApplication.getJsonApp(this);
        // The stored document may be one kept from an earlier launch, so a start whose download
        // failed still goes on when a whole one exists.
        if (app.checkForIntegrity(this, json) == AppsBuilderApplication.ABResult.FAILED) {
            app.getAbMessageBar(this, false).show("Check your internet connection", "OK", -1, null);
            return;
        }
        app.checkForAuth(this);
        app.checkAuthApp(this, mainLoadYAB, json, new AppsBuilderApplication.OnABAuthListener() {
            @Override
            public void onAuthListener(AppsBuilderApplication.ABResult mResult) {
                // A refused log-in ends the chain here; the mailing list result below is not read,
                // so the promo popup runs either way.
                if (mResult != AppsBuilderApplication.ABResult.SUCCESS)
                    return;
                app.mailingList(AppsBuilderMain.this, new AppsBuilderApplication.OnJobCompleteListener() {
                    @Override
                    public void callback(AppsBuilderApplication.ABResult mResult) {
                        app.promoPopup(AppsBuilderMain.this, new AppsBuilderApplication.OnJobCompleteListener() {
                            @Override
                            public void callback(AppsBuilderApplication.ABResult mResult) {
                                // The promo popup may answer from its download thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        app.beacons(AppsBuilderMain.this, new AppsBuilderApplication.OnJobCompleteListener() {
                                            @Override
                                            public void callback(AppsBuilderApplication.ABResult mResult) {
                                                mainLoadYAB.setVisibility(View.GONE);
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }
                });
            }
        }, true);
    }
}
