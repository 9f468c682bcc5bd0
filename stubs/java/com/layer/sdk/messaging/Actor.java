// Stand-in for the Layer SDK (com.layer.sdk), which is not served here: a small working replacement
// that talks over HTTP to the Layer part of the stub server (system property "layer.url").
package com.layer.sdk.messaging;

/** The sender of a message. */
public class Actor {
    private final String userId;

    public Actor(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
