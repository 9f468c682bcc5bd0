// Stand-in for Google Analytics' Tracker: takes the app's screen views and events and sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /** A hit goes nowhere: there is no analytics service here. */
    public void send(Map<String, String> params) {
    }
}
