package com.google.android.gms.location;

import android.content.Context;

/**
 * Stand-in for Google Play services' location client (a device service, not rebuilt here): it
 * only records that it was connected.
 */
public class LocationClient {
    private boolean connected;

    public LocationClient(Context context) {
    }

    /**
     * Connects at once; Play services connects asynchronously.
     */
    public void connect() {
        connected = true;
    }

    public boolean isConnected() {
        return connected;
    }
}
