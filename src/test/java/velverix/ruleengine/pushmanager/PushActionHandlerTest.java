/*
 * Delivers notification actions to PushActionReceiver and checks what follows: events posted to
 * /i, campaign responses sent to bulkResponse, cancelled notifications, and the activity or
 * broadcast each target opens. receive builds the intent extras the receiver reads and calls
 * onReceive directly. opened condenses the started activity to its action plus its data URI or
 * class name, or returns null when nothing started.
 */
package velverix.ruleengine.pushmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.net.URLDecoder;

import org.json.JSONObject;
import org.junit.Test;

import velverix.SdkTestBase;
import velverix.context.ui.PushNotificationBuilder;
import velverix.context.util.ContextValues;

public class PushActionHandlerTest extends SdkTestBase {

	private String event(int index) throws Exception {
		// Waits for index+1 requests on /i and decodes the one at index, so events are addressed
		// by arrival order.
		return URLDecoder.decode(server.await("/i", index + 1).get(index).body, "UTF-8");
	}

	/** Delivers an action as PushActionReceiver gets it, and returns the activity it opened. */
	private Intent receive(String forWhat, String rfor, String url, String type) {
		Intent intent = new Intent(app, PushActionReceiver.class);
		intent.putExtra("For", forWhat);
		intent.putExtra("RuleId", "camp-3");
		intent.putExtra("RFor", rfor);
		intent.putExtra("ExtUrl", url);
		intent.putExtra("ExtTy", type);
		new PushActionReceiver().onReceive(app, intent);
		// Returns the next started activity, or null when the action opened none.
		return shadowOf(app).getNextStartedActivity();
	}

	private String opened(String rfor, String url, String type) {
		Intent intent = receive("ClickHandle", rfor, url, type);
		return intent == null ? null : intent.getAction() + " " + (intent.getData() != null ? intent.getData() : intent.getComponent().getClassName());
	}

	@Test
	public void tapRecordsTheClickAndOpensTheLink() throws Exception {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		new PushNotificationBuilder().build(app, "camp-7", "{\"title\":\"Sale\",\"rfor\":\"exturl\","
				+ "\"extty\":\"lp\",\"exturl\":\"https://shop.example/a\"}", "", 7);
		shadowOf(manager).getNotification(7).contentIntent.send();
		// Idling the main looper delivers the broadcast the pending intent sent, before the
		// asserts run.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(event(0), event(0).contains("\"key\":\"Campaign_Clicked\"") && event(0).contains("\"campid\":\"camp-7\""));
		// The tapped notification is expected to be cancelled.
		assertNull(shadowOf(manager).getNotification(7));
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " https://shop.example/a", view.getAction() + " " + view.getData());
	}

	@Test
	public void targetsOpenLinksDeepLinksOrTheApp() {
		ComponentName main = new ComponentName(app, "velverix.sdk.MainActivity");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// A launcher activity gives the fallback of opening the app something to resolve.
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);

		assertEquals("android.intent.action.VIEW myapp://offer", opened("exturl", "myapp://offer", "dl"));
		// EXTURL is expected to behave like exturl, and an http link opens in a VIEW intent
		// without any type.
		assertEquals("android.intent.action.VIEW https://shop.example", opened("EXTURL", "https://shop.example", null));
		assertEquals("android.intent.action.VIEW myapp://promo", opened("exturl", "myapp://promo", null));
		// A value with no scheme is not opened as a link; like survey and a missing rfor, it falls
		// back to the launcher activity.
		assertEquals("android.intent.action.MAIN velverix.sdk.MainActivity", opened("exturl", "promo-42", null));
		assertEquals("android.intent.action.MAIN velverix.sdk.MainActivity", opened("survey", null, null));
		assertEquals("android.intent.action.MAIN velverix.sdk.MainActivity", opened(null, null, null));
		// expand starts no activity.
		assertNull(opened("expand", null, null));
	}

	@Test
	public void unknownUrlGoesToTheCampaignEventReceiver() {
		ComponentName listener = new ComponentName(app, "velverix.sdk.CampaignListener");
		shadowOf(app.getPackageManager()).addReceiverIfNotPresent(listener);
		shadowOf(app.getPackageManager()).addIntentFilterForReceiver(listener, new IntentFilter("com.velverix.CampaignEvent"));

		// A quoted value starts nothing; it is expected, with its quotes removed, as the Exturl
		// extra of the second broadcast, which is sent with Clicked True.
		assertNull(opened("exturl", "\"promo-42\"", null));
		Intent broadcast = shadowOf(app).getBroadcastIntents().get(1);
		assertEquals("com.velverix.CampaignEvent True promo-42", broadcast.getAction() + " "
				+ broadcast.getStringExtra("Clicked") + " " + broadcast.getStringExtra("Exturl"));
	}

	@Test
	public void buttonPostsItsResponseAndDismissalRecordsOnlyTheDeletion() throws Exception {
		ContextValues.putString("lastGCMRegisterId", "token-1", app);
		Intent button = new Intent(app, PushActionReceiver.class);
		button.putExtra("For", "ClickHandle");
		button.putExtra("RuleId", "camp-3");
		button.putExtra("RFor", "expand");
		button.putExtra("ButtonId", 2002);
		button.putExtra("ButtonTxt", "Maybe");
		// With a register id stored, the button press posts its text as value and its id as qid.
		new PushActionReceiver().onReceive(app, button);
		String body = server.await("/i/V1/campaigns/bulkResponse", 1).get(0).body;
		JSONObject response = new JSONObject(URLDecoder.decode(body.substring(5, body.indexOf('&')), "UTF-8"))
				.getJSONArray("data").getJSONObject(0).getJSONArray("response").getJSONObject(0);
		assertEquals("Maybe 2002", response.get("value") + " " + response.get("qid"));
		assertTrue(event(0).contains("\"key\":\"Campaign_Clicked\""));

		assertNull(receive("DeleteHandle", null, null, null));
		// A DeleteHandle action and one without For both open nothing.
		assertNull(receive(null, null, null, null));
		assertTrue(event(1).contains("\"key\":\"Campaign_Deleted\"") && event(1).contains("\"campid\":\"camp-3\""));
		drainBackground();
		// Three requests in all: the response, the click and the deletion, so the action without
		// For posts nothing.
		assertEquals(3, server.requests().size());
	}
}
