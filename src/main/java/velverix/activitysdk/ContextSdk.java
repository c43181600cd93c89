/*
 * Reads string values from the app's manifest meta-data through SdkUtils.getAppInfo. An instance
 * keeps a context for the app id, while the static helpers take a context on each call.
 */
package velverix.activitysdk;

import android.content.Context;

import velverix.context.util.SdkUtils;

/**
 * Reads the app's ids from its manifest meta-data; "" when absent.
 */
public class ContextSdk {
	private Context context = null;

	public ContextSdk(Context context) {
		this.context = context;
	}

	public String getAppId() {
		return getMetaData(context, "com.velverix.analytics.appid");
	}

	public static String getChildId(Context context) {
		return getMetaData(context, "com.velverix.analytics.childappid");
	}

	static String getMetaData(Context context, String key) {
		try {
			// Any exception, such as the package lookup throwing, is caught and yields "", the
			// same as an absent key.
			return SdkUtils.getAppInfo(context).metaData.getString(key, "");
		} catch (Exception e) {
			return "";
		}
	}
}
