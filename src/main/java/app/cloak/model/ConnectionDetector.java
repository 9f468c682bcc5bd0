package app.cloak.model;

import android.content.Context;

/**
 * Made by the location screen; the screens check the network with Utils.isNetworkConnected.
 */
public class ConnectionDetector {

    /**
     * Keeps no state; the context is not stored.
     */
    public ConnectionDetector(Context context) {
    }
}
