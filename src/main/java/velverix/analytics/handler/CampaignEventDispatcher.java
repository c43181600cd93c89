package velverix.analytics.handler;

import android.content.Context;

import java.util.Map;

/**
 * Records a campaign's event, such as a click or a dismissal, as an analytics event.
 */
public class CampaignEventDispatcher {

	public static void dispatch(String eventCode, String campId, Map<String, String> segmentation,
			Context context) {
		// Every call records exactly one event; nothing is filtered here.
		SessionListener.getInstance(context).trackEventWithCampaign(eventCode, campId,
				segmentation, 1, 0);
	}
}
