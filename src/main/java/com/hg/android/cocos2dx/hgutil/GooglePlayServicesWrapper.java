/*
 * Shares one Google Play games sign-in helper among many clients. getInstance builds the singleton
 * lazily. It picks client flags from the manifest metadata, registers with PluginRegistry for two
 * activity-result codes and for lifecycle events, and starts the helper at once. Clients join
 * through attachClient and leave through detachClient, and each sign-in event from the helper is
 * passed on to every attached client. When the last client detaches, the helper is stopped, the
 * registrations are dropped and the singleton is cleared, so the next getInstance rebuilds
 * everything.
 */
package com.hg.android.cocos2dx.hgutil;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.games.GameHelper;

import java.util.ArrayList;
import java.util.List;

public class GooglePlayServicesWrapper implements GameHelper.GameHelperListener, IActivityLifecycleListener, IActivityResultListener {
	private static String TAG="GooglePlayServices";

	/**
	 * Null until the first getInstance call, and null again after dispose.
	 */
	private static GooglePlayServicesWrapper instance = null;

	private GameHelper game_helper = null;
	private List<GameHelper.GameHelperListener> listeners = new ArrayList<GameHelper.GameHelperListener>();

	private int handleErrorResultCode = 0;
	private int unusedResultCode = 0;

	private GooglePlayServicesWrapper() {
	}

	public static GooglePlayServicesWrapper getInstance() {
		if(instance == null) {
			instance = new GooglePlayServicesWrapper();
			instance.init();
		}
		return instance;
	}

	private void init() {
		Activity act = com.hg.android.cocos2dx.Application.getInstance();
		// Stays 0 if the package lookup throws, so the helper is then built with no client flags.
		int flags = 0;
		try {
			Bundle metaData = act.getPackageManager().getApplicationInfo(act.getPackageName(), PackageManager.GET_META_DATA).metaData;
			if(checkIfAppIdExists(metaData, "com.google.android.gms.games.APP_ID")) {
				flags |= GameHelper.CLIENT_GAMES;
			}
			if(checkIfAppIdExists(metaData, "com.google.android.gms.appstate.APP_ID")) {
				// app state clients
				flags |= 4 | 8;
			}

		} catch (PackageManager.NameNotFoundException e) {
		}
		// Both registrations point at this object, and both codes are passed to the GameHelper
		// constructor; dispose unregisters each one by its code.
		handleErrorResultCode = PluginRegistry.registerActivityResultListener(this);
		unusedResultCode = PluginRegistry.registerActivityResultListener(this);

		PluginRegistry.registerActivityLifecycleListener(this);

		game_helper = new GameHelper(act,flags,handleErrorResultCode,unusedResultCode);
		game_helper.setup(this);

		// Starts the helper right away instead of waiting for the next lifecycle onStart callback.
		game_helper.onStart(act);
	}
	
	/**
	 * True only for a non-null, non-empty string under the given key.
	 */
	private boolean checkIfAppIdExists(Bundle metaData, String app_id) {
		String xml_data = metaData.getString(app_id);
		if(xml_data == null || xml_data.equals("")) {
			return false;
		} else {
			return true;
		}
	}

	private void dispose() {
		if(game_helper != null) {
			game_helper.onStop();
			game_helper = null;
		}

		PluginRegistry.unregisterActivityLifecycleListener(this);

		PluginRegistry.unregisterActivityResultListener(handleErrorResultCode);
		PluginRegistry.unregisterActivityResultListener(unusedResultCode);

		// Clearing the singleton makes the next getInstance run init again.
		instance = null;
	}

	public int getHandleErrorResultCode() {
		return handleErrorResultCode;

	}

	public int getUnusedResultCode() {
		return unusedResultCode;
	}

	public GameHelper attachClient(GameHelper.GameHelperListener client) {
		if(game_helper.isSignedIn()) {
			// fire event directly since connection has already been established
			client.onSignInSucceeded();
		}

		// The client is added after any direct call, so an already signed-in client is told once,
		// and later helper events reach it through the loops below.
		listeners.add(client);
		return game_helper;
	}

	public void detachClient(GameHelper.GameHelperListener client) {
		listeners.remove(client);
		// Any detach that leaves the list empty tears the wrapper down, even if the client was
		// never attached.
		if(listeners.size() == 0) {
			dispose();
		}
	}

	@Override
	public void onSignInSucceeded() {
		for(GameHelper.GameHelperListener listener : listeners) {
			listener.onSignInSucceeded();
		}

	}

	@Override
	public void onSignInFailed() {
		for(GameHelper.GameHelperListener listener : listeners) {
			listener.onSignInFailed();
		}
	}

	@Override
	public void onSignOut() {
		for(GameHelper.GameHelperListener listener : listeners) {
			listener.onSignOut();
		}
	}

	@Override
	public void onClosedUI() {
		for(GameHelper.GameHelperListener listener : listeners) {
			listener.onClosedUI();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After dispose the helper is null, so results are ignored.
		if(game_helper != null) {
			game_helper.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCreate() {

	}

	@Override
	public void onStart() {
		if(game_helper != null) {
			game_helper.onStart(com.hg.android.cocos2dx.Application.getInstance());
		}
	}

	@Override
	public void onRestart() {

	}

	@Override
	public void onResume() {

	}

	@Override
	public void onPause() {

	}

	@Override
	public void onStop() {
		if(game_helper != null) {
			game_helper.onStop();
		}
	}

	@Override
	public void onDestroy() {

	}

}
