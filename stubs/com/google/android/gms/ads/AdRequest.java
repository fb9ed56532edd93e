/*
 * Stand-in for the Google Mobile Ads SDK, not the SDK itself: an ad request built with its test
 * devices. The stand-in serves no ads from a network, so test and live requests load alike.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
