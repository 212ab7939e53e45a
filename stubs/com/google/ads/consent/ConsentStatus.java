/*
 * Stand-in for the consent library's ConsentStatus, which no package registry serves:
 * only the values that the app uses.
 */
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
