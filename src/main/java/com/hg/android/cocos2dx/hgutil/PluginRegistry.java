package com.hg.android.cocos2dx.hgutil;

import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.Consumer;

/**
 * Hands the activity results and lifecycle calls of the Application to the plugins that
 * registered for them.
 */
public class PluginRegistry {

	private static HashMap<Integer, IActivityResultListener> sActivityResultListeners = new HashMap<Integer, IActivityResultListener>();
	private static ArrayList<IActivityLifecycleListener> sActivityLifecycleListeners = new ArrayList<IActivityLifecycleListener>();
	private static int sNextRequestCode = 0;

	/**
	 * Returns a fresh request code: a result delivered under it reaches the listener. Codes start
	 * at 1, so a code field left unset (0) names no listener.
	 */
	public static int registerActivityResultListener(IActivityResultListener listener) {
		int requestCode = ++sNextRequestCode;
		sActivityResultListeners.put(requestCode, listener);
		return requestCode;
	}

	public static void unregisterActivityResultListener(int requestCode) {
		sActivityResultListeners.remove(requestCode);
	}

	public static void registerActivityLifecycleListener(IActivityLifecycleListener listener) {
		sActivityLifecycleListeners.add(listener);
	}

	public static void unregisterActivityLifecycleListener(IActivityLifecycleListener listener) {
		sActivityLifecycleListeners.remove(listener);
	}

	/**
	 * A result under a request code that no listener holds is dropped.
	 */
	public static void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
		IActivityResultListener listener = sActivityResultListeners.get(requestCode);
		if (listener != null) {
			listener.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Calls the event on a copy of the list, so a listener may unregister while it runs.
	 */
	public static void dispatchLifecycleEvent(Consumer<IActivityLifecycleListener> event) {
		for (IActivityLifecycleListener listener : new ArrayList<IActivityLifecycleListener>(sActivityLifecycleListeners)) {
			event.accept(listener);
		}
	}

}
