package com.hg.android.cocos2dx.hgutil;

/**
 * Receives the lifecycle calls of the Application activity through PluginRegistry.
 */
public interface IActivityLifecycleListener {

	void onCreate();

	void onStart();

	void onRestart();

	void onResume();

	void onPause();

	void onStop();

	void onDestroy();

}
