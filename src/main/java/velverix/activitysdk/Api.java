package velverix.activitysdk;

import android.content.Context;
import android.provider.Settings;

import velverix.analytics.handler.SessionListener;
import velverix.context.util.ContextValues;
import velverix.context.util.SdkUtils;

public class Api {

	/**
	 * A device id made once and kept in the stored values.
	 */
	public static String getDeviceId(Context context) {
		// An unset value reads as "", so the first call makes and stores the id and every later
		// call returns that same one.
		String deviceId = ContextValues.getString("deviceId", context);
		if (deviceId.isEmpty()) {
			deviceId = SdkUtils.newMessageId();
			ContextValues.putString("deviceId", deviceId, context);
		}
		return deviceId;
	}

	public static String getUserId(Context context) {
		return ContextValues.getString("appUserId", context);
	}

	public static String getAndroidId(Context context) {
		// Read from the system settings on every call; it is not stored in the SDK's values.
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * The device counts as registered once a push token is stored.
	 */
	public static boolean isDeviceRegistered(Context context) {
		return !ContextValues.getString("lastGCMRegisterId", context).isEmpty();
	}

	/**
	 * When a service or receiver starts a process that the SDK has not set up yet, this sets the
	 * shared context and initialises the session listener from the app's meta-data, so that what
	 * the service handles is tracked. Later calls do nothing.
	 */
	public static void handlePhoneRestartState(Context context) {
		if (ContextApplication.appContext != null) {
			return;
		}
		// The application context is kept rather than the receiver's or service's own context,
		// since it lasts as long as the process.
		Context appContext = context.getApplicationContext();
		ContextApplication.appContext = appContext;
		SessionListener.getInstance(appContext).initialize(appContext,
				ContextSdk.getMetaData(appContext, "com.velverix.analytics.appkey"),
				new ContextSdk(appContext).getAppId(),
				ContextSdk.getMetaData(appContext, "com.velverix.analytics.apikey"),
				SdkUtils.newMessageId(), getDeviceId(appContext), getUserId(appContext),
				getAndroidId(appContext), true);
	}
}
