/*
 * Connects the game's billing layer to the Google Play in-app billing service through its bound
 * IInAppBillingService interface. Each public backend call is posted to the UI thread, checks
 * mHasValidData, and then hands the blocking remote calls to a BillingWorkerThread as a Runnable.
 * init parses the item configuration, registers for activity results, starts the worker and binds
 * the service; onServiceConnected then passes the service to the worker. A purchase goes through
 * getBuyIntent, a purchase screen launched with mPurchaseRequestCode, and onActivityResult, which
 * checks the signature, reports the outcome and consumes consumable items. Results reach callers
 * only through BillingManager fire calls and optional AnalyticsManager events, never through
 * return values.
 */
package com.hg.android.cocos2dx.hgutil;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.hg.android.cocos2dx.Application;
import com.hg.android.cocos2dx.hgutil.billing.Purchase;
import com.hg.android.cocos2dx.hgutil.billing.Security;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves three roles at once: the BillingBackend driven by the billing manager, the
 * ServiceConnection passed to bindService, and the listener that PluginRegistry calls back with
 * purchase results.
 */
public class BillingBackendGooglePlay implements BillingBackend, ServiceConnection, IActivityResultListener {

    /********************************************************************************
     * Constants
     *******************************************************************************/

    private static final String LOG_TAG = "BillingBackend-GooglePlay";

    /**
     * Keys read from the backendData map in init. Item entries are matched separately by the
     * prefixes billingmanager.consumable.item and billingmanager.managed.item.
     */
    private static final String BACKEND_KEY_DEVELOPER_KEY = "googleplay.developer.key";
    private static final String BACKEND_KEY_ENABLE_DEBUG_LOGS = "googleplay.debug.logs";
    private static final String BACKEND_KEY_ANALYTICS_MODULE = "googleplay.analytics.module";

    /********************************************************************************
     * Private Fields
     *******************************************************************************/

    private String mModuleIdentifier;

    /**
     * Read in init with true as the default argument. Only informational and per-call error logs
     * depend on it; the init configuration errors are logged regardless.
     */
    boolean mEnableDebugLogs;
    /**
     * Set only when init found at least one item and a developer key. Each public request checks
     * it first and answers without touching the service when it is false.
     */
    boolean mHasValidData;

    private String mDeveloperKey;
    private String mAnalyticsModule;

    /**
     * Built in init from the configured items, then filled with name, price and currency by
     * requestItemInformation. All lookups scan it linearly by itemIdentifier and stop at the first
     * match, so with duplicate identifiers only the first entry is used.
     */
    public ArrayList<ItemData> mItemData;

    /**
     * Created only when init finds valid data, and nulled in dispose. Every service call made for
     * a public request runs on this thread.
     */
    private BillingWorkerThread workerThread;

    /**
     * Null until onServiceConnected and reset to null by onServiceDisconnected; dispose checks it
     * to decide whether to unbind.
     */
    private IInAppBillingService mService;
    /**
     * Request code handed out by PluginRegistry. onActivityResult handles only results carrying
     * this code, and dispose unregisters it.
     */
    private int mPurchaseRequestCode;

    /**
     * Holds a single SKU, written just before the purchase screen is launched. A second purchase
     * started before the first result arrives overwrites it.
     */
    private String mPendingPurchaseItem;

    /**
     * Value of RESPONSE_CODE that the service returns on success. It is also the fallback when an
     * activity result carries no RESPONSE_CODE extra.
     */
    private static final int BILLING_RESPONSE_RESULT_OK = 0;

    /********************************************************************************
     * Backend implementations
     *******************************************************************************/

    @Override
    public void init(final String moduleIdentifier, final HashMap<String, String> backendData) {
    	// All the setup below runs inside the posted Runnable, so the fields are not yet set when
    	// init returns. Later public calls are posted to the UI thread the same way and see the
    	// state set here.
    	Activity activity = Application.getInstance();
    	activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        mModuleIdentifier = moduleIdentifier;
		        mEnableDebugLogs = Utility.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, backendData, true);
		        mHasValidData = false;

