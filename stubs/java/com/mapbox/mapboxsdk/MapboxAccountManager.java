// Stand-in for Mapbox's MapboxAccountManager: keeps the access token the app starts Mapbox with.
package com.mapbox.mapboxsdk;

import android.content.Context;

public class MapboxAccountManager {

    private static MapboxAccountManager instance;

    private final String accessToken;

    private MapboxAccountManager(String accessToken) {
        this.accessToken = accessToken;
    }

    /** Starts (or restarts with a new token) the account manager; the last call wins. */
    public static synchronized MapboxAccountManager start(Context context, String accessToken) {
        instance = new MapboxAccountManager(accessToken);
        return instance;
    }
}
