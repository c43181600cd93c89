package velverix.context.cache;

/**
 * One cached request: the body to send later, what it reports and when it was stored.
 */
public class CacheEntry {
	/**
	 * Package-private so that CacheDatabase can read and fill these directly; other packages use
	 * the accessors.
	 */
	long id;
	long timestamp;
	String tableName;
	int urlType;
	int reportType;
	String payload;

	public long getId() {
		return id;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public void setUrlType(int urlType) {
		this.urlType = urlType;
	}

	public int getReportType() {
		return reportType;
	}

	public void setReportType(int reportType) {
		this.reportType = reportType;
	}

	public String getPayload() {
		return payload;
	}

	public void setPayload(String payload) {
		this.payload = payload;
	}
}
