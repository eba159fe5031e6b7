/* Stand-in for Google Mobile Ads: not the real SDK. Only what this app calls; no ads are fetched. */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** A banner's place in the layout; every request "loads" at once, with nothing to show. */
public class AdView extends View {
    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Tells the listener set by then that the ad loaded, afterwards on the main thread. */
    public void loadAd(AdRequest adRequest) {
        post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    /**
     * Empty here, as are pause and destroy; in the SDK these resume, pause and free the banner.
     */
    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
