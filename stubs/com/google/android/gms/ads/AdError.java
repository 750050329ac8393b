/*
 * Stand-in for the Google Mobile Ads SDK (not served here), part of stubs/: the ad network is not
 * rebuilt.
 */
package com.google.android.gms.ads;

public class AdError {
    public String getMessage() {
        return "No ad";
    }
}
