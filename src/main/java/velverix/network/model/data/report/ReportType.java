package velverix.network.model.data.report;

/**
 * What a cached request reports, and the server path it is sent to.
 */
public enum ReportType {
	/**
	 * The value is what CacheDatabase stores in reportType, and DataSyncReceiver maps it back here
	 * to pick the path.
	 */
	ANALYTICS_REPORTAPI(1, "/i?"),
	CMP_REPORTAPI(2, "/i/V1/campaigns/bulkResponse?");

	private final int value;
	private final String path;

	ReportType(int value, String path) {
		this.value = value;
		this.path = path;
	}

	public int getValue() {
		return value;
	}

	public String getPath() {
		return path;
	}
}
