/*
 * Stand-in for the AdColony SDK, not the SDK itself: a plain video ad.
 */
package com.jirbo.adcolony;

public class AdColonyVideoAd extends AdColonyAd {

    public AdColonyVideoAd(String zoneId) {
        super(zoneId);
    }
}
