/*
 * Forwards a callback to a native message receiver, packing optional string parameters into a list
 * and an optional byte array into a one-element buffer list; a null receiver drops the call.
 */
package com.hg.android.cocos2dx.hgutil;

import java.util.ArrayList;

public class NativeMessageHandler {

	public static void fireNativeCallback(INativeMessageReceiver receiver, int callbackID, String handleID){
		
		fireNativeCallback(receiver, callbackID, handleID, null, null);
		
	}
	
	public static void fireNativeCallback(INativeMessageReceiver receiver, int callbackID, String handleID, String[] params){
		
		fireNativeCallback(receiver, callbackID, handleID, params, null);
		
	}

	/**
	 * Null params or data reach the receiver as null lists, not empty ones; e.g. params {"a","b"}
	 * becomes a two-element list in the same order.
	 */
	public static void fireNativeCallback(INativeMessageReceiver receiver, int callbackID, String handleID, String[] params, byte[] data){
		
		if (receiver != null){

			ArrayList<String> parameters = null;
			if (params != null){
				parameters = new ArrayList<String>(params.length);
				for (int i = 0; i < params.length; ++i){
					parameters.add(params[i]);
				}
			}

			ArrayList<byte[]> buffers = null;
			if (data != null){
				buffers = new ArrayList<byte[]>(1);
				buffers.add(data);
			}

			receiver.onNativeMessageReceived(callbackID, handleID, parameters, buffers);
		}
		
	}
	
}
