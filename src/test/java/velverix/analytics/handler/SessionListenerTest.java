/*
 * Checks the form-encoded requests SessionListener posts to /i, read back in arrival order through
 * server.await so each index names one expected request. Each test calls initialize, whose keys
 * the requests must echo, and most then bracket their work with startTimer and stopTimer. The
 * stored sessionUniqueIDValue ties the tests to the listener: it is read to match sid, preset to
 * force an old session closed, and expected to be empty after stopping.
 */
package velverix.analytics.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import server.StubServer;
import server.StubServer.Request;
import velverix.SdkTestBase;
import velverix.context.cache.CacheDatabase;
import velverix.context.cache.CacheDatabase.CacheTable;
import velverix.context.counthandler.DataSyncReceiver;
import velverix.context.util.ContextValues;

public class SessionListenerTest extends SdkTestBase {

	/**
	 * Fixed keys such as app_key=key-1 reappear in the request prefixes; sessions is true in the
	 * session tests and false where events are routed by key.
	 */
	private SessionListener initialize(boolean sessions) {
		SessionListener listener = SessionListener.getInstance(app);
		listener.initialize(app, "key-1", "app-1", "api-1", "skey-1", "dev-1", "user-1", "aid-1", sessions);
		return listener;
	}

	/**
	 * Bodies arrive URL-encoded; decoding them lets the assertions match raw JSON quotes and
	 * braces.
	 */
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
		// The 30.5 s wait leaves room for one duration-only request, which request 2 expects to
		// report 29 or 30 seconds.
		Thread.sleep(30500);
		listener.trackEvent("Session_End", null, 1, 0);
		listener.stopTimer();

		// Expected order: begin, the Purchase event, the duration update, Session_End, then the
		// end sent by stopTimer.
		List<Request> requests = server.await("/i", 5);
		assertEquals(5, requests.size());
		assertTrue(decoded(requests.get(0)).startsWith("app_key=key-1&app_id=app-1&api_key=api-1&device_id=dev-1"
				+ "&appuserid=user-1&android_id=aid-1&session_key=skey-1&timestamp="));
		assertTrue(decoded(requests.get(0)).endsWith("&begin_session=1&sid=" + sid));
		String event = decoded(requests.get(1));
		assertTrue(event, event.contains("\"key\":\"Purchase\"") && event.contains("\"sid\":\"" + sid + "\"")
				&& event.contains("\"segmentation\":{\"item\":\"book\"}") && event.contains("\"_os\":\"Android\""));
		assertTrue(decoded(requests.get(2)).matches(".*&session_duration=(29|30)"));
		// Session_End closes the session with its events and 30 or 31 seconds elapsed; the later
		// end from stopTimer reports only 0 or 1.
		assertTrue(decoded(requests.get(3)).matches(".*&end_session=1&session_duration=3[01]&events=.*"));
		assertTrue(decoded(requests.get(4)).matches(".*&end_session=1&session_duration=[01]"));
		assertEquals("", ContextValues.getString("sessionUniqueIDValue", app));
	}

	@Test
	public void pendingSessionIsEndedBeforeTheNewOneBegins() throws Exception {
		// A leftover id marks a session that was never ended, and it must be ended before the
		// fresh one begins.
		ContextValues.putString("sessionUniqueIDValue", "old-sid", app);
		SessionListener listener = initialize(true);
		listener.startTimer();
		listener.stopTimer();

		List<Request> requests = server.await("/i", 2);
		assertTrue(decoded(requests.get(0)).endsWith("&end_session=1&sid=old-sid"));
		assertTrue(decoded(requests.get(1)).matches(".*&begin_session=1&sid=[0-9a-f-]{36}"));
	}

	@Test
	public void eventsAreRoutedByKeyWhileSessionsAreDisabled() throws Exception {
		SessionListener listener = initialize(false);
		listener.startTimer();
		Map<String, String> segmentation = new HashMap<String, String>();
		segmentation.put("_remove_duration", "20");
		listener.trackEvent("Session_Start", null, 1, 0);
		// The lowercase key still ends the session; a _remove_duration of 20 becomes
		// session_duration=-20, and the segmentation is dropped.
		listener.trackEvent("session_end", segmentation, 1, 0);
		listener.trackEventWithAppId("CSession_Start", "child-1", 7);
		listener.trackEvent("App_Background", null, 1, 0);
		// This body is expected as a raw JSON array, so its check reads the undecoded body.
		listener.trackEventWithCampaign("Session_Record", "camp-1", null, 1, 0);
		listener.stopTimer();
		listener.trackEvent("Last", null, 1, 0);

		List<Request> requests = server.await("/i", 6);
		// Counting requests on every path shows that nothing extra was posted, including after
		// stopTimer.
		assertEquals(6, server.requests().size());
		assertTrue(decoded(requests.get(0)).contains("&begin_session=1&events=[{"));
		String end = decoded(requests.get(1));
		assertTrue(end, end.contains("&end_session=1&session_duration=-20&events=[{") && !end.contains("segmentation"));
		String child = decoded(requests.get(2));
		assertTrue(child.contains("&session_duration=7&events=[{") && child.contains("\"appid\":\"child-1\""));
		assertTrue(decoded(requests.get(3)).contains("sdk_version=SDK_v2.2.4&events=[{\"metrics\""));
		assertTrue(requests.get(4).body, requests.get(4).body.startsWith("[{") && requests.get(4).body.contains("\"campid\":\"camp-1\""));
		assertTrue(decoded(requests.get(5)).contains("\"key\":\"Last\""));
	}

	@Test
	public void unsentRequestIsKeptAndSentLater() throws Exception {
		server.stop();
		initialize(true).trackEvent("Offline", null, 1, 0);
		CacheDatabase database = CacheDatabase.getInstance(app);
		assertTrue(waitFor(() -> database.getEntries(CacheTable.ECachedApiCallsTbl).size() == 1));

		// Port 0 picks any free port, so setServer must re-point the SDK before
		// doCombinePutRequest flushes the cache.
		server = new StubServer(0);
		setServer(server.url());
		DataSyncReceiver.doCombinePutRequest(app);
		assertTrue(decoded(server.await("/i", 1).get(0)).contains("\"key\":\"Offline\""));
		assertTrue(waitFor(() -> database.getEntries(CacheTable.ECachedApiCallsTbl).isEmpty()));
	}
}
