/*
 * Stand-in for the AdColony SDK, not the SDK itself.
 */
package com.jirbo.adcolony;

public interface AdColonyAdAvailabilityListener {

    void onAdColonyAdAvailabilityChange(boolean available, String zoneId);
}
