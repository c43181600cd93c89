package velverix.jni.connector;

import android.content.Context;
import android.os.AsyncTask;

import velverix.activitysdk.ContextSdk;
import velverix.context.util.ContextValues;
import velverix.network.http.HttpRequest;

/**
 * Keeps track of the SDK module version that the server says is current. Nothing is downloaded
 * or loaded.
 */
public class ConnectorManager {
	private static ConnectorManager instance = null;
	private Context context = null;

	public static ConnectorManager getInstance(Context context) {
		if (instance == null) {
			instance = new ConnectorManager();
		}
		// The context is replaced on every call, so the most recent caller's context is the one
		// that gets used.
		instance.context = context;
		return instance;
	}

	/**
	 * Asks the version path for the current module version and stores the answer under
	 * "sdkModuleVersion".
	 */
	public void forceLibVersionCheck() {
		// Copied into a final local, so the queued task keeps this context even if getInstance
		// replaces it before the task runs.
		final Context context = this.context;
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			public void run() {
				HttpRequest request = new HttpRequest(context);
				request.send(HttpRequest.SERVER + "/i/V1/sdk/version?", "app_id="
						+ new ContextSdk(context).getAppId() + "&sdk_version=SDK_v2.2.4", true);
				if (request.getResponseCode() == 200) {
					// Only a 200 answer overwrites the stored version; otherwise the previous
					// value stays.
					ContextValues.putString("sdkModuleVersion", request.getResponse(), context);
				}
			}
		});
	}
}
