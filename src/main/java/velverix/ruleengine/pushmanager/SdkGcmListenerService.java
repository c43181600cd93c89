/*
 * Takes incoming GCM messages and passes their "message" extra to a new GcmMessageHandler. There
 * are three entry points: the service callback, an overload that takes an explicit context, and
 * onReceive for a c2dm RECEIVE intent. Each first calls Api.handlePhoneRestartState, ignoring its
 * failures, so a message is still handled when that call throws.
 */
package velverix.ruleengine.pushmanager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

import velverix.activitysdk.Api;
import velverix.context.util.SdkUtils;

public class SdkGcmListenerService extends GcmListenerService {
	
	@Override
	public void onMessageReceived(String from, Bundle data) {
		// If the extra is absent, getString gives null, which handleMessage drops early just like
		// an empty message.
		String message = ""; 
		try {
			message = data.getString("message"); 
		} catch(Exception ex) {}
		try {
			Api.handlePhoneRestartState(getApplicationContext());
		} catch (Exception ex) {
		}
		try {
			SdkUtils.log("GCM message received : " + from +" , "+ message);
			new GcmMessageHandler().handleMessage(message, getApplicationContext());
		} catch (Exception e) {
		}
	}

	public void onMessageReceived(String from, Bundle data, Context context) {
		try {
			Api.handlePhoneRestartState(context);
		} catch (Exception ex) {
		}
		try {
			String message = data.getString("message"); 
			SdkUtils.log("GCM message received with context: " + from +" , "+ message);
			new GcmMessageHandler().handleMessage(message, context);
		} catch (Exception e) {
		}

	}
	
	public void onReceive(Context context, Intent intent) {
		try {
			Api.handlePhoneRestartState(context);
		} catch (Exception ex) {
		}
		try {
			SdkUtils.log("GCM message onReceive : " + intent.getAction());
			// Intents with any other action are ignored; a null action throws here and the catch
			// absorbs it.
			if (intent.getAction().equalsIgnoreCase("com.google.android.c2dm.intent.RECEIVE")) {
				Bundle data = intent.getExtras();
				String from = data.getString("from"); 
				String message = data.getString("message"); 
				SdkUtils.log("GCM message onReceive : " + from +" , "+ message);				
				new GcmMessageHandler().handleMessage(message, context);
			}
		} catch (Exception ex) {
		}
	}
}
