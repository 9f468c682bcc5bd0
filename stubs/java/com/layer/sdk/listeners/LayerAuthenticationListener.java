// Stand-in for the Layer SDK (com.layer.sdk), which is not served here: a small working replacement
// that talks over HTTP to the Layer part of the stub server (system property "layer.url").
package com.layer.sdk.listeners;

import com.layer.sdk.LayerClient;
import com.layer.sdk.exceptions.LayerException;

/**
 * Authentication events of a LayerClient. Plain listeners are called on the main thread;
 * BackgroundThread listeners on the client's worker thread.
 */
public interface LayerAuthenticationListener {
    void onAuthenticated(LayerClient client, String userId);

    void onDeauthenticated(LayerClient client);

    void onAuthenticationChallenge(LayerClient client, String nonce);

    void onAuthenticationError(LayerClient client, LayerException exception);

    /** Called on the client's worker thread instead of the main thread. */
    interface BackgroundThread extends LayerAuthenticationListener {
        /** Marker kept from the real SDK (which holds these weakly); this stand-in holds them strongly. */
        interface Weak extends BackgroundThread {
        }
    }
}
