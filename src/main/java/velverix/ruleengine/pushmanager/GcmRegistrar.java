/*
 * Registers the device for Google Cloud Messaging and keeps the resulting token and app version
 * code in ContextValues. getInstance hands out one shared instance and replaces its context on
 * every call. register first checks Play Services. It then starts a RegisterTask that does a full
 * registration when no usable token is stored or one is forced, or otherwise a refresh that saves
 * the token only if it changed. The task fetches a token, subscribes it to an app topic and an
 * app-version topic, and saves it. On the main thread it then triggers a combined put request, or
 * after an error schedules a full registration again five minutes later.
 */
package velverix.ruleengine.pushmanager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;

import java.util.Timer;
import java.util.TimerTask;

import velverix.activitysdk.ContextSdk;
import velverix.context.counthandler.DataSyncReceiver;
import velverix.context.util.ContextValues;
import velverix.context.util.SdkUtils;

public class GcmRegistrar {
	
	private Context context = null;

	/**
	 * Static, so the Play Services error broadcast goes out at most once per process.
	 */
	public static boolean errorEventSent = false;
	/**
	 * Used only when no "gcmsenderid" value is stored in ContextValues.
	 */
	public static String senderId="YOUR_GCM_SENDER_ID";
	public static boolean forceRegister = false;
	private static GcmRegistrar instance = null;
	private GcmRegistrar() {}
	
	private ConnectivityManager connectivityManager = null;
	
	/**
	 * Each call overwrites the shared context, so later tasks use whichever context was passed
	 * last.
	 */
	public static GcmRegistrar getInstance(Context context) {
		if (instance == null) {
			instance = new GcmRegistrar();
		} 
		instance.context = context;
		return instance;
	} 
	
	public void setForceRegister(boolean isForceRegister) {
		forceRegister = isForceRegister;
	}

	public void register(boolean onStartOrFCMRegister) {
		try {
			startRegistration(onStartOrFCMRegister);
		} catch (Exception e) {
		}
	}

	public void reset() {
	} 
	
