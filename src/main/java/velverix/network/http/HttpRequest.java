package velverix.network.http;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import velverix.context.util.SdkUtils;

/**
 * One POST to the SDK's server. When the app's meta-data "com.velverix.analytics.server" is set,
 * requests go there in place of the built-in host.
 */
public class HttpRequest {
	public static final String SERVER = "https://api.campaign-sdk.example";

	private Context context = null;
	private int responseCode = -1;
	private String response = "";

	public HttpRequest(Context context) {
		this.context = context;
	}

	/**
	 * Sends data as a form body when isForm is true, else as a JSON body. The response code stays
	 * -1 when nothing answered.
	 */
	public void send(String url, String data, boolean isForm) {
		// Reset so that a reused request never reports the result of the previous call.
		responseCode = -1;
		response = "";
		HttpURLConnection connection = null;
		try {
			String server = SdkUtils.getAppInfo(context).metaData
					.getString("com.velverix.analytics.server", "");
			// Only URLs built on SERVER are rewritten, and they keep their path. For example, a
			// server value S turns SERVER + "/i?" into S + "/i?".
			if (!server.isEmpty() && url.startsWith(SERVER)) {
				url = server + url.substring(SERVER.length());
			}
		} catch (Exception e) {
		}
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// 15 s each for connecting and for reading. When either runs out, the code stays -1
			// unless one was already read.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", isForm
					? "application/x-www-form-urlencoded" : "application/json");
			OutputStream out = connection.getOutputStream();
			out.write(data.getBytes("UTF-8"));
			out.close();
			responseCode = connection.getResponseCode();
			// getInputStream throws for 4xx and 5xx answers, so the error stream is read then
			// instead; it may be null.
			InputStream in = responseCode < 400 ? connection.getInputStream()
					: connection.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; in != null && (n = in.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
			response = body.toString("UTF-8");
		} catch (Exception e) {
			// Failures are only logged; callers see them only through the response code.
			SdkUtils.log("HttpRequest " + url + " failed : " + e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getResponse() {
		return response;
	}
}
