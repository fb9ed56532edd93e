/*
 * Stand-in for the AdColony SDK, not the SDK itself.
 */
package com.jirbo.adcolony;

public interface AdColonyV4VCListener {

    void onAdColonyV4VCReward(AdColonyV4VCReward reward);
}
