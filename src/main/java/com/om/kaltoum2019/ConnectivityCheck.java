/*
 * Answers whether the device has a connected network, using a statically held context.
 */
package com.om.kaltoum2019;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class ConnectivityCheck {
    /**
     * The application context; AudioCacheService sets it when it starts.
     */
    static Context context;

    private ConnectivityCheck() {
    }

    /**
     * True when the device has a connected network.
     */
    static boolean isOnline() {
        // context must be set before this call; while it is still null the call throws
        // NullPointerException.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as offline.
        return info != null && info.isConnected();
    }
}
