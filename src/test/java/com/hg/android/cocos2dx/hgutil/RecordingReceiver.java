package com.hg.android.cocos2dx.hgutil;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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

	/** Runs the main looper until count callbacks came, or 5 seconds passed; returns them. */
	public List<String> await(int count) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (calls.size() < count && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return new ArrayList<String>(calls);
	}
}
