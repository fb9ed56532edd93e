/*
 * Hides the choice between a plain and a publisher interstitial behind one API: the constructor
 * creates one of them, and every later call branches on which field is set. Requests are rebuilt
 * on each load, so the test device set is applied every time.
 */
package com.hg.android.cocos2dx.hgutil;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.hg.android.cocos2dx.Application;

import java.util.Set;

/**
 * Wraps the Google Mobile Ads interstitial, or the publisher (DFP) one where useDfp, and puts the
 * test devices on each request.
 */
public class InterstitialView {

	/**
	 * Exactly one of these two is non-null, fixed at construction; every method tests the
	 * publisher one first.
	 */
	private InterstitialAd mInterstitial;
	private PublisherInterstitialAd mPublisherInterstitial;
	private final Set<String> mTestDevices;

	/**
	 * Uses Application.getInstance as the Context, so it must run after the activity's onCreate.
	 */
	public InterstitialView(boolean useDfp, String adUnitId, Set<String> testDevices) {
		if (useDfp) {
			mPublisherInterstitial = new PublisherInterstitialAd(Application.getInstance());
			mPublisherInterstitial.setAdUnitId(adUnitId);
		} else {
			mInterstitial = new InterstitialAd(Application.getInstance());
			mInterstitial.setAdUnitId(adUnitId);
		}
		// The set is stored as given, so later changes by the caller show up in the next
		// loadRequest.
		mTestDevices = testDevices;
	}

	public void setAdListener(AdListener listener) {
		if (mPublisherInterstitial != null) {
			mPublisherInterstitial.setAdListener(listener);
		} else {
			mInterstitial.setAdListener(listener);
		}
	}

	public void loadRequest() {
		if (mPublisherInterstitial != null) {
			PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
			for (String device : mTestDevices) {
				builder.addTestDevice(device);
			}
			mPublisherInterstitial.loadAd(builder.build());
		} else {
			AdRequest.Builder builder = new AdRequest.Builder();
			for (String device : mTestDevices) {
				builder.addTestDevice(device);
			}
			mInterstitial.loadAd(builder.build());
		}
	}

	public boolean isReady() {
		return mPublisherInterstitial != null ? mPublisherInterstitial.isLoaded() : mInterstitial.isLoaded();
	}

	public void show() {
		if (mPublisherInterstitial != null) {
			mPublisherInterstitial.show();
		} else {
			mInterstitial.show();
		}
	}

}