	private void startRegistration(boolean forceRegisterOnStart) { 
		
		try {
			// Without available Play Services no task is started.
			if (!checkPlayServices()) {
				return;
			}
 			// first get info from saved preference if any gcm registration happened before or not 
 			String lastRegId = getStoredRegId(context);
 			
 			// if not stored or gcm Tocken referesh call
 			
 			if (lastRegId.isEmpty() || forceRegisterOnStart) {
 				try {

					RegisterTask r =new RegisterTask("GCM");
					// executeOnExecutor exists only from API 11, so older devices fall back to the
					// default execute().
					if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
						r.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);// allow multiple task in parral
					}
					else{
						r.execute();
					}
 				} catch (Exception e) {}
 			} else {
				// device already registered, only refresh the stored token if it changed
 				try {
					// Refresh-only: the token is still fetched and subscribed, but it is saved
					// only when it differs from the stored one.
					RegisterTask r=new RegisterTask("GCM",true);
					if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
						r.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);// allow multiple task in parral
					}
					else{
						r.execute();
					}
 				} catch (Exception e1) {
 				}
 			}		
		} catch (Exception e) {
		}

	}

	/**
	 * Returns true only for SUCCESS. For the four resolvable codes listed it sends one labelled
	 * error broadcast and returns false. Any other code also gives false, while an exception
	 * during the check itself returns true and lets registration go ahead.
	 */
	private boolean checkPlayServices() {
		try {
			// Check device for Play Services APK. 
			
			GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
			int resultCode = apiAvailability.isGooglePlayServicesAvailable(context);
			if(resultCode == ConnectionResult.SUCCESS){
				return true;
			}
			else{
				SdkUtils.log("PlayService error : " + resultCode +" , " + apiAvailability.isUserResolvableError(resultCode));
				if(apiAvailability.isUserResolvableError(resultCode)){
					boolean res = false;
					String playError ="";
					if (resultCode == ConnectionResult.SERVICE_MISSING) {
						 res = true;
						 playError = "InstallRequired";
					} else if (resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED){
						 res = true;
						 playError = "UpdateRequired";
					} else if (resultCode == ConnectionResult.SERVICE_DISABLED){
						 res = true;
						 playError = "EnableRequired";
					} else if (resultCode == ConnectionResult.SERVICE_INVALID){
						 res = true;
						 playError = "ReInstallRequired";
					}
					
					if (!res) {
							return false;
					} else {
						if (!errorEventSent) {
							errorEventSent = true;
							Intent intent = new Intent();
		            		// FLAG_INCLUDE_STOPPED_PACKAGES lets receivers in apps that are in the
		            		// stopped state get the broadcast too.
		            		intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES); 
		            		intent.setAction("com.velverix.ErrorEvent"); 
		            		intent.putExtra("EventType","PlayService");
		            		intent.putExtra("EventVal", playError);
		            		context.sendBroadcast(intent);
						}
						return false;
					}
				}
				else return false;
			}
		} catch (Exception e) {
			return true;
		}
	}
	

	class RegisterTask extends AsyncTask<String, String, String> {

		/**
		 * Only "GCM" does any work; any other mode skips the fetch and reports success.
		 */
		private String mode = "";
		private boolean refreshOnly = false;

		public RegisterTask(String mode) {
			this.mode = mode;
		}

		public RegisterTask(String mode, boolean refreshOnly) {
			this.mode = mode;
			this.refreshOnly = refreshOnly;
		}
		protected String registerInBackground(String... msgs) {
			String msg = "";
			try {
				msg = "Device registered";
				if (mode.equalsIgnoreCase("GCM")) {
					try {
						
					
						String token = fetchToken();
						// A null or empty token skips subscribing and saving, but msg stays
						// "Device registered", so the put request still follows.
						if (token != null && !token.isEmpty()) {
							
							// subscribe  token
							
							subscribeTopics(token);
							
							// Persist the regID - so we don't need to register again.
							if (refreshOnly) {
								String stoken = getStoredRegId(context);
								// The comparison ignores case, so a token differing only in letter
								// case is not saved again.
								if (!token.equalsIgnoreCase(stoken)) {
									saveRegistration(context, token);
								}
							} else {
								// save it any way ..
								saveRegistration(context, token);
							}
							
						
						}
					} catch (Exception e) {
						msg = "gcm Error :" + e.getMessage();
					}
				}
			} catch (Exception ex) {
				// Failures here and in the inner try, a failed token fetch included, produce the
				// "Error :" text, which schedules a retry instead of the sync.
				msg = "gcm Error :" + ex.getMessage();
			}

			return msg;
		}

		/**
		 * Called from onPostExecute on the main thread with the text returned by
		 * registerInBackground.
		 */
		protected void onRegistrationResult(String msg) {
			
			try {
				if (msg.contains("Error :")) {
					// retry the registration after five minutes
					Timer actionTimer = new Timer();
					TimerTask retryTask = new TimerTask() {
						public void run() {
							// The retry is always a full registration, since refreshOnly keeps its
							// default false even when the failed task was refresh-only.
							RegisterTask r =new RegisterTask(mode);
							if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
								r.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);// allow multiple task in parral
							}
							else{
								r.execute();
							}
						}
					};
					// 5 * 60 * 1000 = 300,000 ms.
					actionTimer.schedule(retryTask, 5 * 60 * 1000);

				} else {
					 // send perio data
					DataSyncReceiver.doCombinePutRequest(context);
				}
			} catch (Exception e) {
			}
		}

		

		private String fetchToken() {
			String token="";
			try {
				String senderKey = ContextValues.getString("gcmsenderid", context);
				if(senderKey==null || senderKey.length()<=0){
					senderKey = senderId;
				}
				InstanceID instanceID = InstanceID.getInstance(context);
				// A blocking network call, which is why it runs inside the task's background
				// method.
				token = instanceID.getToken(senderKey, "GCM", null);				
				SdkUtils.log("GCM senderId : "+senderKey+" , token received : " + (token != null));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
        // A failure is passed on; callers skip both empty and null tokens.
        return token;
		}

		private void subscribeTopics(String token) {
			try {
				GcmPubSub pubSub = GcmPubSub.getInstance(context);
				// Subscribes to "/topics/<appId>" and "/topics/<appId>/<versionCode>", for example
				// "/topics/<appId>/42". Failures are swallowed, so registration still reports
				// success.
				pubSub.subscribe(token, "/topics/" + new ContextSdk(context).getAppId(),	null);			
				pubSub.subscribe(token, "/topics/" + new ContextSdk(context).getAppId() + "/" + getAppVersion(context), null);
			} catch (Exception ex) {
			}
		}
		
		/**
		 * The version code is saved alongside the token so getStoredRegId can discard the token
		 * after an app update. Both values are written through the outer registrar's context.
		 */
		private void saveRegistration(Context context, String token) {
			try {
				int appVersion = getAppVersion(context);							
				ContextValues.putString("lastGCMRegisterId", token,
						GcmRegistrar.this.context);
				ContextValues.putInt("lastPushAppVersion", appVersion, GcmRegistrar.this.context);
			} catch (Exception e) {

			}
		}

		@Override
		protected void onPostExecute(String result) {
			onRegistrationResult(result);
		}

		@Override
		protected String doInBackground(String... params) {
			return registerInBackground(params);
		}
	}

	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			// versionCode of the installed package; a package that cannot be found gives 0.
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/**
	 * For example, a token saved at version 41 read back under version 42 gives "" and so forces a
	 * full registration. On an exception, whatever token was read so far is returned.
	 */
	private String getStoredRegId(Context context) {
		String registrationId = "";
		try {
			registrationId = ContextValues.getString(
					"lastGCMRegisterId", this.context);
			if (registrationId.isEmpty()) {
				return "";
			}
			int lastPushAppVersion = ContextValues.getInt(
					"lastPushAppVersion", this.context);
			int currentAppVersion = getAppVersion(context);

			if (lastPushAppVersion == currentAppVersion)
				return registrationId;
			else
				return "";

		} catch (Exception e) {
		} 
		return registrationId;
	}

	

}
