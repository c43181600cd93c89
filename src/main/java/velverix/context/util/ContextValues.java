/*
 * Wraps one private SharedPreferences file with typed getters and setters keyed by string. Every
 * write uses commit, so the value is on disk before the call returns.
 */
package velverix.context.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's stored values, kept in one SharedPreferences file. An unset string reads as "" and an
 * unset number as 0.
 */
public class ContextValues {
	private static final String PREFS_NAME = "velverix_sdk_values";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static String getString(String key, Context context) {
		// An unset key reads as "", which callers such as Api.getDeviceId and
		// Api.isDeviceRegistered treat as not stored.
		return prefs(context).getString(key, "");
	}

	public static void putString(String key, String value, Context context) {
		prefs(context).edit().putString(key, value).commit();
	}

	public static int getInt(String key, Context context) {
		return prefs(context).getInt(key, 0);
	}

	public static void putInt(String key, int value, Context context) {
		prefs(context).edit().putInt(key, value).commit();
	}

	public static void putBoolean(String key, boolean value, Context context) {
		prefs(context).edit().putBoolean(key, value).commit();
	}
}
