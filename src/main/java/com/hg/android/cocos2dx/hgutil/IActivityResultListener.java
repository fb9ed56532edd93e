package com.hg.android.cocos2dx.hgutil;

import android.content.Intent;

/**
 * Receives the activity results delivered under the request code PluginRegistry gave it.
 */
public interface IActivityResultListener {

	void onActivityResult(int requestCode, int resultCode, Intent data);

}
