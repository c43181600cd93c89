package velverix.analytics.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import server.StubServer.Request;
import velverix.SdkTestBase;
import velverix.context.util.ContextValues;

public class SessionListenerTest extends SdkTestBase {

	private SessionListener initialize(boolean sessions) {
		SessionListener listener = SessionListener.getInstance(app);
		listener.initialize(app, "key-1", "app-1", "api-1", "skey-1", "dev-1", "user-1", "aid-1", sessions);
		return listener;
	}

	private static String decoded(Request request) throws Exception {
		return URLDecoder.decode(request.body, "UTF-8");
	}

	@Test
	public void sessionAndEventReachTheServer() throws Exception {
		SessionListener listener = initialize(true);
		listener.startTimer();
		String sid = ContextValues.getString("sessionUniqueIDValue", app);
		Map<String, String> segmentation = new HashMap<String, String>();
		segmentation.put("item", "book");
		listener.trackEvent("Purchase", segmentation, 1, 0);
		listener.stopTimer();

		List<Request> requests = server.await("/i", 3);
		assertEquals(3, requests.size());
		assertTrue(decoded(requests.get(0)).startsWith("app_key=key-1&app_id=app-1&api_key=api-1&device_id=dev-1"
				+ "&appuserid=user-1&android_id=aid-1&session_key=skey-1&timestamp="));
		assertTrue(decoded(requests.get(0)).endsWith("&begin_session=1&sid=" + sid));
		String event = decoded(requests.get(1));
		assertTrue(event, event.contains("\"key\":\"Purchase\"") && event.contains("\"sid\":\"" + sid + "\"")
				&& event.contains("\"segmentation\":{\"item\":\"book\"}") && event.contains("\"_os\":\"Android\""));
		assertTrue(decoded(requests.get(2)).endsWith("&end_session=1&session_duration=0"));
		assertEquals("", ContextValues.getString("sessionUniqueIDValue", app));
	}
}
