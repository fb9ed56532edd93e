package com.hg.android.cocos2dx.hgutil;

import java.util.HashMap;

/**
 * An interstitial backend that InterstitialManager creates with its no-argument constructor.
 * Results go back through InterstitialManager's fire methods.
 */
public interface InterstitialBackend {

	void init(String moduleIdentifier, HashMap<String, String> backendData);

	void postInit();

	void dispose();

	void requestInterstitial();

	boolean isInterstitialReady();

	void showInterstitial();

}
