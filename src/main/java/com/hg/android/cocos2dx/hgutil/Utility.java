package com.hg.android.cocos2dx.hgutil;

import java.util.HashMap;

/**
 * Helpers shared by the managers and backends.
 */
public class Utility {

	/**
	 * A missing key gives the default; any other value is true only for "true", in any case.
	 */
	public static boolean getBooleanProperty(String key, HashMap<String, String> properties, boolean defaultValue) {
		String value = properties.get(key);
		return value != null ? Boolean.parseBoolean(value) : defaultValue;
	}

	public static String getStringProperty(String key, HashMap<String, String> properties, String defaultValue) {
		String value = properties.get(key);
		return value != null ? value : defaultValue;
	}

	/**
	 * Thread name and id, as "name/id".
	 */
	public static String getThreadInfo() {
		return Thread.currentThread().getName() + "/" + Thread.currentThread().getId();
	}

}
