/*
 * Stand-in for the Google Mobile Ads SDK (not served here), part of stubs/: the ad network is not
 * rebuilt. A request carries nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
