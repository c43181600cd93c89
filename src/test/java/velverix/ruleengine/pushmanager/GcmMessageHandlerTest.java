/*
 * Feeds push messages to the SDK, either through SdkGcmListenerService or straight into
 * GcmMessageHandler.handleMessage, and checks the visible effects. These are posted notifications
 * and the extras of their intents, server requests, stored values and video settings. The helpers
 * read Robolectric shadows, so notifications and pending-intent extras can be inspected without
 * delivering them.
 */
package velverix.ruleengine.pushmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import velverix.SdkTestBase;
import velverix.activitysdk.ContextApplication;
import velverix.analytics.video.VideoSessionState;
import velverix.context.util.ContextValues;

public class GcmMessageHandlerTest extends SdkTestBase {

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private static Bundle extras(PendingIntent pendingIntent) {
		return shadowOf(pendingIntent).getSavedIntent().getExtras();
	}

	@Test
	public void directPushShowsNotification() throws Exception {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		push.putExtra("from", "sender-1");
		push.putExtra("message", "{\"pushtype\":\"direct\",\"content\":{\"title\":\"Sale\",\"message\":\"Half off\","
				+ "\"rfor\":\"exturl\",\"exturl\":\"https://shop.example\",\"buttons\":[\"Buy\",\"Later\"]}}");
		// startCommand reaches onStartCommand, which hands the from extra and all extras to
		// onMessageReceived.
		Robolectric.buildService(SdkGcmListenerService.class, push).create().startCommand(0, 1);

		assertNotNull(ContextApplication.appContext);
		assertEquals(1, notifications().size());
		Notification notification = notifications().get(0);
		assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Half off", notification.extras.getString(Notification.EXTRA_TEXT));
		Bundle tap = extras(notification.contentIntent);
		// Joining four extras into one string shows all of them when the check fails; the tap
		// intent is expected to carry ClickHandle, the exturl target and notification id 0.
		assertEquals("ClickHandle|exturl|https://shop.example|0", tap.getString("For") + "|" + tap.getString("RFor")
				+ "|" + tap.getString("ExtUrl") + "|" + tap.getInt("NotifId", -1));
		assertEquals("DeleteHandle", extras(notification.deleteIntent).getString("For"));
		// There is one action per entry in buttons; the second, Later, is expected to carry button
		// id 2002.
		assertEquals(2, notification.actions.length);
		Bundle button = extras(notification.actions[1].actionIntent);
		assertEquals("Later 2002", button.getString("ButtonTxt") + " " + button.getInt("ButtonId"));
	}

	@Test
	public void markersReloadRulesAndCheckTheModuleVersion() throws Exception {
		server.setDocument("/i/V1/campaigns/getallrules", "{\"rules\":[\"r1\"]}");
		server.setDocument("/i/V1/sdk/version", "{\"version\":\"2.3.0\"}");
		GcmMessageHandler handler = new GcmMessageHandler();
		// Both #campaignUpdate and #ATRISK#42 are expected to fetch the rules, giving two
		// getallrules requests, while #ModuleUpdate fetches the version document.
		handler.handleMessage("#campaignUpdate", app);
		handler.handleMessage("#ATRISK#42", app);
		handler.handleMessage("#ModuleUpdate", app);
		drainBackground();

		assertEquals(2, server.await("/i/V1/campaigns/getallrules", 2).size());
		// The first request on any path is expected to start with app_id and device_id.
		assertTrue(server.requests().get(0).body.startsWith("app_id=app-1&device_id="));
		// The documents set on the server above are stored verbatim under campaignRules and
		// sdkModuleVersion.
		assertEquals("{\"rules\":[\"r1\"]}", ContextValues.getString("campaignRules", app));
		assertEquals("{\"version\":\"2.3.0\"}", ContextValues.getString("sdkModuleVersion", app));
	}

	@Test
	public void videoMessageStoresAndAppliesTheSettings() {
		new GcmMessageHandler().handleMessage("{\"t\":\"video\",\"s\":true,\"q\":\"high\",\"h\":true}", app);

		SharedPreferences values = app.getSharedPreferences("velverix_sdk_values", 0);
		// The settings are expected both in the velverix_sdk_values preferences and in the static
		// fields of VideoSessionState.
		assertTrue(values.getBoolean("videoSessionRecordState", false) && values.getBoolean("videoSessionRecordHover", false));
		assertEquals("high", ContextValues.getString("videoSessionRecordQuality", app));
		assertTrue(VideoSessionState.recordState && VideoSessionState.recordHover);
	}

	@Test
	public void emptyAndUntypedMessagesAreIgnored() throws Exception {
		GcmMessageHandler handler = new GcmMessageHandler();
		handler.handleMessage("", app);
		handler.handleMessage(null, app);
		// A message without pushtype and an unknown marker are ignored, like empty and null input.
		handler.handleMessage("{\"content\":{\"title\":\"x\"}}", app);
		handler.handleMessage("#getallrules#other#", app);
		drainBackground();

		// Neither a request nor a notification may result from any of these four messages.
		assertEquals(0, server.requests().size());
		assertEquals(0, notifications().size());
	}
}
