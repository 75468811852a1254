/*
 * Builds the location client kept in a static field of AppsBuilderApplication and connects it, but
 * only when the application's GPS setting allows it.
 */
package info.btc41081590;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.location.LocationClient;

public class AppsBuilderExtra {

    /**
     * Location is set up only when the app has GPS turned on.
     */
    public void initUserLocationRetrieve(Activity mActivity, AppsBuilderApplication mApplication) {
        if (mApplication.getGpsEnabled())
            setUserLocationRetrieve(mActivity);
    }

    public void setUserLocationRetrieve(Context mContext) {
        // Each call replaces the static client, and the new one is then connected.
        AppsBuilderApplication.mLocationClient = new LocationClient(mContext);
        AppsBuilderApplication.mLocationClient.connect();
    }
}
