/*
 * Stand-in for the ads SDK's AdMobAdapter, which no package registry serves: the app only
 * names the class as the key of its network extras.
 */
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