		        // Parse the item data into an item data object
		        mItemData = new ArrayList<ItemData>();
		        // Any key that starts with either prefix is taken as an item, whatever its suffix.
		        // HashMap iteration order is unspecified, so the order of mItemData need not match
		        // the order of the configuration indices.
		        for (String key : backendData.keySet()) {
		            if (key.startsWith("billingmanager.consumable.item")) {
		                // The second ItemData argument marks the item consumable; managed items
		                // below pass false, and only consumable items are consumed after purchase
		                // or restore.
		                ItemData itemData = new ItemData(backendData.get(key), true);
		                mItemData.add(itemData);
		            } else if (key.startsWith("billingmanager.managed.item")) {
		                ItemData itemData = new ItemData(backendData.get(key), false);
		                mItemData.add(itemData);
		            }
		        }

		        // Load the rest of the data
		        mAnalyticsModule = Utility.getStringProperty(BACKEND_KEY_ANALYTICS_MODULE, backendData, null);
		        mDeveloperKey = Utility.getStringProperty(BACKEND_KEY_DEVELOPER_KEY, backendData, null);

		        // Both an item and a key are required. Without them no listener is registered, no
		        // worker is started and no service is bound, so later requests take their
		        // immediate failure branches.
		        if (mItemData.size() > 0 && mDeveloperKey != null) {
		            mHasValidData = true;

		            // Registered before any purchase can start, so that the request code passed to
		            // startIntentSenderForResult is already routed back to onActivityResult.
		            mPurchaseRequestCode = PluginRegistry.registerActivityResultListener(BillingBackendGooglePlay.this);

		            // Start the worker thread
		            workerThread = new BillingWorkerThread();
		            // Started before the service is bound, so onServiceConnected finds a non-null
		            // workerThread to hand the service to and notify.
		            workerThread.start();

		            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		            // setPackage makes the service intent explicit; newer Android versions refuse
		            // to bind a service from an implicit intent.
		            serviceIntent.setPackage("com.android.vending");
		            // bindService returns at once; the connection arrives later through
		            // onServiceConnected, and BIND_AUTO_CREATE starts the billing service if it is
		            // not yet running.
		            Application.getInstance().bindService(serviceIntent, BillingBackendGooglePlay.this, Context.BIND_AUTO_CREATE);
		        }

		        // Dumps the parsed configuration. The item lists print "none" when no item of that
		        // kind was found.
		        if (mEnableDebugLogs) {
		            Log.i(LOG_TAG, "BillingBackendGooglePlay(" + mModuleIdentifier + "): init()");
		            Log.i(LOG_TAG, "    Managed Items:");
		            boolean hasItem = false;
		            for (ItemData item : mItemData) {
		                if (item.isConsumeable == false) {
		                    Log.i(LOG_TAG, "        " + item.itemIdentifier);
		                    hasItem = true;
		                }
		            }
		            if (hasItem == false) {
		                Log.i(LOG_TAG, "        none");
		            }

		            Log.i(LOG_TAG, "    Consumable Items:");
		            hasItem = false;
		            for (ItemData item : mItemData) {
		                if (item.isConsumeable == true) {
		                    Log.i(LOG_TAG, "        " + item.itemIdentifier);
		                    hasItem = true;
		                }
		            }
		            if (hasItem == false) {
		                Log.i(LOG_TAG, "        none");
		            }

		            Log.i(LOG_TAG, "    Analytics Module: " + mAnalyticsModule);
		            Log.i(LOG_TAG, "    Developer Key: " + mDeveloperKey);

		            Log.i(LOG_TAG, "    Thread: " + Utility.getThreadInfo());
		        }

