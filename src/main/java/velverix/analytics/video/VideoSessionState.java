package velverix.analytics.video;

/**
 * Video session recording settings in force, as last pushed by the server.
 */
public class VideoSessionState {
	/**
	 * Static, so the settings are shared across the process and go back to false when it restarts.
	 */
	public static boolean recordState = false;
	public static boolean recordHover = false;
}
