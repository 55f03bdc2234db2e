package com.nortaLin;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies it (a bundled asset
 * under the playlist's folder, or a web file) into the shared folder of that sound type, registers
 * it with MediaStore (from API 29 by a row whose file the track is written to) and makes it the
 * default. Broadcasts RINGTONE_SET, or ERROR when a step fails, leaving no file or row behind.
 */
public class SetRingtoneService extends IntentService {
	private static final String TAG = "SetRingtoneService";
	static final String EXTRA_AUDIO_ITEM = "com.nortaLin.SetRingtoneService.AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = "com.nortaLin.SetRingtoneService.AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = "com.nortaLin.SetRingtoneService.RINGTONE_TYPE";
	static final String ACTION_RINGTONE_SET = "com.nortaLin.SetRingtoneService.RINGTONE_SET";
	static final String ACTION_ERROR = "com.nortaLin.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String action = ACTION_ERROR;
		File file = null;
		Uri uri = null;
		try {
			String name = Uri.parse(item.uri).getLastPathSegment();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
					.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri) : new URL(item.uri).openStream();
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					// Scoped storage: the row names the file, and its bytes are written through it.
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryOf(type));
					uri = insert(values);
					copy(in, getContentResolver().openOutputStream(uri));
				} else {
					File dir = Environment.getExternalStoragePublicDirectory(directoryOf(type));
					dir.mkdirs();
					file = new File(dir, name);
					copy(in, new FileOutputStream(file));
					values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
					uri = insert(values);
				}
			} finally {
				in.close();
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			action = ACTION_RINGTONE_SET;
		} catch (IOException | RuntimeException e) {
			Log.e(TAG, "Unable to set sound", e);
			if (uri != null) {
				getContentResolver().delete(uri, null, null);
			}
			if (file != null) {
				file.delete();
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
	}

	private Uri insert(ContentValues values) throws IOException {
		Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		if (uri == null) {
			throw new IOException("MediaStore refused " + values);
		}
		return uri;
	}

	/** The shared Ringtones, Notifications or Alarms folder of a sound type. */
	private static String directoryOf(int type) {
		if (type == RingtoneManager.TYPE_NOTIFICATION) {
			return Environment.DIRECTORY_NOTIFICATIONS;
		} else if (type == RingtoneManager.TYPE_ALARM) {
			return Environment.DIRECTORY_ALARMS;
		}
		return Environment.DIRECTORY_RINGTONES;
	}

	/** Copies in to out, and closes out. */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			out.close();
		}
	}
}
