package com.nortaLin;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into an AudioCacheMap, registers it under that name with
 * AudioCacheService and answers LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.nortaLin.extra.FILENAME");
		String result = "LOADED";
		try {
			AudioCacheService.registerCacheMap(fileName, AudioCacheMap.readFile(this, fileName));
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | JSONException e) {
			result = "ERROR";
		}
		Intent reply = new Intent("com.nortaLin.AudioCacheLoader.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.nortaLin.extra.FILENAME", fileName);
		reply.putExtra("com.nortaLin.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.nortaLin.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
