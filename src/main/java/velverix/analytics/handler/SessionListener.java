/*
 * Keeps one shared SessionListener that times app sessions and turns analytics events into
 * payloads for a SessionTracker. initialize hands the tracker its keys, context and an EventStore.
 * startTimer begins a session and schedules a tick that reports whole elapsed seconds, and
 * stopTimer cancels the tick and reports what is left as the session end. Fractions of a second
 * carry over between reports in accumulatedSeconds. The track methods build an Event and pass it
 * to recordEvent, which serializes it, URL-encodes it and picks a tracker send method by the event
 * key.
 */
package velverix.analytics.handler;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import velverix.context.util.ContextValues;

public class SessionListener {
    /**
     * Null while no session is ticking; each startTimer replaces it with a fresh Timer.
     */
    private Timer timer = null;

    private SessionTracker sessionTracker;
    private boolean sessionActive;
    /**
     * Start of the interval not yet reported, in epoch seconds with a fraction; each tick moves it
     * forward.
     */
    private double sessionStartTime;
    /**
     * Set only when a session begins and never moved by ticks, so Session_End durations measure
     * the whole session.
     */
    private double sessionBeginTime;
    /**
     * Leftover fraction below one second after each report, carried into the next one.
     */
    private double accumulatedSeconds;
    private int lastDuration;
    private EventStore storage;
    /**
     * Static and overwritten by every getInstance and initialize call; recordEvent and
     * reloadStorage read whichever context was stored last.
     */
    public static Context appContext;

    private static String sessionTag = "";
    private final String sdkTag = "TSD";
    private static SessionListener instance = null;

