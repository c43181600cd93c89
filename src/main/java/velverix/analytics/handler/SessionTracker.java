package velverix.analytics.handler;

import android.content.Context;
import android.os.AsyncTask;

import java.net.URLEncoder;

import velverix.context.util.ContextValues;
import velverix.context.util.SdkUtils;
import velverix.network.http.HttpRequest;
import velverix.network.model.data.report.ReportType;

/**
 * Sends session and event requests to the analytics endpoint, one at a time off the calling
 * thread. A request the server does not answer with 200 is kept in the EventStore.
 */
public class SessionTracker {
	/**
	 * Set while a session is open and cleared by endSession. If it is still set at start, the last
	 * session never ended.
	 */
	private static final String SESSION_ID_KEY = "sessionUniqueIDValue";

	private boolean enabled = true;
	private SessionListener listener = null;
	private Context context = null;
	private String sessionKey = "";
	private String appKey = "";
	private String appId = "";
	private String apiKey = "";
	private String deviceId = "";
	private String appUserId = "";
	private String androidId = "";
	private EventStore eventStore = null;

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setListener(SessionListener listener) {
		this.listener = listener;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setAppUserId(String appUserId) {
		this.appUserId = appUserId;
	}

	public void setAndroidId(String androidId) {
		this.androidId = androidId;
	}

	public void setEventStore(EventStore eventStore) {
		this.eventStore = eventStore;
	}

	/**
	 * A session id still stored means the last session never ended: its end is sent first. Then
	 * a new id is stored and the new session begins.
	 */
	public void checkPendingSession() {
		if (!enabled) {
			return;
		}
		String pendingId = ContextValues.getString(SESSION_ID_KEY, context);
		if (!pendingId.isEmpty()) {
			// This is sent with the current common fields, so the old session's end carries this
			// process's session key and timestamp.
			send("end_session=1&sid=" + pendingId);
		}
		String sessionId = SdkUtils.newMessageId();
		ContextValues.putString(SESSION_ID_KEY, sessionId, context);
		send("begin_session=1&sid=" + sessionId);
	}

	public void accumulateDuration(int seconds) {
		if (enabled) {
			send("session_duration=" + seconds);
		}
	}

	public void endSession(int seconds) {
		if (enabled) {
			// Cleared before sending, so the next start does not send this session's end a second
			// time.
			ContextValues.putString(SESSION_ID_KEY, "", context);
			send("end_session=1&session_duration=" + seconds);
		}
	}

	public void sendStartSession(String events) {
		send("begin_session=1&events=" + events);
	}

	public void sendEndSession(String events, int duration) {
		send("end_session=1&session_duration=" + duration + "&events=" + events);
	}

	public void sendEventsWithDuration(String events, int duration) {
		send("session_duration=" + duration + "&events=" + events);
	}

	public void sendStartSessionEvents(String events) {
		send("events=" + events);
	}

	public void sendEvents(String events, String key) {
		send("events=" + events);
	}

	/**
	 * The JSON goes as the body and the common fields in the URL. If it is not taken, the same
	 * events are kept as a form body.
	 */
	public void sendStartSessionJson(final String json) {
		// The fields are built now, on the caller's thread, so the timestamp is the call time, not
		// the send time.
		final String fields = commonFields();
		// SERIAL_EXECUTOR runs one task at a time, so requests go out in the order they were
		// queued.
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			public void run() {
				try {
					// The body is the raw JSON. Only the kept copy URL-encodes it, because kept
					// requests are resent as form bodies.
					post(HttpRequest.SERVER + ReportType.ANALYTICS_REPORTAPI.getPath() + fields,
							json, false, fields + "&events=" + URLEncoder.encode(json, "UTF-8"));
				} catch (Exception e) {
				}
			}
		});
	}

	private String commonFields() {
		// Example:
		// "app_key=key-1&app_id=app-1&api_key=api-1&...&timestamp=<seconds>&sdk_version=SDK_v2.2.4".
		return "app_key=" + appKey + "&app_id=" + appId + "&api_key=" + apiKey
				+ "&device_id=" + deviceId + "&appuserid=" + appUserId
				+ "&android_id=" + androidId + "&session_key=" + sessionKey
				+ "&timestamp=" + System.currentTimeMillis() / 1000 + "&sdk_version=SDK_v2.2.4";
	}

	private void send(String fields) {
		// Built on the caller's thread, as in sendStartSessionJson, so the timestamp is the call
		// time.
		final String postData = commonFields() + "&" + fields;
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			public void run() {
				post(HttpRequest.SERVER + ReportType.ANALYTICS_REPORTAPI.getPath(), postData, true,
						postData);
			}
		});
	}

	private void post(String url, String data, boolean isForm, String keptData) {
		HttpRequest request = new HttpRequest(context);
		request.send(url, data, isForm);
		// Any answer but 200 keeps the request, including -1 when nothing answered. Without an
		// EventStore the request is not kept.
		if (request.getResponseCode() != 200 && eventStore != null) {
			eventStore.addRequest(keptData);
		}
	}
}
