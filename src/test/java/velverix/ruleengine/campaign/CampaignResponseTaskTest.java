/*
 * Runs CampaignResponseTask for several campaign types and checks what reaches
 * /i/V1/campaigns/bulkResponse or the local cache. A stored lastGCMRegisterId decides the path:
 * with it the task posts, and without it the response is only cached. Posted bodies begin with an
 * args field whose JSON holds a data array, which sentData pulls out. cached reads
 * ECachedApiCallsTbl so the tests can watch entries appear and then be flushed by
 * DataSyncReceiver.
 */
package velverix.ruleengine.campaign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import server.StubServer;
import velverix.SdkTestBase;
import velverix.context.cache.CacheDatabase;
import velverix.context.cache.CacheDatabase.CacheTable;
import velverix.context.cache.CacheEntry;
import velverix.context.counthandler.DataSyncReceiver;
import velverix.context.util.ContextValues;
import velverix.network.model.data.campaign.CampaignType;
import velverix.network.model.data.report.ReportType;

public class CampaignResponseTaskTest extends SdkTestBase {
	private static final String PATH = "/i/V1/campaigns/bulkResponse";

	private static JSONArray sentData(String body) throws Exception {
		// Takes the text between the 5-character prefix args= and the first &, decodes it and
		// returns its data array; this relies on args coming first, as the format check in the
		// first test asserts.
		return new JSONObject(URLDecoder.decode(body.substring(5, body.indexOf('&')), "UTF-8")).getJSONArray("data");
	}

	private List<CacheEntry> cached() {
		return CacheDatabase.getInstance(app).getEntries(CacheTable.ECachedApiCallsTbl);
	}

	@Test
	public void registeredDevicePostsResponses() throws Exception {
		ContextValues.putString("lastGCMRegisterId", "token-1", app);
		new CampaignResponseTask(app, new ArrayList<String>(Arrays.asList("c1", "c2")),
				CampaignType.CmpTypeClicked, "").execute();

		String body = server.await(PATH, 1).get(0).body;
		// The regex pins every field and its order; appuserid and childAppId are expected empty,
		// and device_id and message_id UUID-shaped.
		assertTrue(body, body.matches("args=[^&]+&app_key=key-1&app_id=app-1&api_key=api-1&timestamp=\\d+"
				+ "&device_id=[0-9a-f-]{36}&appuserid=&android_id=[^&]*&childAppId=&metrics=%7B[^&]+"
				+ "&sdk_version=SDK_v2.2.4&sdk_i_version=224&message_id=[0-9a-f-]{36}"));
		assertTrue(URLDecoder.decode(body, "UTF-8").contains("\"_tz\":"));
		JSONArray data = sentData(body);
		assertEquals(2, data.length());
		assertEquals("c2", data.getJSONObject(1).getString("campid"));
		JSONObject response = data.getJSONObject(0).getJSONArray("response").getJSONObject(0);
		// For a plain type the value is the type's name, extra is empty and qid is 1.
		assertEquals("{\"value\":\"CmpTypeClicked\",\"extra\":\"\",\"qid\":1}", response.toString());
	}

	@Test
	public void buttonTypesReportTheTextAndDataTypeSendsTheArray() throws Exception {
		ContextValues.putString("lastGCMRegisterId", "token-1", app);
		ArrayList<String> ids = new ArrayList<String>(Arrays.asList("c1"));
		new CampaignResponseTask(app, ids, CampaignType.CmpTypeButton, "Yes").execute();
		new CampaignResponseTask(app, ids, CampaignType.CmpPushTypeBtn3, "Later").execute();
		JSONArray answers = new JSONArray("[{\"campid\":\"c1\",\"response\":[]}]");
		// CmpTypeData takes a prepared array, which is expected to be sent unchanged as the data
		// array.
		new CampaignResponseTask(app, ids, CampaignType.CmpTypeData, answers).execute();

		List<StubServer.Request> requests = server.await(PATH, 3);
		assertEquals("Yes", sentData(requests.get(0).body).getJSONObject(0).getJSONArray("response").getJSONObject(0).get("value"));
		JSONObject button = sentData(requests.get(1).body).getJSONObject(0).getJSONArray("response").getJSONObject(0);
		assertEquals("Later", button.get("value"));
		// Button types report the button text; CmpPushTypeBtn3 is expected to carry qid 2003.
		assertEquals(2003, button.get("qid"));
		assertEquals(answers.toString(), sentData(requests.get(2).body).toString());
	}

	@Test
	public void unregisteredDeviceOnlyCaches() throws Exception {
		new CampaignResponseTask(app, new ArrayList<String>(Arrays.asList("c1")),
				CampaignType.CmpTypeDeleted, "").execute();
		drainBackground();

		assertEquals(1, cached().size());
		assertEquals(ReportType.CMP_REPORTAPI.getValue(), cached().get(0).getReportType());
		// The entry is tagged CMP_REPORTAPI, and nothing is posted while no register id is stored.
		assertEquals(0, server.requests().size());
	}

	@Test
	public void failedResponseIsCachedAndResentOnceTheServerAnswers() throws Exception {
		ContextValues.putString("lastGCMRegisterId", "token-1", app);
		server.stop();
		new CampaignResponseTask(app, new ArrayList<String>(Arrays.asList("c1")),
				CampaignType.CmpTypeClicked, "").execute();
		// With the server stopped, the flush fails and the one entry is expected to stay cached.
		DataSyncReceiver.doCombinePutRequest(app);
		drainBackground();
		assertEquals(1, cached().size());
		String payload = cached().get(0).getPayload();

		server = new StubServer(0);
		setServer(server.url());
		DataSyncReceiver.doCombinePutRequest(app);
		// The resent body must equal the cached payload exactly, and the entry is removed once the
		// server answers.
		assertEquals(payload, server.await(PATH, 1).get(0).body);
		drainBackground();
		assertEquals(0, cached().size());
	}
}
