/*
 * Serves interstitial and rewarded video ads from the AdColony SDK to InterstitialManager for one
 * configured module. init reads the backend settings and adds the zone to a list shared by all
 * instances. postInit configures the SDK only once across instances, using the first valid
 * instance's app id and options with every zone collected so far, and subscribes to availability
 * and reward callbacks. requestInterstitial builds an ad object only after an availability
 * callback has flagged the zone, showInterstitial plays it, and the SDK callbacks are turned into
 * InterstitialManager events. Most public methods post their work to the UI thread, but
 * isInterstitialReady runs on the caller's thread.
 */
package com.hg.android.cocos2dx.hgutil;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;
import com.jirbo.adcolony.AdColonyVideoAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InterstitialBackendAdColony implements InterstitialBackend, IActivityLifecycleListener, AdColonyAdListener, AdColonyV4VCListener, AdColonyAdAvailabilityListener {
	// Use those keys to configure the plugin
	public static final String BACKEND_KEY_APPLICATION_IDENTIFIER	  	= "adcolony.application.identifier";	// string
	public static final String BACKEND_KEY_ZONE_IDENTIFIER 				= "adcolony.zone.identifier";			// string
	public static final String BACKEND_KEY_CLIENT_OPTIONS 				= "adcolony.client.options";			// string: example "version:1.0,store:google"
	public static final String BACKEND_KEY_STORE_NAME 					= "adcolony.store";						// string: example "google" (optional)
	public static final String BACKEND_KEY_USE_REWARDED_INTERSTITIAL 	= "adcolony.use.rewarded.interstitial";	// boolean
	public static final String BACKEND_KEY_REWARD_SHOW_CONFIRM_DIALOG 	= "adcolony.reward.show.confirm.dialog";// boolean
	public static final String BACKEND_KEY_REWARD_SHOW_RESULTS_DIALOG 	= "adcolony.reward.show.results.dialog";// boolean
	public static final String BACKEND_KEY_ENABLE_DEBUG_LOGS 			= "adcolony.debug.logs";				// boolean
	
	
	private static final String LOG_TAG 		 = "InterstitialBackend-AdColony";
	private static final String DEFAULT_STORENAME= "google";

	/**
	 * Shared by every instance: init adds each valid zone once. AdColony.configure is handed the
	 * list as it stands at that moment, so zones added by later init calls are not included.
	 * dispose leaves both static fields as they are.
	 */
	private static List<String> zoneIdsToConfigure = new ArrayList<String>();
	private static boolean isAdColonyConfigured = false;
	
	private String mApp_id;
	private String mZone_id;
	private String mClient_options;
	private String mStoreName;
	
	private boolean mUseRewarded;
	private boolean mShowConfirmDialog;
	private boolean mShowResultsDialog;

	private String mModuleIdentifier;
	private AdColonyAd mInterstitial_ad;
	private boolean mEnableDebugLogs;
	/**
	 * Set only by onAdColonyAdAvailabilityChange for this zone; stays false until the SDK first
	 * reports the zone.
	 */
	private boolean mAdsAvailable;
	private boolean isInitialized;
	private boolean mHasValidData;
	/**
	 * Set when this instance's ad starts and consumed by the next reward callback.
	 */
	private boolean mRewardPending;
	

	@Override
	public void init(final String moduleId, final HashMap<String, String> backendData) {

		Activity act = com.hg.android.cocos2dx.Application.getInstance();
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Fields are written on the UI thread, where postInit and the other posted tasks
				// also read them.
				mModuleIdentifier = moduleId;
				mEnableDebugLogs  = Utility.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, backendData, false);
				mHasValidData 	  = false;
				mApp_id 		  = Utility.getStringProperty(BACKEND_KEY_APPLICATION_IDENTIFIER, backendData, null);
				mZone_id 		  = Utility.getStringProperty(BACKEND_KEY_ZONE_IDENTIFIER, backendData, null);
				mClient_options   = Utility.getStringProperty(BACKEND_KEY_CLIENT_OPTIONS, backendData, null);
				mStoreName   	  = Utility.getStringProperty(BACKEND_KEY_STORE_NAME, backendData, null);
				mUseRewarded      = Utility.getBooleanProperty(BACKEND_KEY_USE_REWARDED_INTERSTITIAL, backendData, false);
				mShowConfirmDialog= Utility.getBooleanProperty(BACKEND_KEY_REWARD_SHOW_CONFIRM_DIALOG, backendData, false);
				mShowResultsDialog= Utility.getBooleanProperty(BACKEND_KEY_REWARD_SHOW_RESULTS_DIALOG, backendData, false);
				
				// An absent or empty options string is replaced with one built from the app
				// version and the store name.
				if(TextUtils.isEmpty(mClient_options)) {
					mClient_options = createClientOptions();
					if(mEnableDebugLogs) {
						Log.i(LOG_TAG, "created Client Options: " + mClient_options);
					}
				}
				
				// Only null is checked, so empty ids still count as valid data.
				if(mApp_id != null && mZone_id != null) {
					mHasValidData = true;
					if(!zoneIdsToConfigure.contains(mZone_id)) {
						zoneIdsToConfigure.add(mZone_id);
					}

					// Lifecycle events, and with them AdColony pause and resume, reach only
					// instances that have both ids.
					PluginRegistry.registerActivityLifecycleListener(InterstitialBackendAdColony.this);
				} 
				if(mEnableDebugLogs) {
					Log.i(LOG_TAG, "InterstitialBackendAdColony(" + mModuleIdentifier + "): init()");
					printAppInfo();
				}

				if(!mHasValidData) {
					Log.e(LOG_TAG, "InterstitialBackendAdColony(" + mModuleIdentifier + "): init()");
					Log.e(LOG_TAG, "    ERROR initializing the plugin");
					if(mApp_id == null) {
						Log.e(LOG_TAG, "    Missing app id, use " + BACKEND_KEY_APPLICATION_IDENTIFIER + " to specifiy a correct identifier");
					}
					if(mZone_id == null) {
						Log.e(LOG_TAG, "    Missing zone id, use " + BACKEND_KEY_ZONE_IDENTIFIER + " to specifiy a correct identifier");
					}
				}
			}
		});
	}

	@Override
	public void postInit() {
		Activity act = com.hg.android.cocos2dx.Application.getInstance();
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Repeated postInit calls do nothing after the first.
				if(!isInitialized) {
					if(mEnableDebugLogs) {
						Log.i(LOG_TAG, "InterstitialBackendAdColony: postInit(" + mModuleIdentifier + ")");
					}
					
					// The first instance with both ids to reach this point supplies the client
					// options and app id for every zone.
					if(!isAdColonyConfigured && mHasValidData) {
						AdColony.configure(com.hg.android.cocos2dx.Application.getInstance(), mClient_options, mApp_id, zoneIdsToConfigure.toArray(new String[zoneIdsToConfigure.size()]));
						isAdColonyConfigured = true;
						if(mEnableDebugLogs) {
							Log.i(LOG_TAG, "AdColony configured with " + zoneIdsToConfigure.size() + " Zone Ids.");
						}
					}
	
					// Listeners are added even without valid data. The zone and ad checks in the
					// callbacks then drop every event, because mZone_id and the ad stay null.
					AdColony.addAdAvailabilityListener(InterstitialBackendAdColony.this);
					AdColony.addV4VCListener(InterstitialBackendAdColony.this);
					
					isInitialized   = true;
				}
			}
		});
	}

	@Override
	public void dispose() {
		Activity act = com.hg.android.cocos2dx.Application.getInstance();
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(mEnableDebugLogs) {
					Log.i(LOG_TAG, " ");
					Log.i(LOG_TAG, "InterstitialBackendAdColony: dispose()");
					printAppInfo();
				}
				
				// With the ad dropped, later SDK callbacks for it fail the ad.equals check.
				mInterstitial_ad = null;

				AdColony.removeAdAvailabilityListener(InterstitialBackendAdColony.this);
				AdColony.removeV4VCListener(InterstitialBackendAdColony.this);
				
				PluginRegistry.unregisterActivityLifecycleListener(InterstitialBackendAdColony.this);
			}
		});
	}

	@Override
	public void requestInterstitial() {
		Activity act = com.hg.android.cocos2dx.Application.getInstance();
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A request made before the zone is reported available fails at once with
				// INTERSTITIAL_ERROR_UNKNOWN, and no retry is made.
				if(!mAdsAvailable) {
					if(mEnableDebugLogs) {
						Log.i(LOG_TAG, " ");
						Log.i(LOG_TAG, "InterstitialBackendAdColony: requestInterstitial(" + mModuleIdentifier + ")");
						Log.i(LOG_TAG, "No Ads for zone_id (" + mZone_id + ") available");
						printAppInfo();
					}
					InterstitialManager.fireOnFailedToReceiveInterstitial(mModuleIdentifier, InterstitialManager.InterstitialErrors.INTERSTITIAL_ERROR_UNKNOWN);
				} else {
					if(mEnableDebugLogs) {
						Log.i(LOG_TAG, " ");
						Log.i(LOG_TAG, "InterstitialBackendAdColony: requestInterstitial(" + mModuleIdentifier + ")");
						printAppInfo();
					}

					if(!mHasValidData) {
						InterstitialManager.fireOnFailedToReceiveInterstitial(mModuleIdentifier, InterstitialManager.InterstitialErrors.INTERSTITIAL_ERROR_UNKNOWN);
					} else if(mUseRewarded) {
						// Each request builds a new ad object that replaces the previous one; the
						// reward amount is read and reported as soon as the ad is built.
						mInterstitial_ad = new AdColonyV4VCAd(mZone_id).withListener(InterstitialBackendAdColony.this);
						if(mShowConfirmDialog) {
							((AdColonyV4VCAd)mInterstitial_ad).withConfirmationDialog();
						}
						if(mShowResultsDialog) {
							((AdColonyV4VCAd)mInterstitial_ad).withResultsDialog();
						}
						InterstitialManager.fireOnRewardedInterstitialReceived(mModuleIdentifier, ((AdColonyV4VCAd)mInterstitial_ad).getRewardAmount());
					} else {
						mInterstitial_ad = new AdColonyVideoAd(mZone_id).withListener(InterstitialBackendAdColony.this);
						InterstitialManager.fireOnInterstitialReceived(mModuleIdentifier);
					}
				}
			}
		});
	}

	@Override
	public boolean isInterstitialReady() {
		// Runs on the calling thread, not posted to the UI thread like the other entry points.
		boolean isReady = isAdReady();
		if(mEnableDebugLogs) {
			Log.i(LOG_TAG, " ");
			Log.i(LOG_TAG, "InterstitialBackendAdColony: isInterstitialReady(" + mModuleIdentifier + ")" + isReady);
			printAppInfo();
		}
		return isReady;
	}

	private boolean isAdReady() {
		// Ready means valid data, an ad object, the SDK reporting it ready and the ad not yet
		// shown. The cast follows mUseRewarded, matching the type built in requestInterstitial.
		return mUseRewarded ? (mHasValidData && mInterstitial_ad != null && ((AdColonyV4VCAd)mInterstitial_ad).isReady() && !mInterstitial_ad.shown()) : (mHasValidData && mInterstitial_ad != null && ((AdColonyVideoAd)mInterstitial_ad).isReady() && !mInterstitial_ad.shown()); 
	}

	@Override
	public void showInterstitial() {
		Activity act = com.hg.android.cocos2dx.Application.getInstance();
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(mEnableDebugLogs) {
					Log.i(LOG_TAG, " ");
					Log.i(LOG_TAG, "InterstitialBackendAdColony: showInterstitial(" + mModuleIdentifier + ")");
					printAppInfo();
				}

				// an ad that was already shown, or no ready ad, is reported as dismissed
				if(mInterstitial_ad != null && mInterstitial_ad.shown()) {
					InterstitialManager.fireOnInterstitialDismissed(mModuleIdentifier);
				} else if(!mHasValidData || mInterstitial_ad == null || !isAdReady()){
					InterstitialManager.fireOnInterstitialDismissed(mModuleIdentifier);
				} else {
					if(mUseRewarded) {
						((AdColonyV4VCAd)mInterstitial_ad).show();
					} else {
						((AdColonyVideoAd)mInterstitial_ad).show();
					}

					// Presentation is reported right after show() is called, not from the SDK's
					// start callback.
					InterstitialManager.fireOnPresentInterstitial(mModuleIdentifier);
				}
			}
		});
	}
	
	@Override
	public void onAdColonyAdAvailabilityChange(boolean available, String zone_id) {
		// Availability events for other zones are ignored, so each instance tracks only its own
		// zone.
		if(zone_id.equals(mZone_id)) {
			mAdsAvailable = available;
			if(mEnableDebugLogs) {
				Log.i(LOG_TAG, " ");
				Log.i(LOG_TAG, "InterstitialBackendAdColony: onAdColonyAdAvailabilityChange(" + mModuleIdentifier + ") -> " + mAdsAvailable);
				if(!mAdsAvailable) {
					Log.i(LOG_TAG, "No Ads for Zone Id ("+zone_id+") available");
				} else {
					Log.i(LOG_TAG, "Ads can now be Requested for Zone Id ("+zone_id+").");
				}
				printAppInfo();
			}
		}
	}

	@Override
	public void onAdColonyAdAttemptFinished(AdColonyAd ad) {
		// Compares against this instance's current ad, so callbacks for other instances' ads, or
		// for an ad that was replaced, are ignored.
		if(ad.equals(mInterstitial_ad)) {
			if(mEnableDebugLogs) {
				Log.i(LOG_TAG, " ");
				Log.i(LOG_TAG, "InterstitialBackendAdColony: onAdColonyAdAttemptFinished(" + mModuleIdentifier + ")");
				printAppInfo();
				printAdInfo();
			}
			// Fired for every finished attempt of this ad, whether it was watched, skipped or
			// canceled.
			InterstitialManager.fireOnInterstitialDismissed(mModuleIdentifier);
		}
	}

	@Override
	public void onAdColonyAdStarted(AdColonyAd ad) {
		if(ad.equals(mInterstitial_ad)) {
			if(mEnableDebugLogs) {
				Log.i(LOG_TAG, " ");
				Log.i(LOG_TAG, "InterstitialBackendAdColony: onAdColonyAdStarted(" + mModuleIdentifier + ")");
				printAppInfo();
				printAdInfo();
			}
			// Set for rewarded and plain ads alike; onAdColonyV4VCReward acts on it only when
			// mUseRewarded is set.
			mRewardPending = true;
		}
	}

	@Override
	public void onAdColonyV4VCReward(AdColonyV4VCReward reward) {
		// This callback is not filtered by zone, so only the instance whose ad started takes it, and
		// only a successful reward is paid.
		if(mUseRewarded && mRewardPending) {
			// Cleared before success is checked, so a failed reward also ends the pending state
			// and nothing is reported for it.
			mRewardPending = false;
			if(mEnableDebugLogs) {
				Log.i(LOG_TAG, "InterstitialBackendAdColonyRewarded: onAdColonyV4VCReward(" + mModuleIdentifier + ")");
				Log.i(LOG_TAG, "Success:  " + reward.success());
				Log.i(LOG_TAG, "Reward:   " + reward.amount() + " " + reward.name());
				printAppInfo();
			}

			if(reward.success()) {
				InterstitialManager.fireOnRewardedInterstitialFinished(mModuleIdentifier, reward.amount());
			}
		}
	}
	
	
	/**
	 * Logs the thread name and id along with the configuration, which shows whether a call ran on
	 * the UI thread.
	 */
	private void printAppInfo() {
		Log.i(LOG_TAG, "App Info");
		Log.i(LOG_TAG, "\tApp Id:              " + mApp_id);
		Log.i(LOG_TAG, "\tZone Id:             " + mZone_id);
		Log.i(LOG_TAG, "\tClient Options:      " + mClient_options);
		Log.i(LOG_TAG, "\tThread:              " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
		Log.i(LOG_TAG, "\tmAdsAvailable:       " + mAdsAvailable);
		Log.i(LOG_TAG, "\tmHasValidData:       " + mHasValidData);
		Log.i(LOG_TAG, "\tmUseRewarded:        " + mUseRewarded);
		Log.i(LOG_TAG, "\tmShowConfirmDialog:  " + mShowConfirmDialog);
		Log.i(LOG_TAG, "\tmShowResultsDialog:  " + mShowResultsDialog);
	}
	
	private void printAdInfo() {
		AdColonyAd ad = mInterstitial_ad;
		Log.i(LOG_TAG, "Ad Info");
		if(ad == null) {
			Log.i(LOG_TAG, "\tAd is null");
		} else {
			Log.i(LOG_TAG, "\tAd Shown:       " + ad.shown());
			Log.i(LOG_TAG, "\tAd Skipped:     " + ad.skipped());
			Log.i(LOG_TAG, "\tAd Canceled:    " + ad.canceled());
			Log.i(LOG_TAG, "\tAvailable Views:" + ad.getAvailableViews());
		}
	}

	private String createClientOptions() {
		Context ctx = com.hg.android.cocos2dx.Application.getInstance();
		
		// Also writes the default store back into mStoreName, so the default stays set.
		if(TextUtils.isEmpty(mStoreName)) {
			mStoreName = DEFAULT_STORENAME;
		}
		String version = "1.0";
		try {
			PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),0);
			version = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		// For example, a versionName of 2.3 and no store setting give version:2.3,store:google; a
		// failed package lookup leaves the version at 1.0.
		return String.format("version:%s,store:%s", version, mStoreName);
	}

	@Override
	public void onCreate() {		
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onRestart() {
	}

	@Override
	public void onResume() {
		// Forwarded only while this instance is registered, that is, when init found both ids and
		// dispose has not run.
		AdColony.resume(com.hg.android.cocos2dx.Application.getInstance());
	}

	@Override
	public void onPause() {
		AdColony.pause();
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onDestroy() {
	}


}
