// Stand-in for Google Play services' GcmListenerService, which no registry reached here serves:
// a started service that hands a push's sender and extras to onMessageReceived.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class GcmListenerService extends Service {

	public void onMessageReceived(String from, Bundle data) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Called on the calling thread, unlike Play services, which uses a worker thread.
			onMessageReceived(intent.getStringExtra("from"), intent.getExtras());
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
