package com.nortaLin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private static final String FOLDER = "Audio592199";
	private static final String TRACK = "morning_bell.wav";

	private Application app;
	private final List<String> broadcasts = new ArrayList<String>();

	@Before
	public void listen() {
		app = RuntimeEnvironment.getApplication();
		// Robolectric's own MediaStore fake follows scoped storage (apps targeting 30+) and refuses the
		// file path that this app (targetSdk 28) gives; with no provider the resolver records the rows.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
		// Registered as the screens register their SetRingtoneReceiver.
		IntentFilter filter = new IntentFilter("com.nortaLin.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.nortaLin.SetRingtoneService.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent.getAction());
			}
		}, filter);
	}

	/** Starts the service as the screens' setAsSound/setRingtone do. */
	private void setAsSound(AudioItem item, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra("com.nortaLin.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.nortaLin.SetRingtoneService.AUDIO_FOLDER", FOLDER);
		intent.putExtra("com.nortaLin.SetRingtoneService.RINGTONE_TYPE", type);
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private byte[] asset(String path) throws IOException {
		InputStream in = app.getAssets().open(path);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		in.close();
		return out.toByteArray();
	}

	@Test
	public void setsABundledTrackAsEachSoundType() throws IOException {
		ShadowContentResolver resolver = shadowOf(app.getContentResolver());
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] directories = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				MediaStore.Audio.AudioColumns.IS_ALARM};
		for (int i = 0; i < types.length; i++) {
			int id = 10 * (i + 1);
			resolver.setNextDatabaseIdForInserts(id - 1); // the resolver gives its next row this id
			setAsSound(new AudioItem("Morning bell", "", TRACK, AudioItem.Type.ASSET), types[i]);

			File file = new File(Environment.getExternalStoragePublicDirectory(directories[i]), TRACK);
			assertArrayEquals(asset(FOLDER + "/" + TRACK), Files.readAllBytes(file.toPath()));
			List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
			ShadowContentResolver.InsertStatement insert = inserts.get(inserts.size() - 1);
			assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, insert.getUri());
			ContentValues row = insert.getContentValues();
			assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
			for (int j = 0; j < flags.length; j++) {
				assertEquals(flags[j], i == j, row.getAsBoolean(flags[j]));
			}
			// The default of this type names the row just inserted for the file.
			assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id),
					RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
		}
		assertEquals(Arrays.asList("com.nortaLin.SetRingtoneService.RINGTONE_SET",
				"com.nortaLin.SetRingtoneService.RINGTONE_SET", "com.nortaLin.SetRingtoneService.RINGTONE_SET"), broadcasts);
	}

	@Test
	public void anUnreadableTrackEndsInErrorWithNoDefaultChanged() {
		setAsSound(new AudioItem("Missing", "", "missing.wav", AudioItem.Type.ASSET), RingtoneManager.TYPE_RINGTONE);

		assertEquals(Arrays.asList("com.nortaLin.SetRingtoneService.ERROR"), broadcasts);
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
		assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
				"missing.wav").exists());
	}
}
