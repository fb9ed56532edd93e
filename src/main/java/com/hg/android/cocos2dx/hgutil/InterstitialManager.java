/*
 * Keeps a static map from module identifier to a backend created by reflection from a class name,
 * and routes request, ready, show and dispose calls to that backend. Calls with an unregistered
 * identifier do nothing, and isInterstitialReady then returns false. Backends report events
 * through the static fire methods. These pass a CallbackMethods ordinal, the module identifier and
 * optional string arguments to NativeMessageHandler, using the receiver stored by configure. Until
 * configure runs, that receiver is null.
 */
package com.hg.android.cocos2dx.hgutil;

import java.util.HashMap;
import java.util.Iterator;

public class InterstitialManager {

	// The enum order has to correspond with the callback order
	// expected by the native code
	public enum CallbackMethods {		
		/**
		 * The values are sent by ordinal. For example, CALLBACK_FAILED_INTERSTITIAL arrives as 3
		 * and CALLBACK_LEAVE_APPLICATION as 6.
		 */
		CALLBACK_DEFAULT_INTERSTITIAL_RECEIVED,
		CALLBACK_REWARDED_INTERSTITIAL_RECEIVED,
		CALLBACK_REWARDED_INTERSTITIAL_FINISHED,
		CALLBACK_FAILED_INTERSTITIAL,
		CALLBACK_PRESENT_INTERSTITIAL,
		CALLBACK_DISMISS_INTERSTITIAL,
		CALLBACK_LEAVE_APPLICATION, 
    }
	
	/**
	 * Error codes also travel as ordinals, so reordering or inserting values changes the numbers
	 * the native side receives.
	 */
	public enum InterstitialErrors {		
		INTERSTITIAL_ERROR_NO_ERROR,
		INTERSTITIAL_ERROR_NO_IDENTIFIER,
		INTERSTITIAL_ERROR_NETWORK,
		INTERSTITIAL_ERROR_NO_FILL,
		INTERSTITIAL_ERROR_INVALID_REQUEST,
		INTERSTITIAL_ERROR_UNKNOWN,
	}
	
	private static HashMap<String, InterstitialBackend> sBackends = new HashMap<String, InterstitialBackend>();
	private static INativeMessageReceiver sNativeMessageReceiver = null;
	
	// to be called by application setup routine
	public static void configure(INativeMessageReceiver nativeMessageReceiver) {
		sNativeMessageReceiver = nativeMessageReceiver;
	}	
	
	// initializes interstitial backend
	public static boolean init(String moduleIdentifier, String moduleClass, HashMap<String, String> backendData) {
		boolean success = false;
		InterstitialBackend backend = createBackend(moduleClass);
		if (backend != null) {
			// The backend is registered before its init runs. A repeated identifier replaces the
			// earlier backend without calling its dispose.
			sBackends.put(moduleIdentifier, backend);
			backend.init(moduleIdentifier, backendData);
			success = true;
		}
		
		return success;
	}
	
	// post initialization tasks
	public static void postInit() {
	    // Every registered backend gets postInit, in the map's iteration order, which HashMap
	    // leaves unspecified.
	    Iterator<InterstitialBackend> iter = sBackends.values().iterator();
	    while (iter.hasNext()) {
	        iter.next().postInit();
	    }
	}
	
	// disposes interstitial backend
	public static void dispose(String moduleIdentifier) {
		// The backend is removed before dispose, so later calls for this identifier are ignored.
		InterstitialBackend backend = sBackends.remove(moduleIdentifier);
		if (backend != null) {
			backend.dispose();
		}		
	}
	
