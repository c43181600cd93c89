package velverix.activitysdk;

import android.content.Context;

/**
 * The application context of this process once the SDK is set up; null until then.
 */
public class ContextApplication {
	/**
	 * Api.handlePhoneRestartState sets this once and returns early while it is set.
	 */
	public static Context appContext = null;
}
