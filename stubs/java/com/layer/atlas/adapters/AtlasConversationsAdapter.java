// Stand-in for Layer Atlas (com.layer.atlas), which is not served here: only the flag the app reads.
// Set by app.cloak.messenger.ConversationsListActivity from the Layer stand-in's conversations.
package com.layer.atlas.adapters;

public class AtlasConversationsAdapter {
    /** True when the last loaded conversation list had unread messages. */
    public static boolean count;
}
