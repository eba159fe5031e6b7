/* Stand-in for Google Mobile Ads: not the real SDK. Only what this app calls; no ads are fetched. */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