	// requests new interstitial ad.	
	public static void requestInterstitial(String moduleIdentifier) {
		InterstitialBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null) {			
			backend.requestInterstitial();
		}		
	}

	// returns true, if there is a interstitial ad to display
	public static boolean isInterstitialReady(String moduleIdentifier) {
		boolean ready = false;
		InterstitialBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null) {			
			ready = backend.isInterstitialReady();
		}		
		return ready;		
	}
	
	
	// displays interstitial ad
	public static void showInterstitial(String moduleIdentifier) {
		InterstitialBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null) {
			backend.showInterstitial();
		}		
	}

	// instantiates a new interstitial backend by name using java reflection
	private static InterstitialBackend createBackend(String moduleClass) {
		InterstitialBackend backend = null;
		try {			
			// The class needs an accessible no-argument constructor. A class that does not
			// implement InterstitialBackend fails the cast on the created instance. Each caught
			// failure prints a stack trace and leaves the result null, so init returns false.
			Class<? extends InterstitialBackend> clazz = (Class<? extends InterstitialBackend>) Class.forName(moduleClass);
			backend = clazz.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
		return backend;
	}
		
	
	/*------------------------------------------------------------------------
	 * Callbacks
	 */
	
	public static void fireOnInterstitialReceived(String moduleIdentifier) {
		NativeMessageHandler.fireNativeCallback(sNativeMessageReceiver, CallbackMethods.CALLBACK_DEFAULT_INTERSTITIAL_RECEIVED.ordinal(), moduleIdentifier);		
	}
	
	/**
	 * A non-positive reward falls back to the plain received callback. For example, reward 0 sends
	 * CALLBACK_DEFAULT_INTERSTITIAL_RECEIVED with no arguments, while reward 5 sends
	 * CALLBACK_REWARDED_INTERSTITIAL_RECEIVED with ["5"].
	 */
	public static void fireOnRewardedInterstitialReceived(String moduleIdentifier, int reward) {
		if (reward <= 0) {
			fireOnInterstitialReceived(moduleIdentifier);
		} else {	
			NativeMessageHandler.fireNativeCallback(sNativeMessageReceiver, CallbackMethods.CALLBACK_REWARDED_INTERSTITIAL_RECEIVED.ordinal(), moduleIdentifier, new String[] { String.valueOf(reward) });
		}
	}
	
	public static void fireOnRewardedInterstitialFinished(String moduleIdentifier, int reward) {
		// For a reward of zero or less, nothing is sent at all.
		if (reward > 0) {
			NativeMessageHandler.fireNativeCallback(sNativeMessageReceiver, CallbackMethods.CALLBACK_REWARDED_INTERSTITIAL_FINISHED.ordinal(), moduleIdentifier, new String[] { String.valueOf(reward) });
		}
	}
		
	public static void fireOnFailedToReceiveInterstitial(String moduleIdentifier, InterstitialErrors errorCode) {
		int err = errorCode.ordinal();
		// The error travels as its ordinal in string form, so INTERSTITIAL_ERROR_UNKNOWN is sent
		// as "5".
		NativeMessageHandler.fireNativeCallback(sNativeMessageReceiver, CallbackMethods.CALLBACK_FAILED_INTERSTITIAL.ordinal(), moduleIdentifier, new String[] { String.valueOf(err) });
	}
		
	public static void fireOnPresentInterstitial(String moduleIdentifier) {
		NativeMessageHandler.fireNativeCallback(sNativeMessageReceiver, CallbackMethods.CALLBACK_PRESENT_INTERSTITIAL.ordinal(), moduleIdentifier);
	}
	
	public static void fireOnInterstitialDismissed(String moduleIdentifier) {
		NativeMessageHandler.fireNativeCallback(sNativeMessageReceiver, CallbackMethods.CALLBACK_DISMISS_INTERSTITIAL.ordinal(), moduleIdentifier);		
	}
	
	public static void fireOnLeaveApplication(String moduleIdentifier) {
		NativeMessageHandler.fireNativeCallback(sNativeMessageReceiver, CallbackMethods.CALLBACK_LEAVE_APPLICATION.ordinal(), moduleIdentifier);		
	}
	
}
