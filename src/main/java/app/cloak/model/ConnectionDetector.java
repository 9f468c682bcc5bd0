package app.cloak.model;

import android.content.Context;

/**
 * Kept by the location screen for network checks; the screens ask Utils.isNetworkConnected instead.
 */
public class ConnectionDetector {

    public ConnectionDetector(Context context) {
    }
}