		        // Logged even when debug logs are off, and names each missing part: the developer
		        // key, the items, or both.
		        if (mHasValidData == false) {
		            Log.e(LOG_TAG, "BillingBackendGooglePlay(" + mModuleIdentifier + "): init()");
		            Log.e(LOG_TAG, "    ERROR initializing the plugin");

		            if (mDeveloperKey == null) {
		                Log.e(LOG_TAG, "    Missing developer key, use " + BACKEND_KEY_DEVELOPER_KEY + "to set a valid developer key");
		            }

		            if (mItemData.size() == 0) {
		                Log.e(LOG_TAG, "    No items were registered, use either billingmanager.managed.item.<item index> or billingmanager.consumable.item.<item index> to register items");
		            }
		        }
			}
		});
    }

    @Override
    public void dispose() {
    	Activity activity = Application.getInstance();
    	activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        if (mEnableDebugLogs) {
		            Log.i(LOG_TAG, "BillingBackendGooglePlay(" + mModuleIdentifier + "): dispose()");
		            Log.i(LOG_TAG, "    Thread: " + Utility.getThreadInfo());
		        }

		        // Runs before the unbind and the worker shutdown, so a purchase result arriving
		        // after this point is no longer delivered to this object.
		        PluginRegistry.unregisterActivityResultListener(mPurchaseRequestCode);

		        // Unbind the service
		        if (mService != null) {
		            Log.i(LOG_TAG, "    Unbind service");
		            Application.getInstance().unbindService(BillingBackendGooglePlay.this);
		        }

		        // Stop the worker thread
		        if (workerThread != null) {
		            // Clearing the reference lets onServiceConnected and onServiceDisconnected
		            // skip the worker if they are called afterwards.
		            workerThread.dispose();
		            workerThread = null;
		        }
			}
		});
    }

    @Override
    public void isBillingSupported() {
    	Activity activity = Application.getInstance();
    	activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        if (mEnableDebugLogs) {
		            Log.i(LOG_TAG, "BillingBackendGooglePlay(" + mModuleIdentifier + "): isBillingSupported()");
		            Log.i(LOG_TAG, "    Thread: " + Utility.getThreadInfo());
		        }

		        // Without valid data the answer is false at once, on the UI thread, without
		        // querying the service.
		        if (mHasValidData == false) {
		            BillingManager.fireOnInAppPurchaseSupported(mModuleIdentifier, false);
		        } else {
		            // The remote call blocks, so it is wrapped for the worker thread and reads
		            // mService only when the worker runs it.
		            Runnable r = new Runnable() {
		                public void run() {
		                    final String pkgName = Application.getInstance().getPackageName();
		                    try {
		                        // The arguments are the billing API version 3, this app's package
		                        // and the "inapp" product type; the same version and type are used
		                        // for every call below.
		                        int response = mService.isBillingSupported(3, pkgName, "inapp");
		                        if (response == BILLING_RESPONSE_RESULT_OK) {
		                            BillingManager.fireOnInAppPurchaseSupported(mModuleIdentifier, true);
		                            // Returning here skips the trailing false call, so each
		                            // request fires exactly one supported callback: true on an OK
		                            // response, and false on any other code or a RemoteException.
		                            return;
		                        } else {
		                            if (mEnableDebugLogs) {
		                                Log.e(LOG_TAG, "BillingBackendGooglePlay: isBillingSupported returned response: " + response);
		                            }
		                        }
		                    } catch (RemoteException e) {
		                        if (mEnableDebugLogs) {
		                            Log.e(LOG_TAG, "BillingBackendGooglePlay: exception calling the service", e);
		                        }
		                    }

		                    // Reached for both a non-OK response and a RemoteException.
		                    BillingManager.fireOnInAppPurchaseSupported(mModuleIdentifier, false);
		                }
		            };

		            workerThread.scheduleRunnable(r);
		        }
			}
		});
    }

    @Override
    public void requestItemInformation() {
    	Activity activity = Application.getInstance();
    	activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        if (mEnableDebugLogs) {
		            Log.i(LOG_TAG, "BillingBackendGooglePlay(" + mModuleIdentifier + "): requestItemInformation()");
		            Log.i(LOG_TAG, "    Thread: " + Utility.getThreadInfo());
		        }

		        // Without valid data only the finished event is fired; no per-item information is
		        // sent.
		        if (mHasValidData == false) {
		            BillingManager.fireOnReceivedItemInformationFinished(mModuleIdentifier);
		        } else {
		            Runnable r = new Runnable() {
		                public void run() {
		                    // Build the SKU list
		                    ArrayList<String> skuList = new ArrayList<String>();
		                    // All configured items, consumable and managed, are queried in a
		                    // single getSkuDetails request under the ITEM_ID_LIST key.
		                    for (int i = 0, n = mItemData.size(); i < n; i++) {
		                        skuList.add(mItemData.get(i).itemIdentifier);
		                    }

		                    Bundle querySkus = new Bundle();
		                    querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		                    final String pkgName = Application.getInstance().getPackageName();
		                    try {
		                        Bundle skuDetails = mService.getSkuDetails(3, pkgName, "inapp", querySkus);
		                        // The service may store the code as an Integer or a Long, so the
		                        // helper normalizes it; a missing code becomes -1 and counts as a
		                        // failure.
		                        int response = getResponseCodeFromBundle(skuDetails);
		                        if (response == BILLING_RESPONSE_RESULT_OK) {
		                            ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

		                            // Each entry is a JSON string describing one product. Only the
		                            // products the store knows about appear here, so unknown
		                            // identifiers get no callback.
		                            for (String thisResponse : responseList) {
		                                JSONObject object = new JSONObject(thisResponse);
		                                String itemIdentifier = object.getString("productId");
		                                String itemPrice = object.getString("price");
		                                String itemName = object.getString("title");
		                                // The micros field is divided by one million to give the
		                                // amount in currency units, for example 990000 becomes
		                                // 0.99.
		                                double itemPriceAmount = object.getLong("price_amount_micros") / 1000000.0;
		                                String itemCurrencyCode = object.getString("price_currency_code");
		                                if (mEnableDebugLogs) {
		                                    Log.i(LOG_TAG, "BillingBackendGooglePlay: received item information: " + itemIdentifier + " Name: " + itemName + " Price: " + itemPrice);
		                                }

		                                // Update the item data array
		                                for (int i = 0, n = mItemData.size(); i < n; i++) {
		                                    ItemData item = mItemData.get(i);
		                                    if (item.itemIdentifier.equals(itemIdentifier)) {
		                                        item.setItemName(itemName);
		                                        item.setItemPrice(itemPriceAmount);
		                                        item.setItemCurrency(itemCurrencyCode);
		                                        break;
		                                    }
		                                }

		                                // Passes the store's formatted price string, not the
		                                // numeric amount stored above.
		                                BillingManager.fireOnReceivedItemInformation(mModuleIdentifier, itemIdentifier, itemName, itemPrice);
		                            }
		                        } else {
		                            if (mEnableDebugLogs) {
		                                Log.e(LOG_TAG, "BillingBackendGooglePlay: getSkuDetails returned response: " + response);
		                            }
		                        }
		                    } catch (RemoteException e) {
		                        if (mEnableDebugLogs) {
		                            Log.e(LOG_TAG, "BillingBackendGooglePlay: exception calling the service", e);
		                        }
		                    } catch (JSONException e) {
		                        if (mEnableDebugLogs) {
		                            Log.e(LOG_TAG, "BillingBackendGooglePlay: exception parsing the server response", e);
		                        }
		                    }

		                    // Fired on every path, including after errors. A JSONException ends
		                    // the loop early, so the items before the bad entry have already been
		                    // reported.
		                    BillingManager.fireOnReceivedItemInformationFinished(mModuleIdentifier);
		                }
		            };

		            workerThread.scheduleRunnable(r);
		        }
			}
		});
    }

    @Override
    public void requestPurchase(final String itemID) {
    	Activity activity = Application.getInstance();
    	activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        if (mEnableDebugLogs) {
		            Log.i(LOG_TAG, "BillingBackendGooglePlay(" + mModuleIdentifier + "): requestPurchase()");
		            Log.i(LOG_TAG, "    Item Identifier: " + itemID);
		            Log.i(LOG_TAG, "    Thread: " + Utility.getThreadInfo());
		        }

		        // Without valid data the transaction fails with code 5 at once; service failures
		        // below use 8 instead.
		        if (mHasValidData == false) {
		            BillingManager.fireOnFailedTransaction(mModuleIdentifier, itemID, 5);
		        } else {
		            Runnable r = new Runnable() {
		                public void run() {
		                    final String pkgName = Application.getInstance().getPackageName();
		                    try {
		                        // The final null argument is the developer payload, so nothing
		                        // extra is attached to the purchase.
		                        Bundle buyIntentBundle = mService.getBuyIntent(3, pkgName, itemID, "inapp", null);
		                        int response = getResponseCodeFromBundle(buyIntentBundle);
		                        if (response == BILLING_RESPONSE_RESULT_OK) {
		                            if (mAnalyticsModule != null) {
		                                // Records the purchase popup as a view in the configured
		                                // analytics module before the purchase screen opens.
		                                AnalyticsManager.enterView(mAnalyticsModule, "HG:GooglePlayBillingPopup");
		                            }

		                            // Stored before the screen launches because the failure paths
		                            // in onActivityResult cannot read the SKU from a purchase that
		                            // did not complete.
		                            mPendingPurchaseItem = itemID;

		                            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
		                            // Launched from the worker thread with mPurchaseRequestCode;
		                            // the outcome comes back later through onActivityResult, so
		                            // returning here sends no callback yet.
		                            Application.getInstance().startIntentSenderForResult(pendingIntent.getIntentSender(), mPurchaseRequestCode, new Intent(), 0, 0, 0);
		                            return;
		                        } else {
		                            if (mEnableDebugLogs) {
		                                Log.e(LOG_TAG, "BillingBackendGooglePlay: getBuyIntent returned response: " + response);
		                            }
		                        }
		                    } catch (RemoteException e) {
		                        if (mEnableDebugLogs) {
		                            Log.e(LOG_TAG, "BillingBackendGooglePlay: exception calling the service", e);
		                        }
		                    } catch (IntentSender.SendIntentException e) {
		                        if (mEnableDebugLogs) {
		                            Log.e(LOG_TAG, "BillingBackendGooglePlay: exception sending purchase intent", e);
		                        }
		                    }

		                    // Reached when getBuyIntent returns a non-OK code, the service call
		                    // throws, or the intent cannot be sent.
		                    BillingManager.fireOnFailedTransaction(mModuleIdentifier, itemID, 8);
		                }
		            };

		            workerThread.scheduleRunnable(r);
		        }
			}
		});
    }

    @Override
    public void requestRestoreTransactions() {
    	Activity activity = Application.getInstance();
    	activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        if (mEnableDebugLogs) {
		            Log.i(LOG_TAG, "BillingBackendGooglePlay(" + mModuleIdentifier + "): requestRestoreTransactions()");
		            Log.i(LOG_TAG, "    Thread: " + Utility.getThreadInfo());
		        }

		        // Without valid data nothing is fired at all, unlike the other requests, which
		        // report a failure or a finished event.
		        if (mHasValidData) {
		            Runnable r = new Runnable() {
		                public void run() {
		                    // A null continuation token asks for the first page of owned
		                    // purchases.
		                    restoreTransactionRecursive(null);
		                }
		            };

		            workerThread.scheduleRunnable(r);
		        }
			}
		});
    }

    /********************************************************************************
     * ServiceConnection implementation
     *******************************************************************************/

    @Override
    public void onServiceDisconnected(ComponentName name) {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "BillingBackendGooglePlay(" + mModuleIdentifier + "): onServiceDisconnected()");
            Log.i(LOG_TAG, "    ComponentName: " + name);
            Log.i(LOG_TAG, "    Thread: " + Utility.getThreadInfo());
        }

        if (workerThread != null) {
            // The worker is given null so it stops holding the disconnected interface.
            workerThread.setService(null);
        }
        mService = null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "BillingBackendGooglePlay(" + mModuleIdentifier + "): onServiceConnected()");
            Log.i(LOG_TAG, "    ComponentName: " + name);
            Log.i(LOG_TAG, "    IBinder: " + service);
            Log.i(LOG_TAG, "    Thread: " + Utility.getThreadInfo());
        }

        // asInterface turns the raw binder into the typed billing interface used by every service
        // call in this class.
        mService = IInAppBillingService.Stub.asInterface(service);

        if (workerThread != null) {
            // The same interface is passed to the worker thread, which runs the scheduled
            // requests.
            workerThread.setService(mService);

            // notify requires holding the worker thread's monitor. It wakes a thread waiting on
            // that monitor, so work waiting for the connection can go on.
            synchronized (workerThread) {
                workerThread.notify();
            }
        }
    }

    /********************************************************************************
     * IActivityResultListener implementation
     *******************************************************************************/

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "BillingBackendGooglePlay(" + mModuleIdentifier + "): onActivityResult()");
            Log.i(LOG_TAG, "    Request Code: " + requestCode);
            Log.i(LOG_TAG, "    Result Code: " + resultCode);
            Log.i(LOG_TAG, "    Intent: " + data);
            Log.i(LOG_TAG, "    Thread: " + Utility.getThreadInfo());
        }

        // Results for other request codes belong to other listeners and are ignored here.
        if (requestCode == mPurchaseRequestCode) {
            if (data == null) {
                if (mEnableDebugLogs) {
                    Log.e(LOG_TAG, "BillingBackendGooglePlay: Purchase failed, as we didn't receive any response data");
                }
                BillingManager.fireOnFailedTransaction(mModuleIdentifier, mPendingPurchaseItem, 8);
            } else {
                // A missing RESPONSE_CODE extra defaults to 0, which counts as OK.
                int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                // A purchase succeeds only when the activity result is RESULT_OK and the billing
                // response is OK. RESULT_OK with any other response fails with code 8,
                // RESULT_CANCELED fails with code 1, and any other result fails with code 8.
                if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
                    if (purchaseData != null && dataSignature != null) {
                        try {
                            // The SKU is read from the purchase data itself rather than from
                            // mPendingPurchaseItem. The constructor can throw JSONException, which
                            // is handled below.
                            Purchase purchase = new Purchase(purchaseData, dataSignature);
                            String itemIdentifier = purchase.getSku();

                            // Checks the signature against the configured developer key. When it
                            // fails, the purchase is reported as failed and is not consumed.
                            if (!Security.verifyPurchase(mDeveloperKey, purchaseData, dataSignature)) {
                                if (mEnableDebugLogs) {
                                    Log.e(LOG_TAG, "BillingBackendGooglePlay: Signature verification failed");
                                }

                                trackBillingResult(itemIdentifier, "ERROR: Signature verification Failed");
                                BillingManager.fireOnFailedTransaction(mModuleIdentifier, itemIdentifier, 8);
                            } else {
                                if (mAnalyticsModule != null) {
                                    // Starts from zero and null, so the ecommerce event is sent
                                    // only if requestItemInformation has already filled this
                                    // item's price and currency.
                                    double itemPrice = 0;
                                    String itemCurrency = null;
                                    for (int i = 0, n = mItemData.size(); i < n; i++) {
                                        ItemData item = mItemData.get(i);
                                        if (item.itemIdentifier.equals(itemIdentifier)) {
                                            itemPrice = item.getItemPrice();
                                            itemCurrency = item.getItemCurrency();
                                            break;
                                        }
                                    }

                                    if (itemPrice > 0.0 && itemCurrency != null) {
                                        AnalyticsManager.trackEcommercEvent(mAnalyticsModule,
                                                purchase.getOrderId(),
                                                "GooglePlay",
                                                itemPrice,
                                                itemIdentifier,
                                                itemIdentifier,
                                                itemCurrency,
                                                1);
                                    }
                                }

                                // The success event is logged before the completion callback, and
                                // before any consume call.
                                trackBillingResult(itemIdentifier, "SUCCESS");
                                BillingManager.fireOnCompleteTransaction(mModuleIdentifier, itemIdentifier, 1);

                                if (isConsumeableItem(itemIdentifier)) {
                                    // The consume call runs directly on the thread that delivers
                                    // this result, not through the worker thread. A
                                    // RemoteException from it is only logged.
                                    requestConsumePurchase(purchase.getToken());
                                }
                            }
                        } catch (JSONException e) {
                            if (mEnableDebugLogs) {
                                Log.e(LOG_TAG, "BillingBackendGooglePlay: exception parsing the server response", e);
                            }

                            // When the purchase JSON cannot be parsed, the SKU is unknown, so the
                            // pending item is reported instead.
                            trackBillingResult(mPendingPurchaseItem, "ERROR: Invalid Server Response");
                            BillingManager.fireOnFailedTransaction(mModuleIdentifier, mPendingPurchaseItem, 8);
                        }
                    } else {
                        if (mEnableDebugLogs) {
                            Log.e(LOG_TAG, "BillingBackendGooglePlay: Could not determine purchase or signature data");
                        }

                        // Fails without an analytics event, unlike the other failure branches.
                        BillingManager.fireOnFailedTransaction(mModuleIdentifier, mPendingPurchaseItem, 8);
                    }
                } else if (resultCode == Activity.RESULT_OK) {
                    if (mEnableDebugLogs) {
                        Log.e(LOG_TAG, "BillingBackendGooglePlay: Error processing purchase request");
                    }

                    trackBillingResult(mPendingPurchaseItem, "ERROR: Cannot process request");
                    BillingManager.fireOnFailedTransaction(mModuleIdentifier, mPendingPurchaseItem, 8);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    if (mEnableDebugLogs) {
                        Log.i(LOG_TAG, "BillingBackendGooglePlay: Error processing purchase request: User cancelled");
                    }

                    trackBillingResult(mPendingPurchaseItem, "CANCELED");
                    BillingManager.fireOnFailedTransaction(mModuleIdentifier, mPendingPurchaseItem, 1);
                } else {
                    if (mEnableDebugLogs) {
                        Log.e(LOG_TAG, "BillingBackendGooglePlay: Error processing purchase request: Unkown error");
                    }

                    trackBillingResult(mPendingPurchaseItem, "ERROR: unkown error");
                    BillingManager.fireOnFailedTransaction(mModuleIdentifier, mPendingPurchaseItem, 8);
                }
            }
        }
    }

    /**
     * Sends nothing when no analytics module is configured.
     */
    private void trackBillingResult(String itemID, String result) {
        if (mAnalyticsModule != null) {
            AnalyticsManager.logEventWithParameters(mAnalyticsModule, "HG:InAppPurchase", itemID, result);
        }
    }

    /**
     * Fetches one page of owned in-app purchases and calls itself with the next continuation token
     * until the service returns none, so the recursion is one call deep per page. It always runs
     * on the worker thread, scheduled by requestRestoreTransactions.
     */
    private void restoreTransactionRecursive(String continuationToken) {
        try {
            final String pkgName = Application.getInstance().getPackageName();
            Bundle ownedItems = mService.getPurchases(3, pkgName, "inapp", continuationToken);
            int response = getResponseCodeFromBundle(ownedItems);

            if (response == BILLING_RESPONSE_RESULT_OK) {
                // The three lists run in parallel: index i of each describes the same purchase.
                ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                String nextContinuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                // A missing list stops the whole restore without any callback, so later pages are
                // never fetched.
                if (signatureList == null || ownedSkus == null || purchaseDataList == null) {
                    if (mEnableDebugLogs) {
                        Log.e(LOG_TAG, "BillingBackendGooglePlay: error restoring transactions: Invalid data");
                    }

                    return;
                }

                // The loop length comes from purchaseDataList, and the same index is used to read
                // the SKU and signature lists.
                for (int i = 0; i < purchaseDataList.size(); i++) {
                    String purchaseData = purchaseDataList.get(i);
                    String signature = signatureList.get(i);
                    String itemIdentifier = ownedSkus.get(i);

                    // Verify the data with our key
                    if (mEnableDebugLogs) {
                        Log.i(LOG_TAG, "BillingBackendGooglePlay: Restoring purchase for item " + itemIdentifier);
                    }

                    // An item that fails verification is skipped with a log entry, and the loop
                    // moves on to the next one.
                    if (!Security.verifyPurchase(mDeveloperKey, purchaseData, signature)) {
                        if (mEnableDebugLogs) {
                            Log.e(LOG_TAG, "BillingBackendGooglePlay: Signature verification failed");
                        }
                    } else {
                        try {
                            Purchase purchase = new Purchase(purchaseData, signature);
                            if (mEnableDebugLogs) {
                                Log.i(LOG_TAG, "BillingBackendGooglePlay: Restore Success");
                            }

                            // The SKU comes from the service's item list rather than from the
                            // parsed purchase, which is used only for its token.
                            BillingManager.fireOnRestoreTransaction(mModuleIdentifier, itemIdentifier, 1);

                            // Consumable items are consumed as they are restored; managed items
                            // are left owned.
                            if (isConsumeableItem(itemIdentifier)) {
                                if (mEnableDebugLogs) {
                                    Log.i(LOG_TAG, "BillingBackendGooglePlay: Consuming purchase: " + purchase.getToken());
                                }

                                requestConsumePurchase(purchase.getToken());
                            }
                        } catch (JSONException e) {
                            if (mEnableDebugLogs) {
                                Log.e(LOG_TAG, "BillingBackendGooglePlay: exception parsing the server response", e);
                            }
                        }
                    }
                }

                // Recursion happens only after the whole current page has been processed. A non-OK
                // response or a RemoteException ends the restore without any callback.
                if (nextContinuationToken != null) {
                    restoreTransactionRecursive(nextContinuationToken);
                }
            } else {
                if (mEnableDebugLogs) {
                    Log.e(LOG_TAG, "BillingBackendGooglePlay: getPurchases returned response: " + response);
                }
            }
        } catch (RemoteException e) {
            if (mEnableDebugLogs) {
                Log.e(LOG_TAG, "BillingBackendGooglePlay: exception calling the service", e);
            }
        }
    }

    /**
     * A failed consume is only logged; callers get no callback, and the purchase stays owned.
     */
    private void requestConsumePurchase(String token) {
        try {
            final String pkgName = Application.getInstance().getPackageName();
            mService.consumePurchase(3, pkgName, token);
        } catch (RemoteException e) {
            if (mEnableDebugLogs) {
                Log.e(LOG_TAG, "BillingBackendGooglePlay: exception calling the service", e);
            }
        }
    }

    private int getResponseCodeFromBundle(Bundle bundle) {
        // The response code may be stored as an Integer or a Long
        Object responseCode = bundle.get("RESPONSE_CODE");

        // -1 matches no success code, so a bundle without a code is treated as a failure.
        if (responseCode == null) {
            return -1;
        } else if (responseCode instanceof Integer) {
            return ((Integer) responseCode).intValue();
        } else if (responseCode instanceof Long) {
            // A Long is narrowed to int, so only its low 32 bits are kept.
            return (int)((Long) responseCode).longValue();
        } else {
            // Any other non-null type is returned as OK.
            return BILLING_RESPONSE_RESULT_OK;
        }
    }

    private boolean isConsumeableItem(String itemID) {
        // Linear search by identifier; the first matching entry decides the result.
        for (int i = 0, n = mItemData.size(); i < n; i++) {
            if (mItemData.get(i).itemIdentifier.equals(itemID)) {
                return mItemData.get(i).isConsumeable;
            }
        }
        // An identifier that is not configured counts as not consumable, so purchases of it are
        // never consumed.
        return false;
    }
}
