/*
 * Parses the content JSON, makes sure a notification channel exists on Android O and later, and
 * posts a notification under the given id. Its tap, its dismissal and up to three action buttons
 * each get their own PendingIntent from actionIntent. Any parsing or posting error is caught and
 * logged, and then no notification is shown.
 */
package velverix.context.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.context.util.SdkUtils;
import velverix.ruleengine.pushmanager.PushActionReceiver;

/**
 * Shows a push notification from its content JSON: "title", "message", the target fields
 * "rfor", "exturl" and "extty", and up to three "buttons". Its tap, its dismissal and each button
 * reach PushActionReceiver.
 */
public class PushNotificationBuilder {
	private static final String CHANNEL_ID = "velverix_push";

	public void build(Context context, String campid, String content, String messageid, int id) {
		try {
			JSONObject json = new JSONObject(content);
			NotificationManager manager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification.Builder builder;
			// Creating a channel whose id already exists does not fail, so this can run on every
			// build.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Campaigns",
						NotificationManager.IMPORTANCE_DEFAULT));
				builder = new Notification.Builder(context, CHANNEL_ID);
			} else {
				builder = new Notification.Builder(context);
			}
			builder.setSmallIcon(context.getApplicationInfo().icon)
					.setContentTitle(json.optString("title"))
					.setContentText(json.optString("message"))
					.setAutoCancel(true)
					.setContentIntent(actionIntent(context, campid, json, id, "ClickHandle", 0, null))
					.setDeleteIntent(actionIntent(context, campid, json, id, "DeleteHandle", 0, null));
			JSONArray buttons = json.optJSONArray("buttons");
			// Buttons past the third are ignored, and a missing or non-array "buttons" gives null,
			// so no actions are added.
			for (int i = 0; buttons != null && i < buttons.length() && i < 3; i++) {
				String text = buttons.getString(i);
				builder.addAction(0, text, actionIntent(context, campid, json, id, "ClickHandle", i + 1, text));
			}
			manager.notify(id, builder.build());
		} catch (Exception e) {
			SdkUtils.log("Push notification not shown : " + e);
		}
	}

	/**
	 * Button 1 to 3 carries ButtonId 2001 to 2003 and its text; 0 is the tap or dismissal.
	 */
	private PendingIntent actionIntent(Context context, String campid, JSONObject content, int id,
			String forWhat, int button, String buttonText) {
		Intent intent = new Intent(context, PushActionReceiver.class);
		intent.putExtra("For", forWhat);
		intent.putExtra("RuleId", campid);
		intent.putExtra("NotifId", id);
		// optString with a null default leaves the extra null when the field is absent.
		intent.putExtra("RFor", content.optString("rfor", null));
		intent.putExtra("ExtUrl", content.optString("exturl", null));
		intent.putExtra("ExtTy", content.optString("extty", null));
		if (button > 0) {
			intent.putExtra("ButtonId", 2000 + button);
			intent.putExtra("ButtonTxt", buttonText);
		}
		// Request codes keep each intent of one notification distinct, so FLAG_UPDATE_CURRENT
		// never overwrites one with another's extras. For id 7 the tap is 35, the buttons are 36
		// to 38 and the dismissal is 39, and every id has its own block of five codes.
		int requestCode = id * 5 + (forWhat.equals("DeleteHandle") ? 4 : button);
		return PendingIntent.getBroadcast(context, requestCode, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}
