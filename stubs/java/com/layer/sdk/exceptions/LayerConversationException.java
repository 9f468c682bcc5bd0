// Stand-in for the Layer SDK (com.layer.sdk), which is not served here: a small working replacement
// that talks over HTTP to the Layer part of the stub server (system property "layer.url").
package com.layer.sdk.exceptions;

import com.layer.sdk.messaging.Conversation;

/**
 * Thrown by LayerClient.newConversation when a distinct conversation between the same participants
 * already exists; getConversation() is that conversation.
 */
public class LayerConversationException extends LayerException {
    private final Conversation conversation;

    public LayerConversationException(String message, Conversation conversation) {
        super(message);
        this.conversation = conversation;
    }

    public Conversation getConversation() {
        return conversation;
    }
}
