package velverix.context.counthandler;

import android.content.Context;
import android.os.AsyncTask;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.context.cache.CacheDatabase;
import velverix.context.cache.CacheEntry;
import velverix.context.util.ContextValues;
import velverix.network.http.HttpRequest;
import velverix.network.model.data.report.ReportType;

/**
 * Sends the cached requests and fetches the campaign rules, off the calling thread.
 */
public class DataSyncReceiver {

	/**
	 * Sends every cached request, oldest first, to the path of its report type. Each one the
	 * server answers with 200 is deleted; the rest stay for the next call.
	 */
	public static void doCombinePutRequest(final Context context) {
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			public void run() {
				try {
					CacheDatabase database = CacheDatabase.getInstance(context);
					for (CacheEntry entry : database.getEntries(CacheDatabase.CacheTable.ECachedApiCallsTbl)) {
						// An entry whose report type matches no ReportType is never sent or
						// deleted, so it stays in the table.
						for (ReportType type : ReportType.values()) {
							if (type.getValue() == entry.getReportType()) {
								HttpRequest request = new HttpRequest(context);
								// Always sent as a form body, which is how EventStore and
								// SessionTracker keep payloads.
								request.send(HttpRequest.SERVER + type.getPath(), entry.getPayload(), true);
								if (request.getResponseCode() == 200) {
									// The entries were read into a list first, so deleting rows
									// here does not disturb the loop.
									database.delete(CacheDatabase.CacheTable.ECachedApiCallsTbl, entry.getId());
								}
							}
						}
					}
				} catch (Exception e) {
					// An exception ends this pass; entries not yet reached wait for the next call.
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Asks the server for the app's campaign rules and stores them under "campaignRules".
	 */
	public static void doCombineGetRequest(final Context context) {
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			public void run() {
				HttpRequest request = new HttpRequest(context);
				request.send(HttpRequest.SERVER + "/i/V1/campaigns/getallrules?",
						"app_id=" + new ContextSdk(context).getAppId() + "&device_id="
								+ Api.getDeviceId(context) + "&android_id=" + Api.getAndroidId(context),
						true);
				if (request.getResponseCode() == 200) {
					// The raw response is stored as it is. A failed request leaves the previous
					// rules in place.
					ContextValues.putString("campaignRules", request.getResponse(), context);
				}
			}
		});
	}
}
