/*
 * Stand-in for the AdColony SDK, not the SDK itself: the reward for a watched V4VC ad.
 */
package com.jirbo.adcolony;

public class AdColonyV4VCReward {

    private final boolean mSuccess;
    private final String mName;
    private final int mAmount;

    AdColonyV4VCReward(boolean success, String name, int amount) {
        mSuccess = success;
        mName = name;
        mAmount = amount;
    }

    public boolean success() {
        return mSuccess;
    }

    public String name() {
        return mName;
    }

    public int amount() {
        return mAmount;
    }
}
