package app.cloak;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.layer.sdk.LayerClient;
import com.onesignal.OneSignal;

import app.cloak.messenger.DemoAuthenticationProvider;
import app.cloak.messenger.util.AuthenticationProvider;
import app.cloak.model.Utils;

/**
 * The application: takes up the saved auth code (the one every request sends), starts push,
 * holds the one chat (Layer) client and the analytics tracker.
 */
public class OneSignalClass extends Application {
    private static final String LAYER_APP_ID = "layer:///apps/staging/cloak";
    private static final String TRACKING_ID = "UA-00000000-1";

    private static LayerClient sLayerClient;
    private static DemoAuthenticationProvider sAuthProvider;
    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        // Read before anything else, so requests from the first screen carry the saved code. It is
        // "" when no code was saved.
        Utils.token = getSharedPreferences("user_data", MODE_PRIVATE).getString("auth_code", "");
        OneSignal.startInit(this).init();
        // Created once per process. Every screen reaches it through getLayerClient.
        sLayerClient = LayerClient.newInstance(this, getLayerAppId(), new LayerClient.Options());
    }

    /**
     * Created on the first call. synchronized so concurrent first callers share one tracker.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID);
        }
        return mTracker;
    }

    public static LayerClient getLayerClient() {
        return sLayerClient;
    }

    public static String getLayerAppId() {
        return LAYER_APP_ID;
    }

    /**
     * Signs in to chat with these credentials; the result goes to the callback (from a background
     * thread). A provider registered by an earlier call is replaced.
     */
    public static synchronized void authenticate(DemoAuthenticationProvider.Credentials credentials, AuthenticationProvider.Callback callback) {
        LayerClient client = getLayerClient();
        // The old provider is unregistered, so only the newest credentials and callback answer the
        // client.
        if (sAuthProvider != null) {
            client.unregisterAuthenticationListener(sAuthProvider);
        }
        DemoAuthenticationProvider provider = new DemoAuthenticationProvider();
        provider.setCredentials(credentials).setCallback(callback);
        sAuthProvider = provider;
        client.registerAuthenticationListener(provider);
        provider.routeLogin(client, null, null);
    }
}
