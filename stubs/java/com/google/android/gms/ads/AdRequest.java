// Stand-in for Google Mobile Ads' AdRequest: an ad request that carries nothing (no ads are fetched here).
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
