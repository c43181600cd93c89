package velverix.analytics.handler;

import java.util.Map;

/**
 * One analytics event as SessionListener records it.
 */
public class Event {
	/**
	 * Plain holder: every field is public and nothing is checked when it is set.
	 */
	public String key;
	public Map<String, String> segmentation;
	public long timestamp;
	public long mtimestamp;
	public String campaignId;
	public String appId;
	public int duration;
}
