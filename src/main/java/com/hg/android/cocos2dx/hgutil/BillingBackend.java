package com.hg.android.cocos2dx.hgutil;

import java.util.HashMap;

/**
 * A billing backend that BillingManager creates with its no-argument constructor. Results go back
 * through BillingManager's fire methods.
 */
public interface BillingBackend {

	void init(String moduleIdentifier, HashMap<String, String> backendData);

	void dispose();

	void isBillingSupported();

	void requestItemInformation();

	void requestPurchase(String itemIdentifier);

	void requestRestoreTransactions();

}
