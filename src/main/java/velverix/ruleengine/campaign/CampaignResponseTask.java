/*
 * Builds a campaign response and posts it to the bulk response endpoint, or stores it in the local
 * cache for later, on a background thread. One constructor takes button text for button-style
 * responses. The other takes a prebuilt JSON data array for the data type. doInBackground calls
 * buildAndSend, which reads app credentials from manifest metadata, appends device and SDK
 * parameters, and URL-encodes a JSON "args" object ahead of them. The payload is posted when the
 * device is registered; a non-200 response or an unregistered device sends the same payload to
 * cacheRequest, and all exceptions are swallowed.
 */
package velverix.ruleengine.campaign;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.analytics.handler.DeviceInfo;
import velverix.context.cache.CacheDatabase;
import velverix.context.cache.CacheEntry;
import velverix.context.util.SdkUtils;
import velverix.network.http.HttpRequest;
import velverix.network.model.data.campaign.CampaignType;
import velverix.network.model.data.report.ReportType;
import velverix.network.model.data.request.RequestUrlType;

public class CampaignResponseTask extends
		AsyncTask<Void, Void, Void> {
	/**
	 * One data entry is built per id for every type except the data type, which ignores this list.
	 */
	ArrayList<String> campIds=null;

	CampaignType actionType=null;
	/**
	 * Left empty by the data-array constructor, where only dataArray is sent.
	 */
	String buttonText="";
	JSONArray dataArray=null;
	Context context=null;


	public CampaignResponseTask(Context context,ArrayList<String> campIds,CampaignType actionType,String buttonText) {
		this.context=context;
		this.campIds=campIds;	
		this.actionType=actionType;		
		this.buttonText=buttonText;
	}
	
	public CampaignResponseTask(Context context,ArrayList<String> campIds,CampaignType actionType,JSONArray dataArray) {
		this.context=context;
		this.campIds=campIds;	
		this.actionType=actionType;		
		this.buttonText="";
		this.dataArray=dataArray;
	}

	protected Void buildAndSend(Void... params) {
		
		try {
			
			// Any value not read before an exception stays an empty string; a key absent from the
			// metadata yields null, which StringBuilder appends as the text "null".
			String appId = "", apiKey = "", appKey = "";	
			String serverUrl ="";
			String postData = "";
		
			
			try {
				Bundle metaData = SdkUtils.getAppInfo(context).metaData;				
				appId = metaData
						.getString("com.velverix.analytics.appid");
				apiKey = metaData
						.getString("com.velverix.analytics.apikey");
				appKey = metaData
						.getString("com.velverix.analytics.appkey");
			} catch (Exception e) {
			}

		
			 serverUrl ="https://api.campaign-sdk.example/i/V1/campaigns/bulkResponse?";
			// Every parameter starts with "&" because the builder is appended straight after the
			// "args=..." pair to form one form-encoded body.
			StringBuilder builder=new StringBuilder("");
			builder.append("&app_key=").append(appKey);
			builder.append("&app_id=").append(appId);
			builder.append("&api_key=").append(apiKey);
			
			// Seconds since the epoch, truncated; for example 12,345,678 ms becomes 12345.678 and
			// then 12345.
			long currTimeStamp = (long)(System.currentTimeMillis()/1000.0);
			
			builder.append("&timestamp=").append(currTimeStamp);
			builder.append("&device_id=").append(Api.getDeviceId(context));
			builder.append("&appuserid=").append(Api.getUserId(context));
			builder.append("&android_id=").append(Api.getAndroidId(context));
			builder.append("&childAppId=").append(ContextSdk.getChildId(context));
			builder.append("&metrics=").append(
					DeviceInfo.getMetrics(context, true));
			builder.append("&sdk_version=").append("SDK_v2.2.4");
			int sdkVer = 224;
			builder.append("&sdk_i_version=").append(sdkVer);
			builder.append("&message_id=").append(SdkUtils.newMessageId());

			JSONObject args = new JSONObject();
			try {
				// Current offset from UTC in seconds, daylight saving included; a zone at UTC+5:30
				// gives 19,800,000 ms, so 19800.
				int timeZone = TimeZone.getDefault().getOffset(
						System.currentTimeMillis())
						/ 1000;
				args.put("_tz",timeZone);
			
				// The data type sends the caller's prebuilt data array as it is. Every other type
				// builds one entry per campaign id, each holding a single response whose qid is
				// the type value.
				if (actionType.getValue() == CampaignType.CmpTypeData.getValue()) {
					args.put("data", dataArray);
				} else {
					JSONArray data = new JSONArray();
					for (String campId : campIds) {
						JSONObject campaign = new JSONObject();
						campaign.put("campid", campId);
						JSONObject answer = new JSONObject();
						JSONArray response = new JSONArray();
						int requestType = actionType.getValue();
						// The button types, push buttons 1 to 3 included, report the button text;
						// any other type reports the type's name as the value.
						if (requestType == CampaignType.CmpTypeButton.getValue()) {
							answer.put("value", buttonText);
						} else if (requestType == CampaignType.CmpPushTypeBtn1.getValue()
								|| requestType == CampaignType.CmpPushTypeBtn2.getValue()
								|| requestType == CampaignType.CmpPushTypeBtn3.getValue()) {
							answer.put("value", buttonText);
						} else {
							answer.put("value", actionType.toString());
						}

						// Sent as an empty string for every id; qid carries the type's integer
						// value.
						answer.put("extra", "");
						answer.put("qid", requestType);
						response.put(answer);
						campaign.put("response", response);
						data.put(campaign);
					}
					args.put("data", data);
				}
			} catch (Exception e) {
			}

			try {
				// Only the JSON is URL-encoded; the builder's parameters follow exactly as
				// appended. If encoding throws, postData stays empty and that empty payload is
				// what gets sent or cached.
				postData = "args=" + URLEncoder.encode(args.toString(), "UTF-8") + builder;
			} catch (Exception e) {
			}
		
			// cache the request when the device is not registered or the call fails
			
			if (Api.isDeviceRegistered(context)) {
					HttpRequest request = new HttpRequest(context);
					request.send(serverUrl, postData, true);
					int responseCode = request.getResponseCode();
					// Any status other than exactly 200 keeps the payload by caching it instead of
					// dropping it.
					if (responseCode != 200) {
						cacheRequest(postData);
					}
			} else {
				cacheRequest(postData);
			}
			
			
		} catch (Exception e) {
		}
		
		return null;
	}
	
	/**
	 * Stores the form-encoded payload in the cached API calls table with a seconds timestamp, the
	 * GET url type value and the campaign report type value. An exception from the database is
	 * swallowed, so the response is then lost.
	 */
	private void cacheRequest(String postData){
		try {
			CacheDatabase database = CacheDatabase.getInstance(context);
			CacheEntry entry = new CacheEntry();
			entry.setTimestamp(System.currentTimeMillis() / 1000);
			entry.setTableName(CacheDatabase.CacheTable.ECachedApiCallsTbl
					.toString());
			entry.setUrlType(RequestUrlType.GET_UrlType.getValue());
			entry.setReportType(ReportType.CMP_REPORTAPI.getValue());
			entry.setPayload(postData);
			database.insert(entry);
		} catch (Exception e) {
		}

	}

	/**
	 * AsyncTask runs this on a worker thread, so the blocking HTTP call and database insert stay
	 * off the main thread.
	 */
	@Override
	protected Void doInBackground(Void... params) {
		return buildAndSend(params);
	}
}
