/*
 * Acts on an incoming push message string. Fixed markers are checked first: campaign and module
 * updates must match exactly, ignoring case, while the rule, at-risk and funnel markers match as
 * case-sensitive prefixes. Any other text is parsed as JSON and may carry video-session recording
 * settings. Flags then pick one action, in order: a combined get request for rules, a forced
 * library version check, nothing more for video, or, for JSON whose pushtype is "direct", a
 * notification built from its content. The first non-null context given is also kept as the shared
 * application context.
 */
package velverix.ruleengine.pushmanager;

import android.content.Context;

import org.json.JSONObject;

import velverix.activitysdk.ContextApplication;
import velverix.analytics.video.VideoSessionState;
import velverix.context.counthandler.DataSyncReceiver;
import velverix.context.ui.PushNotificationBuilder;
import velverix.context.util.ContextValues;
import velverix.context.util.SdkUtils;
import velverix.jni.connector.ConnectorManager;

public class GcmMessageHandler {
	

	public void handleMessage(String msg, Context context) {
		try {
			// Only fills the shared context when it is still unset, so a later call never replaces
			// it.
			if (context != null
					&& ContextApplication.appContext == null) {
				ContextApplication.appContext = context;
			}
		} catch (Exception ex) {
		}
		
		try {
			// Null or empty messages end here before any flag or request is touched.
			if (msg == null || msg.isEmpty()) {
				// do not handle gcm message for NULL or Empty-
				return;
			} 
			SdkUtils.log("GCM handleIntent msg : " + msg);
			boolean reloadRule = false;
			boolean updateLib = false;
			boolean videoSession = false;

			String campaignUpdate = "#CAMPAIGNUPDATE";
			String tsRiskUpdate = "#ATRISK#";
			String funnelUpdate = "#FUNNEL#";
			String updateGetRules = "#getallrules#update#";
			String deleteGetRules = "#getallrules#delete#";

			String moduleUpdt = "#MODULEUPDATE";

			if (msg.equalsIgnoreCase(campaignUpdate)) {
				reloadRule = true;
			} else if (msg.startsWith(updateGetRules)) {
				reloadRule = true;
			} else if (msg.startsWith(deleteGetRules)) {
				reloadRule = true;
			} else if (msg.startsWith(tsRiskUpdate)) {
				reloadRule = true;
			} else if (msg.startsWith(funnelUpdate)) {
				reloadRule = true;
			} else if (msg.equalsIgnoreCase(moduleUpdt)) {
				updateLib = true;
			} else {
				
				try {
					// Text that is not JSON throws here and is ignored, leaving all flags false so
					// the direct-push branch below gets a second try.
					JSONObject jOb = new JSONObject(msg);
					if (jOb != null) {
						String msgType = jOb.optString("t");

						if (msgType != null && msgType.length() > 0) {
							if (msgType.equalsIgnoreCase("video")) {
								videoSession = true;
								boolean state = jOb.optBoolean("s");
								// optString gives an empty string rather than null for a missing
								// key and optBoolean gives false, so the settings are stored
								// whenever the type is video.
								String quality = jOb
										.optString("q");
								boolean hover = jOb
										.optBoolean("h");
								if ( quality != null) {
									// The three values are persisted, and state and hover are also
									// mirrored into the static VideoSessionState fields for the
									// running process.
									ContextValues.putBoolean("videoSessionRecordState",
											state, context);
									ContextValues
											.putString(
													"videoSessionRecordQuality",
													quality, context);
									ContextValues.putBoolean(
											"videoSessionRecordHover", hover,
													context);
									VideoSessionState.recordState = state;
									VideoSessionState.recordHover = hover;
								}
							}
						}
					}
				} catch (Exception e) {
				}
			}

			
			SdkUtils.log("GCM handleIntent gather Rule : " + reloadRule);
			// At most one flag is set by the chain above, so this if-else runs exactly one action.
			if (reloadRule) {
				DataSyncReceiver.doCombineGetRequest(context);
			} else if (updateLib) {
				// try update sdk modules
				ConnectorManager manager = ConnectorManager
						.getInstance(context);
				manager.forceLibVersionCheck();
			}  else if (videoSession) {
				// video session settings were already stored above
			} else {
	
				try {
					// A missing pushtype makes getString throw, which the catch absorbs, so no
					// notification is shown.
					JSONObject jOb = new JSONObject(msg);
					String pushType = jOb.getString("pushtype");
					if (pushType.equalsIgnoreCase("direct")) {
						// show the pushed content directly
						PushNotificationBuilder uiBuilder = new PushNotificationBuilder();
						String campid = "";
						String messageid = "";
						String content = jOb.getJSONObject("content").toString();
						// The notification is built with empty campaign and message ids and 0 as
						// the last argument.
						uiBuilder.build(context,campid, content, messageid, 0);
					}
				} catch (Exception e) {
					
				}
			}

		} catch (Exception e) {
			
		}
	}
}
