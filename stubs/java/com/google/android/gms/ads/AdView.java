// Stand-in for Google Mobile Ads' AdView: a plain grey banner placeholder with the word "Ad"; loads nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    private static final int BANNER_HEIGHT_DP = 50;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialise();
    }

    private void initialise() {
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.DKGRAY);
        setBackgroundColor(Color.LTGRAY);
        setMinHeight(Math.round(BANNER_HEIGHT_DP * getResources().getDisplayMetrics().density));
    }

    /** The placeholder stays as it is: there is no ad service here. */
    public void loadAd(AdRequest request) {
    }
}
