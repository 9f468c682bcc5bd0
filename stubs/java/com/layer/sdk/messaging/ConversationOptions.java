// Stand-in for the Layer SDK (com.layer.sdk), which is not served here: a small working replacement
// that talks over HTTP to the Layer part of the stub server (system property "layer.url").
package com.layer.sdk.messaging;

/** Options of LayerClient.newConversation. */
public class ConversationOptions {
    private boolean distinct = true;

    /** A distinct conversation is the one conversation between exactly its participants. */
    public ConversationOptions distinct(boolean distinct) {
        this.distinct = distinct;
        return this;
    }

    public boolean isDistinct() {
        return distinct;
    }
}
