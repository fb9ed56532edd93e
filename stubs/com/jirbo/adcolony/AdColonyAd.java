/*
 * Stand-in for the AdColony SDK, not the SDK itself: an ad for one zone. Shown while AdColony is
 * not paused, it starts and is watched to the end; paused, the attempt ends cancelled. The
 * listener hears of it on the main looper.
 */
package com.jirbo.adcolony;

public class AdColonyAd {

    final String mZoneId;
    private AdColonyAdListener mListener;
    private boolean mShown;
    private boolean mCanceled;

    AdColonyAd(String zoneId) {
        mZoneId = zoneId;
    }

    public AdColonyAd withListener(AdColonyAdListener listener) {
        mListener = listener;
        return this;
    }

    public boolean isReady() {
        return AdColony.isZoneAvailable(mZoneId);
    }

    public void show() {
        mCanceled = AdColony.isPaused();
        mShown = !mCanceled;
        AdColony.post(new Runnable() {
            public void run() {
                if (mShown) {
                    mListener.onAdColonyAdStarted(AdColonyAd.this);
                    watched();
                }
                mListener.onAdColonyAdAttemptFinished(AdColonyAd.this);
            }
        });
    }

    /** Called when the ad was watched to the end. */
    void watched() {
    }

    public boolean shown() {
        return mShown;
    }

    public boolean skipped() {
        return false;
    }

    public boolean canceled() {
        return mCanceled;
    }

    public int getAvailableViews() {
        return isReady() ? 1 : 0;
    }
}