    /**
     * Stores the context on every call but creates the instance only once, so later callers get
     * the same listener.
     */
    public static SessionListener getInstance(Context context){
        try {
            appContext = context;
            if(null == instance){
                instance = new SessionListener();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return instance;
    }

    private SessionListener() {
        try{

            sessionTracker = new SessionTracker();
            sessionActive = false;
            accumulatedSeconds = 0;
            lastDuration = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The tracker gets this listener as its callback and the new EventStore; calling it again
     * replaces the store with a new one.
     */
    public void initialize(Context context, String appKey, String appId, String api_key,
                           String sessionKey, String deviceId,
                           String appUserId, String android_id, boolean sEnable) {
        try{
            appContext = context;
            storage = new EventStore(context);
            sessionTracker.setEnabled(sEnable);
            sessionTracker.setListener(this);
            sessionTracker.setContext(context);
            sessionTracker.setSessionKey(sessionKey);
            sessionTracker.setAppKey(appKey);
            sessionTracker.setAppId(appId);
            sessionTracker.setApiKey(api_key);
            sessionTracker.setDeviceId(deviceId);
            sessionTracker.setAppUserId(appUserId);
            sessionTracker.setAndroidId(android_id);
            sessionTracker.setEventStore(storage);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new store from the last stored context and gives it to the tracker, so it relies on
     * appContext having been set.
     */
    public void reloadStorage(){
        try{
            storage = new EventStore(appContext);
            sessionTracker.setEventStore(storage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void startTimer() {
        try {
            // Cancels a previous timer so that calling startTimer twice doesn't leave two timers
            // reporting at once.
            if(null != timer) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
            timer  = new Timer();
            // Report elapsed session time every 30 seconds
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    updateSessionTime();
                }
            }, 30000, 30000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Has its own try so the session still begins even if scheduling the timer failed.
        try {
            beginSession();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopTimer() {
        try {
            if(null != timer) {
                timer.cancel();
                timer.purge();
                timer  = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Has its own try so the session end is still reported even if cancelling the timer threw.
        try {
            endSession();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void beginSession() {
        try {
            sessionStartTime = System.currentTimeMillis() / 1000.0;
            sessionBeginTime = sessionStartTime;
            // The pending-session check runs before the session is marked active.
            sessionTracker.checkPendingSession();
            sessionActive = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Synchronized with updateSessionTime, so the timer thread's tick and the session end update
     * accumulatedSeconds one at a time.
     */
    private synchronized void endSession() {
        try {
            double currentTime = System.currentTimeMillis() / 1000.0;
            accumulatedSeconds += (currentTime - sessionStartTime);
            // The cast drops the fraction: a carry of 0.4 plus 12.9 new seconds is 13.3, so 13 is
            // sent and 0.3 is kept.
            int sendingSeconds = (int) accumulatedSeconds;
            sessionTracker.endSession(sendingSeconds);
            accumulatedSeconds -= sendingSeconds;
            // sessionStartTime is not moved here; the next beginSession resets it.
            sessionActive = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private synchronized void updateSessionTime() {
        try {
            // A tick that fires after endSession reports nothing.
            if (!sessionActive) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            double currentTime = System.currentTimeMillis() / 1000.0;
            accumulatedSeconds += (currentTime - sessionStartTime);
            // Moving the start forward means the next tick counts only new time. For example, 30.6
            // s sends 30 and keeps 0.6; the next 29.9 s makes 30.5, which sends 30 and keeps 0.5.
            sessionStartTime = currentTime;
            int sendingSeconds = (int) accumulatedSeconds;
            sessionTracker.accumulateDuration(sendingSeconds);
            accumulatedSeconds -= sendingSeconds;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void recordEvent(Event event) {
        try {
            JSONArray jsonArray = new JSONArray();
            JSONObject curEventjson = null;
            String postData = "";
            int duration_remove = 0;
            try {
                // The base object is the device info JSON, and the event fields are added on top
                // of it.
                curEventjson = new JSONObject(DeviceInfo.getInfoJson(appContext, false));
                curEventjson.put("key", event.key);

                try {
                    // A stored session id takes priority over a "sid" in segmentation, and that
                    // segmentation entry is still sent inside segmentation.
                    String sid = ContextValues.getString("sessionUniqueIDValue", appContext);
                    if (sid != null && sid.length() > 0) {
                        curEventjson.put("sid", sid);
                    } else if (event.segmentation != null && event.segmentation.containsKey("sid")) {
                        curEventjson.put("sid", event.segmentation.get("sid"));
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                curEventjson.put("timestamp", event.timestamp);
                if (event.mtimestamp > 0) {
                    curEventjson.put("mtimestamp", event.mtimestamp);
                }
                try {
                    // A session end may carry a duration to subtract from the reported length
                    if(event.key.equalsIgnoreCase("Session_End")) {
                        if (event.segmentation != null) {
                            // The entry is taken out of the caller's map so it isn't sent. If it
                            // was the only key, segmentation becomes null so no empty object is
                            // added.
                            String removeValue = event.segmentation.get("_remove_duration");
                            if (removeValue != null && removeValue.length() > 0) {
                                // A non-numeric value throws here before the remove, so the entry
                                // stays in segmentation and duration_remove stays 0.
                                duration_remove = Integer.parseInt(removeValue);
                                event.segmentation.remove("_remove_duration");
                                if (event.segmentation.isEmpty()) {
                                    event.segmentation = null;
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    if (event.campaignId != null) {
                        curEventjson.put("campid", event.campaignId);
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
                try{
                    if(event.appId != null) {
                        curEventjson.put("appid", event.appId);
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
                if (event.segmentation != null) {
                    curEventjson.put("segmentation", new JSONObject(event.segmentation));
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            // Each payload is an array holding this one event.
            jsonArray.put(curEventjson);
            postData = jsonArray.toString();
            try {
                // If encoding fails, the raw JSON text is sent instead.
                postData = URLEncoder.encode(postData, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e){
                e.printStackTrace();
            }

            // Keys are matched without regard to case. The duration counts from the session's
            // begin, which timer ticks leave in place. For example, 100 s with a removal of 20
            // reports 80.
            if(event.key.equalsIgnoreCase("Session_End")) {
                int duration = (int)(System.currentTimeMillis()/1000.0 - sessionBeginTime);
                duration = duration - duration_remove;
                sessionTracker.sendEndSession(postData, duration);
            }
            else if(event.key.equalsIgnoreCase("Session_Start")) {
                    sessionTracker.sendStartSession(postData);
            } else if(event.key.equalsIgnoreCase("CSession_Start") || event.key.equalsIgnoreCase("CSession_End")) {
                // event.duration is set only by trackEventWithAppId.
                sessionTracker.sendEventsWithDuration(postData, event.duration);
            } else if(event.key.equalsIgnoreCase("App_Background")) {
                sessionTracker.sendStartSessionEvents(postData);
            } else if(event.key.equalsIgnoreCase("Session_Record")){
                // This is the only route that sends the JSON array text without URL encoding.
                sessionTracker.sendStartSessionJson(jsonArray.toString());
            } else {
                // Any other key goes out as a plain event, with the key passed along.
                sessionTracker.sendEvents(postData, event.key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both timestamps come from one clock read: 5250 ms gives timestamp 5 and mtimestamp 5250.
     */
    public void trackEvent(String key, Map<String, String> segmentation, int count, double sum) {
        try {
            Event event  = new Event();
            event.key = key;
            event.segmentation = segmentation;
            long millis = System.currentTimeMillis();
            event.timestamp = millis / 1000l;
            event.mtimestamp = millis;
            recordEvent(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike trackEvent, it sets no mtimestamp, and it adds a campaign id for the "campid" field.
     */
    public void trackEventWithCampaign(String key, String campaignId, Map<String, String> segmentation, int count, double sum) {
        try {
            Event event  = new Event();
            event.key = key;
            event.campaignId = campaignId;
            event.segmentation = segmentation;
            event.timestamp = System.currentTimeMillis() / 1000l;
            recordEvent(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets no segmentation, and its duration is what the CSession_Start and CSession_End route
     * sends.
     */
    public void trackEventWithAppId(String key, String appId, int duration) {
        try {
            Event event  = new Event();
            event.key = key;
            event.appId = appId;
            event.duration = duration;
            event.timestamp = System.currentTimeMillis() / 1000l;
            recordEvent(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
