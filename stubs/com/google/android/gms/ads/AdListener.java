/*
 * Stand-in for the ads SDK's AdListener, which no package registry serves.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }
}
