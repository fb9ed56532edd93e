/*
 * Stand-in for the AdColony SDK, not the SDK itself: a rewarded (V4VC) video ad. Watched to the
 * end, it rewards through the V4VC listeners. Its dialogs are not drawn.
 */
package com.jirbo.adcolony;

public class AdColonyV4VCAd extends AdColonyAd {

    public AdColonyV4VCAd(String zoneId) {
        super(zoneId);
    }

    public AdColonyV4VCAd withConfirmationDialog() {
        return this;
    }

    public AdColonyV4VCAd withResultsDialog() {
        return this;
    }

    public int getRewardAmount() {
        return AdColony.REWARD_AMOUNT;
    }

    @Override
    void watched() {
        AdColony.reward(new AdColonyV4VCReward(true, AdColony.REWARD_NAME, AdColony.REWARD_AMOUNT));
    }
}
