/*
 * Keeps a static registry of interstitial ad backends keyed by identifier and relays their events
 * to native code. create builds a backend by reflection and stores it; init, requestInterstitial,
 * showInterstitial and dispose look it up and run the matching backend call on the activity's UI
 * thread, while isInterstitialReady queries it on the calling thread. Backends report back through
 * the fireOn methods, which send enum ordinals as callback IDs to the receiver set by configure.
 * Until configure gets a non-null receiver, those events are dropped. Unknown identifiers are
 * ignored everywhere.
 */
package com.hg.framework;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

public class InterstitialManager {
	
	/**
	 * Callbacks are identified on the native side by ordinal, so reordering or inserting constants
	 * changes the IDs sent; CALLBACK_FAILED_INTERSTITIAL is sent as 3.
	 */
	public enum CallbackMethods {
		CALLBACK_DEFAULT_INTERSTITIAL_RECEIVED,
		CALLBACK_REWARDED_INTERSTITIAL_RECEIVED,
		CALLBACK_REWARDED_INTERSTITIAL_FINISHED,
		CALLBACK_FAILED_INTERSTITIAL,
		CALLBACK_PRESENT_INTERSTITIAL,
		CALLBACK_DISMISS_INTERSTITIAL,
		CALLBACK_LEAVE_APPLICATION
	};

	/**
	 * Also sent by ordinal, as a string parameter; INTERSTITIAL_ERROR_NO_FILL goes out as "1".
	 */
	public enum InterstitialErrors {
		INTERSTITIAL_ERROR_NETWORK,
		INTERSTITIAL_ERROR_NO_FILL,
		INTERSTITIAL_ERROR_INVALID_REQUEST,
		INTERSTITIAL_ERROR_UNKNOWN
	};
	
	private static HashMap<String, InterstitialBackend> sBackends = new HashMap<String, InterstitialBackend>();
	private static INativeMessageReceiver sNativeMessageReceiver = null;
	
	public static void configure(INativeMessageReceiver messageReceiver) {
		sNativeMessageReceiver = messageReceiver;
	}
	
	/**
	 * Returns false when reflection fails; on success the backend replaces any entry already
	 * stored under the same identifier.
	 */
	public static boolean create(String identifier, String backendClass, HashMap<String, String> properties) {
		InterstitialBackend backend = createBackend(identifier, backendClass, properties);
		boolean result = false;
		if (backend != null){
			sBackends.put(identifier, backend);
			result = true;
		}
		return result;
	}
	
	/**
	 * The class named by backendClass must have a public constructor taking (String, HashMap); any
	 * reflection failure, including an exception thrown by that constructor, is printed and yields
	 * null.
	 */
	private static InterstitialBackend createBackend(String identifier, String backendClass, HashMap<String, String> properties) {
		InterstitialBackend backend = null;
		try {
			@SuppressWarnings("unchecked")
			Class<InterstitialBackend> bc = (Class<InterstitialBackend>)Class.forName(backendClass);
			Constructor<InterstitialBackend> c = bc.getConstructor(String.class, HashMap.class);
			backend = c.newInstance(identifier, properties);
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return backend;
	}
	
	/**
	 * Removes the entry immediately so later lookups miss, but the backend's own dispose runs
	 * later on the UI thread.
	 */
	public static void dispose(String identifier) {
		final InterstitialBackend backend = sBackends.remove(identifier);
		if (backend != null){
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.dispose();
				}
			});
		}
	}
	
	public static void fireOnFailedToReceiveInterstitial(String identifier, InterstitialErrors error) {
		int errorCode = error.ordinal();
		NativeMessageHandler.fireNativeCallback(sNativeMessageReceiver, CallbackMethods.CALLBACK_FAILED_INTERSTITIAL.ordinal(), identifier, new String[] { String.valueOf(errorCode) });
	}
	
	public static void fireOnInterstitialDismissed(String identifier) {
		NativeMessageHandler.fireNativeCallback(sNativeMessageReceiver, CallbackMethods.CALLBACK_DISMISS_INTERSTITIAL.ordinal(), identifier);
	}
	
	public static void fireOnInterstitialReceived(String identifier) {
		NativeMessageHandler.fireNativeCallback(sNativeMessageReceiver, CallbackMethods.CALLBACK_DEFAULT_INTERSTITIAL_RECEIVED.ordinal(), identifier);
	}
	
	public static void fireOnLeaveApplication(String identifier) {
		NativeMessageHandler.fireNativeCallback(sNativeMessageReceiver, CallbackMethods.CALLBACK_LEAVE_APPLICATION.ordinal(), identifier);
	}
	
	public static void fireOnPresentInterstitial(String identifier) {
		NativeMessageHandler.fireNativeCallback(sNativeMessageReceiver, CallbackMethods.CALLBACK_PRESENT_INTERSTITIAL.ordinal(), identifier);
	}
	
	/**
	 * A reward of zero or less sends nothing; a reward of 10 sends the finished callback with
	 * parameter "10".
	 */
	public static void fireOnRewardedInterstitialFinished(String identifier, int reward) {
		if (reward > 0) {
			NativeMessageHandler.fireNativeCallback(sNativeMessageReceiver, CallbackMethods.CALLBACK_REWARDED_INTERSTITIAL_FINISHED.ordinal(), identifier, new String[] { String.valueOf(reward) });
		}
	}
	
	/**
	 * Non-positive rewards fall back to the plain received callback, so native code sees a
	 * rewarded callback only with a positive amount.
	 */
	public static void fireOnRewardedInterstitialReceived(String identifier, int reward) {
		if (reward <= 0) {
			fireOnInterstitialReceived(identifier);
		} else {
			NativeMessageHandler.fireNativeCallback(sNativeMessageReceiver, CallbackMethods.CALLBACK_REWARDED_INTERSTITIAL_RECEIVED.ordinal(), identifier, new String[] { String.valueOf(reward) });
		}
	}
	
	public static void init(String identifier) {
		final InterstitialBackend backend = sBackends.get(identifier);
		if (backend != null){
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.init();
				}
			});
		}
	}

	/**
	 * Unlike the other backend calls, this one runs on the caller's thread so it can return a
	 * result; an unknown identifier gives false.
	 */
	public static boolean isInterstitialReady(String identifier) {
		InterstitialBackend backend = sBackends.get(identifier);
		boolean result = false;
		if (backend != null){
			result = backend.isInterstitialReady();
		}
		return result;
	}

	public static void requestInterstitial(String identifier) {
		final InterstitialBackend backend = sBackends.get(identifier);
		if (backend != null){
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.requestInterstitial();
				}
			});
		}
	}

	public static void showInterstitial(String identifier) {
		final InterstitialBackend backend = sBackends.get(identifier);
		if (backend != null){
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.showInterstitial();
				}
			});
		}
	}
}
