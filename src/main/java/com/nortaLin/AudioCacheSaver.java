package com.nortaLin;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under FILENAME to the app's private file of that name and
 * answers SAVED, or CANCELLED when no map is registered under the name, or ERROR.
 */
public class AudioCacheSaver extends IntentService {

	static final int NOTIFICATION_ID = 2;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** Started as a foreground service, so it shows this notification while it runs. */
	static Notification foregroundNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync)
				.setContentTitle(context.getString(R.string.app_name)).setCategory(Notification.CATEGORY_SERVICE)
				.setShowWhen(false).build();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(NOTIFICATION_ID, foregroundNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.nortaLin.extra.FILENAME");
		AudioCacheMap m = AudioCacheService.findCacheMap(fileName);
		String result = "SAVED";
		if (m == null) {
			result = "CANCELLED";
		} else {
			try {
				m.writeFile(this, fileName);
			} catch (IOException | JSONException e) {
				result = "ERROR";
			}
		}
		Intent reply = new Intent("com.nortaLin.AudioCacheSaver.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.nortaLin.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
