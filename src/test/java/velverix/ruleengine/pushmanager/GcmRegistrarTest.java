/*
 * Exercises GcmRegistrar and SdkGcmIDListenerService: which Play services state leads to a token,
 * which error broadcast goes out otherwise, and when a stored token is replaced. Tokens come from
 * InstanceID, which keeps one per sender and scope, so token() returns the same value the SDK
 * received. Registration is also expected to flush the requests queued through EventStore.
 */
package velverix.ruleengine.pushmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.gms.iid.InstanceID;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.Robolectric;

import velverix.SdkTestBase;
import velverix.activitysdk.ContextApplication;
import velverix.analytics.handler.EventStore;
import velverix.context.util.ContextValues;

public class GcmRegistrarTest extends SdkTestBase {

	private String token(String sender) throws Exception {
		// InstanceID makes a token the first time a sender and scope are asked for and keeps it,
		// so asking again after registration yields the SDK's token.
		return InstanceID.getInstance(app).getToken(sender, "GCM", null);
	}

	private int versionCode() throws Exception {
		return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
	}

	@Test
	public void tokenRefreshServiceRegistersAndSendsTheCache() throws Exception {
		installPlayServices(true);
		ContextValues.putString("gcmsenderid", "sender-9", app);
		new EventStore(app).addRequest("pending=1");
		Robolectric.buildService(SdkGcmIDListenerService.class,
				new Intent("com.google.android.gms.iid.InstanceID")).create().startCommand(0, 1);

		assertTrue(waitFor(() -> !server.requests().isEmpty()));
		// The queued request is expected to be the first thing posted after the refresh.
		assertEquals("pending=1", server.requests().get(0).body);
		assertNotNull(ContextApplication.appContext);
		String token = token("sender-9");
		assertEquals(token, ContextValues.getString("lastGCMRegisterId", app));
		assertEquals(versionCode(), ContextValues.getInt("lastPushAppVersion", app));
		// The topics are one for the app id and one for the app id plus the version code; a
		// TreeSet sorts them so the string is stable.
		assertEquals("[/topics/app-1, /topics/app-1/" + versionCode() + "]", new TreeSet<String>(
				app.getSharedPreferences("gms_pubsub", 0).getStringSet(token, null)).toString());
	}

	@Test
	public void storedTokenIsOnlyRefreshedUntilTheAppIsUpdated() throws Exception {
		installPlayServices(true);
		String token = token(GcmRegistrar.senderId);
		// An uppercased copy differs from the token InstanceID returns, so the asserts can tell
		// whether it was replaced.
		ContextValues.putString("lastGCMRegisterId", token.toUpperCase(), app);
		ContextValues.putInt("lastPushAppVersion", versionCode(), app);
		new EventStore(app).addRequest("first=1");
		GcmRegistrar.getInstance(app).register(false);
		assertTrue(waitFor(() -> server.requests().size() == 1));
		// With the version unchanged, the stored value is kept, though the queued request is still
		// sent.
		assertEquals(token.toUpperCase(), ContextValues.getString("lastGCMRegisterId", app));

		// A stored version that differs is expected to replace the stored value with the current
		// token.
		ContextValues.putInt("lastPushAppVersion", versionCode() + 1, app);
		new EventStore(app).addRequest("second=1");
		GcmRegistrar.getInstance(app).register(false);
		assertTrue(waitFor(() -> server.requests().size() == 2));
		assertEquals(token, ContextValues.getString("lastGCMRegisterId", app));
	}

	private List<String> errorEvents() {
		List<String> events = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ("com.velverix.ErrorEvent".equals(intent.getAction())) {
				events.add(intent.getStringExtra("EventType") + ":" + intent.getStringExtra("EventVal"));
			}
		}
		return events;
	}

	@Test
	public void missingPlayServicesSendsOneInstallErrorAndNoToken() throws Exception {
		// errorEventSent is static and outlives a test, so it is reset first; two register calls
		// must still yield one broadcast.
		GcmRegistrar.errorEventSent = false;
		GcmRegistrar.getInstance(app).register(false);
		GcmRegistrar.getInstance(app).register(true);
		assertEquals("[PlayService:InstallRequired]", errorEvents().toString());
		assertEquals("", ContextValues.getString("lastGCMRegisterId", app));
	}

	@Test
	public void disabledPlayServicesAsksToEnable() throws Exception {
		GcmRegistrar.errorEventSent = false;
		installPlayServices(false);
		GcmRegistrar.getInstance(app).register(false);
		assertEquals("[PlayService:EnableRequired]", errorEvents().toString());
	}
}
