/*
 * Runs the SDK end to end under Robolectric. It starts a session with one event, registers for
 * push, feeds a push message to the listener service, taps the resulting notification, and then
 * prints every request the stub server received. It prints results and asserts nothing.
 */
package velverix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.net.URLDecoder;

import org.junit.Test;
import org.robolectric.Robolectric;

import server.StubServer.Request;
import velverix.activitysdk.Api;
import velverix.analytics.handler.SessionListener;
import velverix.context.util.SdkUtils;
import velverix.ruleengine.pushmanager.GcmRegistrar;
import velverix.ruleengine.pushmanager.SdkGcmListenerService;

/**
 * The example run, not a test: a host app's part, with Robolectric as the host and the server
 * stand-in as the server. mvn -B -q test -Dtest=ExampleApp
 */
public class ExampleApp extends SdkTestBase {

	@Test
	public void run() throws Exception {
		installPlayServices(true);
		SessionListener listener = SessionListener.getInstance(app);
		listener.initialize(app, "key-1", "app-1", "api-1", SdkUtils.newMessageId(), Api.getDeviceId(app),
				Api.getUserId(app), Api.getAndroidId(app), true);
		listener.startTimer();
		listener.trackEvent("Example_Event", null, 1, 0);
		listener.stopTimer();
		GcmRegistrar.getInstance(app).register(false);
		// Registration finishes asynchronously, so waitFor idles the main looper until a push
		// token is stored, for at most 10 s.
		waitFor(() -> Api.isDeviceRegistered(app));

		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		// The "from" extra is set to the registrar's sender id.
		push.putExtra("from", GcmRegistrar.senderId);
		push.putExtra("message", "{\"pushtype\":\"direct\",\"content\":{\"title\":\"Welcome\","
				+ "\"message\":\"Thanks for trying the SDK\",\"rfor\":\"exturl\",\"exturl\":\"https://shop.example\"}}");
		Robolectric.buildService(SdkGcmListenerService.class, push).create().startCommand(0, 1);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// get(0) assumes the service posted at least one notification, and otherwise it throws.
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		System.out.println("notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
				+ " / " + notification.extras.getString(Notification.EXTRA_TEXT));
		notification.contentIntent.send();
		// Idling the main looper lets the broadcast sent by the tap's PendingIntent be delivered
		// before the next started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("tap opened: " + shadowOf(app).getNextStartedActivity());

		// Draining the serial executor first means the requests queued so far have been sent
		// before the stub server's log is read.
		drainBackground();
		for (Request request : server.requests()) {
			// Bodies are URL-decoded for printing, since form bodies carry URL-encoded fields and
			// event JSON.
			System.out.println("received " + request.path + " " + URLDecoder.decode(request.body, "UTF-8"));
		}
	}
}
