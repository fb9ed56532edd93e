package com.hg.android.cocos2dx.hgutil;

import java.util.ArrayList;

/**
 * Implemented by the native game: receives every callback that the managers send through
 * NativeMessageHandler.
 */
public interface INativeMessageReceiver {

	void onNativeMessageReceived(int callbackID, String handleID, ArrayList<String> params, ArrayList<byte[]> buffers);

}
