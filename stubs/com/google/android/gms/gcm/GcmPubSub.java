// Stand-in for Google Play services' GcmPubSub, which no registry reached here serves: it
// records each token's topic subscriptions on the device.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class GcmPubSub {
	private final SharedPreferences topics;

	private GcmPubSub(Context context) {
		topics = context.getSharedPreferences("gms_pubsub", Context.MODE_PRIVATE);
	}

	public static GcmPubSub getInstance(Context context) {
		return new GcmPubSub(context);
	}

	/**
	 * Only stores it; Play services also validates the topic and contacts its server.
	 */
	public synchronized void subscribe(String registrationToken, String topic, Bundle extras)
			throws IOException {
		Set<String> subscribed = new HashSet<String>(
				topics.getStringSet(registrationToken, new HashSet<String>()));
		subscribed.add(topic);
		topics.edit().putStringSet(registrationToken, subscribed).commit();
	}
}
