package com.nortaLin;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks KEY as downloaded at PATH in the cache named AUDIO_CACHE_FILENAME (the registered map, else
 * the one in that file, else a new one) and saves that cache to its file. Answers SAVED or ERROR
 * with every extra of the request.
 */
public class AudioCacheUpdater extends IntentService {

	static final int NOTIFICATION_ID = 3;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.nortaLin.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.nortaLin.extra.KEY");
		String result = "SAVED";
		try {
			AudioCacheMap m = AudioCacheService.findCacheMap(fileName);
			if (m == null) {
				try {
					m = AudioCacheMap.readFile(this, fileName);
				} catch (FileNotFoundException e) {
					m = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				}
			}
			m.setFilePath(key, intent.getStringExtra("com.nortaLin.extra.PATH"));
			m.setDownloaded(key, true);
			m.setStatus(key, CacheItem.Status.DOWNLOADED);
			m.writeFile(this, fileName);
		} catch (IOException | JSONException e) {
			result = "ERROR";
		}
		Intent reply = new Intent("com.nortaLin.AudioCacheUpdater.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
