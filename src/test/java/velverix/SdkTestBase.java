/*
 * Sets up each Robolectric run as a host app with a stub server, manifest meta-data naming the
 * app's ids and that server, and a cleared ContextApplication.appContext. Helpers let tests wait
 * for the serial background executor and for conditions checked on the main looper.
 */
package velverix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;
import velverix.activitysdk.ContextApplication;

/**
 * The host app's part: the server stand-in, and the app's meta-data pointing the SDK at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
	protected Application app;
	protected StubServer server;

	@Before
	public void startHost() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = new StubServer(0);
		setServer(server.url());
		// appContext is static and so outlives a single test. If it stayed set,
		// Api.handlePhoneRestartState would return early and skip initialising.
		ContextApplication.appContext = null;
	}

	@After
	public void stopHost() throws InterruptedException {
		drainBackground();
		server.stop();
	}

	protected void setServer(String url) {
		Bundle metaData = new Bundle();
		metaData.putString("com.velverix.analytics.appid", "app-1");
		metaData.putString("com.velverix.analytics.apikey", "api-1");
		metaData.putString("com.velverix.analytics.appkey", "key-1");
		// Naming the stub here makes HttpRequest swap the built-in host prefix of each URL for it.
		metaData.putString("com.velverix.analytics.server", url);
		// The meta-data goes into the shadow package manager's stored info, which
		// SdkUtils.getAppInfo reads back with GET_META_DATA.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData = metaData;
	}

	protected void installPlayServices(boolean enabled) {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.google.android.gms";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		// The enabled flag lets a test install Play Services either usable or disabled.
		info.applicationInfo.enabled = enabled;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/** Waits for what the SDK has queued on the background executor so far. */
	protected static void drainBackground() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks one at a time in order, so the countdown runs only after
		// every task queued before it. await gives up after 10 s, and its result is not checked.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await(10, TimeUnit.SECONDS);
	}

	/** Runs the main looper until the condition holds, for at most 10 s. */
	protected static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms and idles the main looper each time, so posted callbacks run before
		// the condition is checked. It returns false when the 10 s run out.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
		}
		return false;
	}
}
