/*
 * Checks the service that makes a track the phone's ringtone, notification or alarm sound by
 * running it on the test thread and looking at what it leaves behind: the default sound of each
 * type, the media row that holds the copied track, and the local broadcasts it sends. Each test
 * starts from a fresh LocalBroadcastManager with one receiver that records every action it is
 * given, so the expected list is exactly what the service sent.
 */
package com.nortaLin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * The asset folder the item's file is looked up in; the expected bytes are read from FOLDER +
	 * "/" + TRACK.
	 */
	private static final String FOLDER = "Audio592199";
	private static final String TRACK = "morning_bell.wav";

	private Application app;
	/**
	 * Actions in the order the receiver got them; it is filled only when the main looper is idled.
	 */
	private final List<String> broadcasts = new ArrayList<String>();

	@Before
	public void listen() {
		// Drops the manager left by an earlier test, with its receivers, before getInstance below
		// creates a new one.
		ProcessState.reset();
		app = RuntimeEnvironment.getApplication();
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
		// onHandleIntent is called directly, so the work runs on the test thread and is finished
		// when the call returns, not on the IntentService's worker.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		// LocalBroadcastManager hands broadcasts over on the main thread, so broadcasts stays
		// empty until the looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Reads to the end of the stream in 4096-byte chunks and closes it, so callers can pass a
	 * freshly opened stream.
	 */
	private static byte[] read(InputStream in) throws IOException {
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
		// The three arrays run in step: index i gives a type, the folder its row must sit under,
		// and the one flag column that must be 1.
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] directories = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				MediaStore.Audio.AudioColumns.IS_ALARM};
		ContentResolver resolver = app.getContentResolver();
		for (int i = 0; i < types.length; i++) {
			// The same item is set three times; each run is checked through the default URI of its
			// own type.
			setAsSound(new AudioItem("Morning bell", "", TRACK, AudioItem.Type.ASSET), types[i]);

			// The default of this type names a new row, in the type's folder, that holds the track.
			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
			assertNotNull(sound);
			assertArrayEquals(read(app.getAssets().open(FOLDER + "/" + TRACK)), read(resolver.openInputStream(sound)));
			try (Cursor row = resolver.query(sound, null, null, null, null)) {
				assertTrue(row.moveToFirst());
				assertEquals("Morning bell", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
				assertTrue(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)).startsWith(directories[i]));
				for (int j = 0; j < flags.length; j++) {
					// For i = 1 (notification), IS_RINGTONE and IS_ALARM must read 0 and
					// IS_NOTIFICATION 1; the column name serves as the assertion message.
					assertEquals(flags[j], i == j ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(flags[j])));
				}
			}
		}
		// One success broadcast per run, in order, and no ERROR among them.
		assertEquals(Arrays.asList("com.nortaLin.SetRingtoneService.RINGTONE_SET",
				"com.nortaLin.SetRingtoneService.RINGTONE_SET", "com.nortaLin.SetRingtoneService.RINGTONE_SET"), broadcasts);
	}

	@Test
	public void anUnreadableTrackEndsInErrorWithNoDefaultChanged() {
		// An item whose file cannot be read must end in ERROR alone.
		setAsSound(new AudioItem("Missing", "", "missing.wav", AudioItem.Type.ASSET), RingtoneManager.TYPE_RINGTONE);

		assertEquals(Arrays.asList("com.nortaLin.SetRingtoneService.ERROR"), broadcasts);
		// The ringtone default stays unset, and no row is left in the external audio table.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		try (Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
			assertEquals(0, rows.getCount());
		}
	}
}
