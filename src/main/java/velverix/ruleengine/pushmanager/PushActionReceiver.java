package velverix.ruleengine.pushmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import velverix.activitysdk.Api;

/**
 * Receives a push notification's tap, button or dismissal and hands it to PushActionHandler.
 */
public class PushActionReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// A broadcast can start a fresh process, so the SDK is set up first. A failure there
			// still lets the action be handled.
			Api.handlePhoneRestartState(context);
		} catch (Exception ex) {
		}
		new PushActionHandler().handleAction(context, intent);
	}
}
