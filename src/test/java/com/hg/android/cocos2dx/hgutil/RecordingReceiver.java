package com.hg.android.cocos2dx.hgutil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The native game's part in tests: records each callback as "id handle [params]". */
public class RecordingReceiver implements INativeMessageReceiver {

	public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	@Override
	public void onNativeMessageReceived(int callbackID, String handleID, ArrayList<String> params, ArrayList<byte[]> buffers) {
		calls.add(callbackID + " " + handleID + " " + params);
	}
}
