package velverix.analytics.handler;

import android.content.Context;

import velverix.context.cache.CacheDatabase;
import velverix.context.cache.CacheEntry;
import velverix.network.model.data.report.ReportType;
import velverix.network.model.data.request.RequestUrlType;

/**
 * Keeps analytics request bodies that the server did not take, in the cache table that
 * DataSyncReceiver sends from later.
 */
public class EventStore {
	private Context context = null;

	public EventStore(Context context) {
		this.context = context;
	}

	public void addRequest(String postData) {
		try {
			CacheEntry entry = new CacheEntry();
			// Seconds since the epoch, the same unit as the timestamp field of the request itself.
			entry.setTimestamp(System.currentTimeMillis() / 1000);
			entry.setTableName(CacheDatabase.CacheTable.ECachedApiCallsTbl.toString());
			// Stored with report type ANALYTICS_REPORTAPI, so DataSyncReceiver resends it to the
			// "/i?" path as a form body.
			entry.setUrlType(RequestUrlType.GET_UrlType.getValue());
			entry.setReportType(ReportType.ANALYTICS_REPORTAPI.getValue());
			entry.setPayload(postData);
			CacheDatabase.getInstance(context).insert(entry);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
