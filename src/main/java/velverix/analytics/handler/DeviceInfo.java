/*
 * Builds a flat JSON object of OS, device, screen, locale and app version values, and for events
 * wraps it under "metrics". Both results pass through encode, which URL-encodes the text as UTF-8
 * only when asked and falls back to the plain text if encoding throws.
 */
package velverix.analytics.handler;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The device's metrics as JSON text, URL-encoded when asked.
 */
public class DeviceInfo {

	public static String getMetrics(Context context, boolean encode) {
		JSONObject metrics = new JSONObject();
		// One try covers every put, so a failure such as the package lookup at the last put keeps
		// the fields put before it and still returns the object.
		try {
			DisplayMetrics display = context.getResources().getDisplayMetrics();
			metrics.put("_os", "Android");
			metrics.put("_os_version", Build.VERSION.RELEASE);
			metrics.put("_device", Build.MODEL);
			metrics.put("_resolution", display.widthPixels + "x" + display.heightPixels);
			metrics.put("_locale", Locale.getDefault().toString());
			metrics.put("_app_version", context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionName);
		} catch (Exception e) {
		}
		return encode(metrics, encode);
	}

	/**
	 * The base object of an event: the metrics under "metrics".
	 */
	public static String getInfoJson(Context context, boolean encode) {
		JSONObject info = new JSONObject();
		try {
			// The metrics are fetched unencoded so the text parses back into an object, and the
			// outer object is encoded once.
			info.put("metrics", new JSONObject(getMetrics(context, false)));
		} catch (Exception e) {
		}
		return encode(info, encode);
	}

	private static String encode(JSONObject json, boolean encode) {
		try {
			return encode ? URLEncoder.encode(json.toString(), "UTF-8") : json.toString();
		} catch (Exception e) {
			return json.toString();
		}
	}
}
