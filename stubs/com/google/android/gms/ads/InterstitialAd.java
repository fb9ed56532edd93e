/*
 * Stand-in for the Google Mobile Ads SDK, not the SDK itself: an interstitial that loads on the
 * main looper when it has an ad unit id and fails to load without one; shown, it opens and the
 * user closes it at once.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class InterstitialAd {

    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    private String mAdUnitId;
    private AdListener mListener;
    private boolean mLoaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public void loadAd(AdRequest request) {
        post(new Runnable() {
            public void run() {
                if (TextUtils.isEmpty(mAdUnitId)) {
                    mListener.onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST);
                } else {
                    mLoaded = true;
                    mListener.onAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void show() {
        if (mLoaded) {
            mLoaded = false;
            post(new Runnable() {
                public void run() {
                    mListener.onAdOpened();
                    mListener.onAdClosed();
                }
            });
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
