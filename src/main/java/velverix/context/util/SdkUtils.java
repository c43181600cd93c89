package velverix.context.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.UUID;

public class SdkUtils {
	private static final String LOG_TAG = "TSD";

	/**
	 * The app's ApplicationInfo with its manifest meta-data; metaData is an empty bundle when the
	 * manifest has none.
	 */
	public static ApplicationInfo getAppInfo(Context context) throws PackageManager.NameNotFoundException {
		ApplicationInfo info = context.getPackageManager().getApplicationInfo(
				context.getPackageName(), PackageManager.GET_META_DATA);
		if (info.metaData == null) {
			// An empty bundle here lets callers read metaData without a null check.
			info.metaData = new Bundle();
		}
		return info;
	}

	public static String newMessageId() {
		// A random version 4 UUID: 36 characters, with dashes.
		return UUID.randomUUID().toString();
	}

	public static void log(String message) {
		Log.d(LOG_TAG, message);
	}
}
