/*
 * Connects an ad listener to the interstitial backend contract. init reads configuration from
 * backendData, and it must run first because it sets the module identifier, the application
 * identifier and the test devices. requestInterstitial builds a fresh InterstitialView on the UI
 * thread, with this object as its listener, and starts loading it. The listener callbacks then
 * update adIsLoaded and forward each event to InterstitialManager under the module identifier.
 * showInterstitial shows a ready view and drops it; with no ready view it reports a dismissal
 * instead.
 */
package com.hg.android.cocos2dx.hgutil;

import android.app.Activity;
import android.util.Log;

import com.google.ads.AdRequest;
import com.google.android.gms.ads.AdListener;
import com.hg.android.cocos2dx.Application;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class InterstitialBackendAdmob extends AdListener implements InterstitialBackend {
	
	public static final String BACKEND_KEY_APPLICATION_IDENTIFIER = "admob.application.identifier";
	public static final String BACKEND_KEY_USE_DFP = "admob.use.dfp";
	public static final String BACKEND_KEY_TEST_DEVICES = "admob.test.devices";
	public static final String BACKEND_KEY_DEBUG_LOGS = "admob.debug.logs";
	
	private static String LOG_TAG = "InterstitialBackend-Admob";	
	
	private boolean mEnableDebugLogs;
	
	private String applicationIdentifier;
	private Set<String> testDevices;
	private String moduleIdentifier;
	private InterstitialView interstitial;
	private boolean adIsLoaded;
	private boolean useDfp;
	
	@Override 
	public void init(String moduleId, HashMap<String, String> backendData) {
		mEnableDebugLogs = Utility.getBooleanProperty(BACKEND_KEY_DEBUG_LOGS, backendData, false);		
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendAdmob: init(" + moduleId + ")");			
		}

		this.adIsLoaded = false;
		this.interstitial = null;
		this.moduleIdentifier = moduleId;
		
		this.applicationIdentifier = Utility.getStringProperty(BACKEND_KEY_APPLICATION_IDENTIFIER, backendData, null);
		this.useDfp = Utility.getBooleanProperty(BACKEND_KEY_USE_DFP, backendData, false);
		
		this.testDevices = new HashSet<String>();
		// The emulator entry is always in the set, even when no test devices are configured.
		this.testDevices.add(AdRequest.TEST_EMULATOR);
		
		String devices = Utility.getStringProperty(BACKEND_KEY_TEST_DEVICES, backendData, null);
		if (devices != null) {
			// The entries are separated by semicolons, so "a;b;" adds "a" and "b", because split
			// drops trailing empty pieces.
			String[] deviceList = devices.split(";");
			if (deviceList != null) {
				for (int i = 0; i < deviceList.length; i++) {
					this.testDevices.add(deviceList[i]);
				}
			}
		}
		
		if (mEnableDebugLogs) {			
			Log.i(LOG_TAG, "InterstitialBackendAdmob: ApplicationID       : " + applicationIdentifier);	
		}
	}
	
	@Override 
	public void postInit() {
	    // nothing to do here.
	}

	@Override 
	public void dispose() {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendAdmob: dispose()");
		}
	}
	
	@Override 
	public void requestInterstitial() {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendAdmob: requestInterstitial()");
		}
		
		// The flag is cleared before loading, so isInterstitialReady reports false until
		// onAdLoaded fires for the new view.
		this.adIsLoaded = false;
		Activity activity = Application.getInstance();			
		activity.runOnUiThread(new Runnable() {
			@Override
            public void run() {				
	    		// Each request replaces any earlier view, and callbacks arrive on this backend
	    		// through setAdListener.
	    		interstitial = new InterstitialView(useDfp, applicationIdentifier, testDevices);
	    		interstitial.setAdListener(InterstitialBackendAdmob.this);
	    		interstitial.loadRequest();		
            }
        });		
	}
	
	@Override 
	public boolean isInterstitialReady() {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendAdmob: isInterstitialReady()");			
		}		
		// This is false while no view exists, for example right after showInterstitial has cleared
		// it.
		return interstitial != null ? adIsLoaded : false;
	}

	@Override 
	public void showInterstitial() {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendAdmob: showInterstitial()");
		}		

		Activity activity = Application.getInstance();			
		activity.runOnUiThread(new Runnable() {
			@Override
            public void run() {
				
				// The field is cleared after showing, so another show needs a new
				// requestInterstitial; without a ready view, the native side gets a dismissal
				// callback.
				if (interstitial != null && interstitial.isReady()) {
					interstitial.show();
					interstitial = null;					
				} else {
					InterstitialManager.fireOnInterstitialDismissed(moduleIdentifier);
				}
            }
        });		
		
	}
	
	
	@Override
	public void onAdClosed() {	
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendAdmob: onAdClosed()");			
		}				

		InterstitialManager.fireOnInterstitialDismissed(moduleIdentifier);
	}

	@Override
	public void onAdFailedToLoad(int error) {		
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendAdmob: onAdFailedToLoad()");
		}
		
		// The listener's error code is not mapped; every load failure is reported as
		// INTERSTITIAL_ERROR_UNKNOWN.
		InterstitialManager.fireOnFailedToReceiveInterstitial(moduleIdentifier, InterstitialManager.InterstitialErrors.INTERSTITIAL_ERROR_UNKNOWN);
	}

	@Override
	public void onAdLeftApplication() {		
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendAdmob: onAdLeftApplication()");
		}
		InterstitialManager.fireOnLeaveApplication(moduleIdentifier);		

	}
	
	@Override
	public void onAdOpened() {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendAdmob: onAdOpened()");			
		}		
		// The flag is cleared once the ad opens, so the shown ad is no longer reported as ready.
		adIsLoaded = false;
		InterstitialManager.fireOnPresentInterstitial(moduleIdentifier);		
	}

	@Override
	public void onAdLoaded() {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendAdmob: onAdLoaded()");
		}
		adIsLoaded = true;		
		InterstitialManager.fireOnInterstitialReceived(moduleIdentifier);

	}
	
	
}
