// Stand-in for Mapbox's MapboxAccountManager: keeps the access token the app starts Mapbox with.
package com.mapbox.mapboxsdk;

import android.content.Context;

public class MapboxAccountManager {

    private static MapboxAccountManager instance;

    private final Context applicationContext;
    private final String accessToken;

    private MapboxAccountManager(Context applicationContext, String accessToken) {
        this.applicationContext = applicationContext;
        this.accessToken = accessToken;
    }

    /** Starts (or restarts with a new token) the account manager; the last call wins. */
    public static synchronized MapboxAccountManager start(Context context, String accessToken) {
        Context app = context.getApplicationContext();
        instance = new MapboxAccountManager(app != null ? app : context, accessToken);
        return instance;
    }

    public static synchronized MapboxAccountManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("MapboxAccountManager.start(Context, String) has not been called");
        }
        return instance;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
