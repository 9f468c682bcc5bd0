// Stand-in for SendBird's chat SDK: init keeps the application id (the app chats through Layer, not SendBird).
package com.sendbird.android;

import android.content.Context;

public final class SendBird {

    private static String applicationId;

    private SendBird() {
    }

    public static synchronized boolean init(Context context, String appId) {
        applicationId = appId;
        return true;
    }
}
