/*
 * Handles the intent fired when a push notification or one of its buttons is used. The "For" extra
 * picks the path. ClickHandle reports a click, cancels the notification, sends a button response
 * for push buttons and then opens a target. DeleteHandle only reports a deletion. The target comes
 * from "RFor": "expand" stops there, and "exturl" opens a landing page, deep link or web url,
 * falling back to a campaign broadcast or the app. Any other value, or none, opens the app's
 * launch activity.
 */
package velverix.ruleengine.pushmanager;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import velverix.analytics.handler.CampaignEventDispatcher;
import velverix.network.model.data.campaign.CampaignType;
import velverix.ruleengine.campaign.CampaignResponseTask;

public class PushActionHandler {
	public void handleAction(Context context, Intent intent) {
		
		try {
			
			Bundle pushBundle = intent.getExtras();	
			// A null extras bundle throws inside the outer try, and the intent is then ignored.
			String forWhat = pushBundle.getString("For");
			if (forWhat == null || forWhat.isEmpty()) {
				return;
			} 
			String campId = pushBundle.getString("RuleId");
			if (forWhat.equalsIgnoreCase("ClickHandle")){
				
				if (campId != null && campId.length() > 0) {
					// The click is reported before any target opens, and only when a campaign id
					// is present.
					CampaignEventDispatcher.dispatch(CampaignType.CmpTypeClicked.getEventCode(),
							campId, null, context);
				}
				String target_for= pushBundle.getString("RFor");
				// Defaults to "" when absent, so the string calls on extUrl below do not meet a
				// null from a missing key.
				String extUrl=pushBundle.getString("ExtUrl", "");
				String extUrlType=pushBundle.getString("ExtTy");
				
				try {
					int notifId = pushBundle.getInt("NotifId");
					if (notifId != -1 || notifId > 0) {
						NotificationManager notificationMgr = (NotificationManager) context
								.getSystemService(Context.NOTIFICATION_SERVICE);
						notificationMgr.cancel(notifId);
						try {
							// ACTION_CLOSE_SYSTEM_DIALOGS collapses the notification shade after
							// the notification is cancelled.
							Intent it = new Intent(
									Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
							context.sendBroadcast(it);
						} catch (Exception ex) {
						}
					}
				} catch (Exception e) {
				}		

				try {
					int buttonId = pushBundle.getInt("ButtonId");
					if (buttonId != -1 || buttonId > 0) {
						CampaignType type = CampaignType.CmpPushTypeBtn1;
						// Ids 2001 to 2003 map to push buttons 1 to 3; any other id keeps the
						// button 1 default.
						switch (buttonId) {
						case 2001:
							type = CampaignType.CmpPushTypeBtn1;
							break;
						case 2002:
							type = CampaignType.CmpPushTypeBtn2;
							break;
						case 2003:
							type = CampaignType.CmpPushTypeBtn3;
							break;
						}
						String value = pushBundle.getString(
								"ButtonTxt");
						// A response is sent only with non-empty button text, as a one-element
						// list holding this campaign id.
						if (value != null && value.length() > 0) {
							ArrayList<String> list = new ArrayList<String>();
							list.add(campId);
							CampaignResponseTask responseTask = new CampaignResponseTask(
									context, list, type,
									value);
							
							if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
								responseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);// allow multiple task in parral
							}
							else{
								responseTask.execute();
							}
						}
					}

				} catch (Exception e) {
				}		
				

				if (target_for != null && !target_for.isEmpty()) {
					if (!target_for.equalsIgnoreCase("expand")) {
						if (target_for.equalsIgnoreCase("exturl")) {
						
							try {
								Intent i=null;
								if (extUrlType != null && extUrlType.length() > 0) {
						          // ExtTy "lp" and "dl" both build a view intent, "dl" setting the
						          // data again. Any other ExtTy value leaves i null, which leads
						          // to the broadcast branch.
						          if (extUrlType.equalsIgnoreCase("lp")) {
						        	  i = new Intent(Intent.ACTION_VIEW, Uri.parse(extUrl));
						        	  i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						          } else if (extUrlType.equalsIgnoreCase("dl")){
						        	  Uri uri=Uri.parse(extUrl);
						        	  i = new Intent(Intent.ACTION_VIEW,uri);
						        	  i.setData(uri);
						        	  i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						          }
								} else {
									// plain web url
									if (extUrl.startsWith("http://") || extUrl.startsWith("https://")) {
										i = new Intent(Intent.ACTION_VIEW, Uri.parse(extUrl));
										i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									} else {
										// check if there is any deep link is available then redirect to deep link on open
										if (extUrl != null && extUrl.length() > 0) {
											if (extUrl.contains("://")) {
												Uri uri=Uri.parse(extUrl);
									        	  i = new Intent(Intent.ACTION_VIEW,uri);
									        	  i.setData(uri);
									        	  i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											} 
										} 
									}
									
									
								}
								if (i != null) {
									try{
						    		context.startActivity(i);
									}catch (Exception e1) {
										try{
										// just for safe handlng appending http// at start 
										String url="http://"+extUrl;
							        	i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							        	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							            context.startActivity(i);
										}catch (Exception e2) {
										}
									}
								} else {
									
				            		// Sent only when some receiver is registered for this action;
				            		// the Exturl extra has every double-quote character removed.
				            		Intent sendIntent = new Intent();
				            		sendIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES); 
				            		sendIntent.setAction("com.velverix.CampaignEvent"); 
				            		sendIntent.putExtra("Clicked","True");
				            		sendIntent.putExtra("Exturl", extUrl.replaceAll("\\\"", ""));
				            		
				            		boolean isIntentSafe = false;

				            		try{
				            		PackageManager packageManager = context.getPackageManager();
				            		List receivers = packageManager.queryBroadcastReceivers(sendIntent, 0);
				            		isIntentSafe = receivers != null && receivers.size() > 0;
				            		}catch(Exception e){}
				            		
				            		if(isIntentSafe){
				            			context.sendBroadcast(sendIntent);
				            		}
				            		else{			 
				            			
				            			PackageManager manager = context.getPackageManager();
				            		    // With no receiver for the campaign event, the app's own
				            		    // launch activity opens instead.
				            		    Intent launchIntent = manager.getLaunchIntentForPackage(context.getPackageName());
				            		    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);			            		    
						        		context.startActivity(launchIntent);
				            		}
								}
					        		
							} catch (Exception e1) {
							}
							
						} else  {
							//open app 
							PackageManager manager = context.getPackageManager();
							Intent i = manager.getLaunchIntentForPackage(context
									.getPackageName());
							// RESET_TASK_IF_NEEDED brings an existing task to the front in its
							// reset state rather than stacking another launch.
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
							context.startActivity(i);
						}
					}

				} else {					
					//open app 
					PackageManager manager = context.getPackageManager();
					Intent i = manager.getLaunchIntentForPackage(context
							.getPackageName());
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					context.startActivity(i);
		}
	

			} else if (forWhat.equalsIgnoreCase("DeleteHandle")) {
				try {
					if (campId != null && campId.length() > 0) {
						// Only the deletion event is reported; nothing is opened or cancelled for
						// a deleted notification.
						CampaignEventDispatcher.dispatch(CampaignType.CmpTypeDeleted.getEventCode(),
								campId, null, context);
					}
				
				} catch (Exception e) {
				}
			} 
			
		} catch (Exception ex) {
		}

	}

}
