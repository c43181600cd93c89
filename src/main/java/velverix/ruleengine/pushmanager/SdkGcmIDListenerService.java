/*
 * Responds to GCM instance-id token refreshes by restoring SDK state, then forcing a full
 * re-registration through GcmRegistrar. The Context overload does the same for callers that supply
 * their own context.
 */
package velverix.ruleengine.pushmanager;

import android.content.Context;

import com.google.android.gms.iid.InstanceIDListenerService;

import velverix.activitysdk.Api;
import velverix.context.util.SdkUtils;

public class SdkGcmIDListenerService extends InstanceIDListenerService {

	@Override
	public void onTokenRefresh() {
		try {
			Api.handlePhoneRestartState(getApplicationContext());
		} catch (Exception ex) {
		}
		SdkUtils.log("Sdk - gcm token referesh Listener service");
		try {
			// true makes startRegistration fetch and save a new token even when one is already
			// stored.
			GcmRegistrar.getInstance(getApplicationContext()).register(true);
		} catch (Exception e) {
		}	
				
	}
	public void onTokenRefresh(Context context) {
		try {
			Api.handlePhoneRestartState(context);
		} catch (Exception ex) {
		}
		SdkUtils.log("Sdk - gcm onToken referesh Listener service");
		try {
			GcmRegistrar.getInstance(context).register(true);
		} catch (Exception e) {
		}	
		
	}
	

}
