/*
 * Stand-in for the ads SDK's AdView, which no package registry serves, and its ad server,
 * which is not to be had here: a plain band with the word "Ad". Loading a request keeps it
 * and tells the listener at once that the ad has loaded.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    private AdListener adListener;
    private AdRequest adRequest;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setBackgroundColor(0xFFFFE082);
        setTextColor(0xFF000000);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        this.adRequest = adRequest;
        if (adListener != null) {
            adListener.onAdLoaded();
        }
    }

    /** The last request loaded. */
    public AdRequest getAdRequest() {
        return adRequest;
    }
}
