package com.hg.android.cocos2dx.hgutil;

import android.util.Log;

import java.util.Arrays;

/**
 * No analytics backend exists in this layer: each event is written, with the module it names, to
 * the log.
 */
public class AnalyticsManager {

	private static final String LOG_TAG = "AnalyticsManager";

	public static void trackEcommercEvent(String moduleIdentifier, String transactionId, String affiliation, double price, String itemIdentifier, String itemName, String currency, int quantity) {
		Log.i(LOG_TAG, moduleIdentifier + ": ecommerce " + transactionId + " " + affiliation + " " + quantity + " x " + itemIdentifier + " (" + itemName + ") " + price + " " + currency);
	}

	public static void logEventWithParameters(String moduleIdentifier, String eventName, String... parameters) {
		Log.i(LOG_TAG, moduleIdentifier + ": event " + eventName + " " + Arrays.toString(parameters));
	}

	public static void enterView(String moduleIdentifier, String viewName) {
		Log.i(LOG_TAG, moduleIdentifier + ": view " + viewName);
	}

}
