// Stand-in for Google Mobile Ads' AdView: a plain grey banner placeholder with the word "Ad"; loads nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    private static final int BANNER_HEIGHT_DP = 50;

    private AdRequest lastRequest;

    public AdView(Context context) {
        super(context);
        initialise();
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialise();
    }

    public AdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialise();
    }

    private void initialise() {
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.DKGRAY);
        setBackgroundColor(Color.LTGRAY);
        setMinHeight(Math.round(BANNER_HEIGHT_DP * getResources().getDisplayMetrics().density));
    }

    /** Remembers the request; the placeholder stays as it is. */
    public void loadAd(AdRequest request) {
        lastRequest = request;
    }

    public AdRequest getLastRequest() {
        return lastRequest;
    }
}
