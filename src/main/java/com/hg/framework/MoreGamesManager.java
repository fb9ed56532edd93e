/*
 * Holds a static registry of more-games backends keyed by identifier, built by reflection in
 * create, and runs their init, displayMoreGames and dispose on the activity's UI thread.
 * Play-button clicks reported by a backend go to the receiver set by configure, with the callback
 * ordinal as ID. Unknown identifiers are ignored.
 */
package com.hg.framework;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

public class MoreGamesManager {
	
	/**
	 * Sent by ordinal, so CALLBACK_ON_PLAY_BUTTON_CLICKED is callback ID 0; reordering changes
	 * what native code receives.
	 */
	public enum CallbackMethods {
		CALLBACK_ON_PLAY_BUTTON_CLICKED,
	};
	
	private static HashMap<String, MoreGamesBackend> sBackends = new HashMap<String, MoreGamesBackend>();
	private static INativeMessageReceiver sMessageReceiver = null;

	public static void configure(INativeMessageReceiver messageReceiver) {
		sMessageReceiver = messageReceiver;
	}
	
	/**
	 * A second create with the same identifier replaces the stored backend.
	 */
	public static boolean create(String identifier, String backendClass, HashMap<String, String> properties) {
		MoreGamesBackend backend = createBackend(identifier, backendClass, properties);
		boolean result = false;
		if (backend != null) {
			sBackends.put(identifier, backend);
			result = true;
		}
		return result;
	}

	/**
	 * Needs a public (String, HashMap) constructor on the named class; every reflection failure is
	 * printed and returns null, which makes create return false without storing anything.
	 */
	private static MoreGamesBackend createBackend(String identifier, String backendClass, HashMap<String, String> properties) {
		MoreGamesBackend backend = null;
		try {
			@SuppressWarnings("unchecked")
			Class<MoreGamesBackend> bc = (Class<MoreGamesBackend>) Class.forName(backendClass);
			Constructor<MoreGamesBackend> c = bc.getConstructor(String.class, HashMap.class);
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
	
	public static void displayMoreGames(String identifier) {
		final MoreGamesBackend backend = sBackends.get(identifier);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.displayMoreGames();
				}
			});
		}
	}
	
	/**
	 * The entry is removed at once; the backend's dispose runs afterwards on the UI thread.
	 */
	public static void dispose(String identifier) {
		final MoreGamesBackend backend = sBackends.remove(identifier);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.dispose();
				}
			});
		}
	}
	
	public static void fireOnPlayButtonClicked(String identifier) {
		NativeMessageHandler.fireNativeCallback(sMessageReceiver, CallbackMethods.CALLBACK_ON_PLAY_BUTTON_CLICKED.ordinal(), identifier);
	}
	
	public static void init(String identifier) {
		final MoreGamesBackend backend = sBackends.get(identifier);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.init();
				}
			});
		}
	}
}
