/*
 * Stand-in for the Google Mobile Ads SDK, not the SDK itself: the publisher (DFP) interstitial,
 * which loads and shows like the plain stand-in interstitial.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.ads.InterstitialAd;

public class PublisherInterstitialAd extends InterstitialAd {

    public PublisherInterstitialAd(Context context) {
        super(context);
    }
}
