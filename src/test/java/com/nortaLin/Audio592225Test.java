/*
 * Robolectric tests that drive screen Audio592225 through its views, menus and dialogs. Between
 * actions they check the player service (host.audio) and the cache service (host.audio and
 * host.cache) that the screen works with. The tests cover launch, the play bar, the shuffle and
 * repeat modes across a restart, the options and context menus, and track info for files and for a
 * live stream. They also cover setting ringtone, notification and alarm sounds through two
 * permission steps, cache downloads that are cancelled, played or deleted, and the AutoPlayTrack
 * extra across a rotation. The helpers here build on ScreenDriver: serve adds a handler to the
 * driver's HTTP server that can hold a response partway until a latch is released, and
 * checkedModes reads the options menu.
 */
package com.nortaLin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.net.Uri;
import android.provider.Settings;
import android.view.Menu;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The jobs of screen Audio592225, driven through the screen with its real services and manager. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class Audio592225Test extends ScreenDriver<Audio592225> {
	/**
	 * Expected text of rows(): one "title | description" line per track, in list order, so the
	 * index constants below match these lines.
	 */
	private static final String ROWS = "Rain Pulse | A soft pulse, bundled with the app.\n"
			+ "High Beep | A high beep, bundled with the app.\n"
			+ "Web Track | A track on the web that can be downloaded.\n"
			+ "Live Radio | The live stream of the local radio.\n";
	/**
	 * Row positions in the list, in the same order as ROWS; they are passed to tap, contextClick
	 * and item.
	 */
	private static final int RAIN_PULSE = 0, HIGH_BEEP = 1, WEB_TRACK = 2, LIVE_RADIO = 3;
	/**
	 * The web track's address as the list names it; share texts for this row are expected to end
	 * with it.
	 */
	private static final String WEB_TRACK_URI = "http://localhost:8765/tracks/web_track.wav";

	/**
	 * Binds the driver to the screen class it launches.
	 */
	public Audio592225Test() {
		super(Audio592225.class);
	}

	/** The checked entries of the shuffle and repeat submenus. */
	private String checkedModes() {
		Menu menu = optionsMenu();
		String checked = "";
		// The shuffle ids come before the repeat ids, so the result names the shuffle entry first:
		// "Off;Off;" at rest, and "On;Current song;" once both indicator buttons have been
		// pressed.
		for (int id : new int[]{R.id.shuffle_mode_off, R.id.shuffle_mode_on, R.id.repeat_mode_off, R.id.repeat_mode_single, R.id.repeat_mode_all}) {
			if (menu.findItem(id).isChecked()) {
				checked += menu.findItem(id).getTitle() + ";";
			}
		}
		return checked;
	}

	/** Serves one path on 127.0.0.1; a held response sends its first 4 KB, then waits for release. */
	private String serve(String path, final int status, final byte[] body, final CountDownLatch release) throws Exception {
		// The handler runs on the server's own thread, so a held response blocks that thread only,
		// not the test.
		server().createContext(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			// The full body length goes into the headers before anything is sent. The client
			// therefore waits for every byte, and the split write below only delays the rest. For
			// example, a 40000-byte body sends 4096 bytes, then 35904 bytes after release.
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				// Math.min keeps short bodies working: a 2-byte body writes 2 bytes here and 0
				// bytes after the wait.
				int first = Math.min(4096, body.length);
				out.write(body, 0, first);
				out.flush();
				// The wait is capped at 10 seconds, so a latch that is never counted down cannot
				// hang the handler. A latch created with count 0 passes at once.
				release.await(10, TimeUnit.SECONDS);
				out.write(body, first, body.length - first);
			} catch (InterruptedException e) {
				// Restores the interrupt flag that await cleared, so the server thread can still
				// see it.
				Thread.currentThread().interrupt();
			}
		});
		// Returns the full address on the driver's site; callers may rewrite the path, as the
		// live-stream case does.
		return site() + path;
	}

	/** Waits for the track-info dialog and gives its shown sections, as "name: text" lines. */
	private String trackInfo() throws Exception {
		// Delegates to the driver's overload once the dialog has appeared.
		return trackInfo(awaitTrackInfo());
	}

	/** Closes the track-info dialog with its OK button. */
	private void closeTrackInfo() {
		closeTrackInfo(shownDialog());
		// The screen's own flag must also clear; otherwise a later start or rotation could show
		// the dialog again.
		assertFalse(screen.showingTrackInfo);
	}

	private void tagRainPulse() throws Exception {
		// The artist, album and year written into the bundled asset come back as the artist, album
		// and year lines of the track info.
		tagAsset("Audio592225/rain_pulse.wav", "Rain Band", "Weather", "2003");
	}

	@Test
	public void startsFromTheLauncherWithItsTracksAndNoTrackPlaying() throws Exception {
		// Starts the screen the way the launcher does; the other tests use start().
		startFromLauncher();

		assertEquals("Audio 592225", screen.getSupportActionBar().getTitle().toString());
		assertEquals(ROWS, rows());
		// The bar reads "title position/length [button]", and the button is the action a press
		// would take; with nothing loaded it shows "No track" and 0:00/0:00.
		assertEquals("No track 0:00/0:00 [play]", bar());
		assertFalse(view(R.id.seekbar).isEnabled());
		// The service holds the screen's own playlist by this id as soon as the screen has
		// started.
		assertEquals("Audio592225/playlist_2", host.audio.getPlaylist().id);
		assertTrue(host.audio.isStopped());
	}

	@Test
	public void playsATrackAndTheBarFollowsPauseResumeStepsAndSeeking() throws Exception {
		start();
		// Tapping a row starts it at once, and the bar switches its button to pause.
		tap(HIGH_BEEP);
		assertTrue(host.audio.isPlaying());
		assertEquals("High Beep 0:00/2:05 [pause]", bar());
		assertTrue(view(R.id.seekbar).isEnabled());

		click(R.id.pause);
		assertTrue(host.audio.isPaused());
		assertEquals("High Beep 0:00/2:05 [play]", bar());
		click(R.id.play);
		assertTrue(host.audio.isPlaying());
		assertEquals("High Beep 0:00/2:05 [pause]", bar());

		// Next and prev follow list order: from High Beep, next gives Web Track, and two prevs
		// step back through High Beep to Rain Pulse.
		click(R.id.next);
		assertEquals("Web Track", host.audio.getCurrentItem().title);
		assertEquals("Web Track 0:00/2:05 [pause]", bar());
		click(R.id.prev);
		click(R.id.prev);
		assertEquals("Rain Pulse", host.audio.getCurrentItem().title);
		assertEquals("Rain Pulse 0:00/2:05 [pause]", bar());

		// 65000 ms is 65 s, and integer division by 1000 gives 65; the bar shows it as 1:05 of
		// 2:05.
		seekTo(65000);
		assertEquals(65, host.audio.getPosition() / 1000);
		assertEquals("Rain Pulse 1:05/2:05 [pause]", bar());
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenuAreKeptWhenTheScreenStartsAgain() throws Exception {
		start();
		assertEquals("Off;Off;", checkedModes());
		// Each indicator press moves its mode one step and says so in a toast: shuffle goes off to
		// on, and repeat goes off to the current song.
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
		assertEquals("On;Current song;", checkedModes());

		// The menu entries set a mode directly, so the repeat mode jumps from the current song to
		// all songs without passing through the indicator's order.
		menuClick(R.id.repeat_mode_all);
		menuClick(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
		assertEquals("Off;All songs;", checkedModes());

		// Pausing, stopping and destroying the activity, then starting a new one, shows that the
		// modes outlive the screen. The repeat indicator then goes from all songs to off.
		controller.pause().stop().destroy();
		start();
		assertEquals("Off;All songs;", checkedModes());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.OFF, host.audio.getRepeatMode());
	}

	@Test
	public void optionsMenuSharesStopsAndGoesToTheCurrentTrackWithNoRefresh() throws Exception {
		start();
		Menu menu = optionsMenu();
		assertNotNull(menu.findItem(R.id.share));
		// This screen's list has no playlist file, so its menu has no refresh entry at all.
		assertNull("the list has no playlist file to refresh", menu.findItem(R.id.refresh));

		tap(WEB_TRACK);
		// Sharing the playing web track sends plain text with both its title and its address.
		menuClick(R.id.share);
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("Listening to Web Track " + WEB_TRACK_URI, send.getStringExtra(Intent.EXTRA_TEXT));

		menuClick(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());

		// Stop empties the title but keeps the last track's length, which gives a bar that begins
		// with a space.
		menuClick(R.id.stop);
		assertTrue(host.audio.isStopped());
		assertEquals(" 0:00/2:05 [play]", bar());
	}

	@Test
	public void showsTrackInfoOfAFileAndOfALiveStreamAndWhatAFailedLookupLeaves() throws Exception {
		start();
		tagRainPulse();
		// Opens the row's context menu and picks the entry with this string id.
		contextClick(RAIN_PULSE, R.string.audio_context_menu_track_info);
		// Each section the lookup found is one "name: text" line under the title, with the list's
		// description last.
		assertEquals("Rain Pulse\nartist: Rain Band\nalbum: Weather\nyear: 2003\ndescription: A soft pulse, bundled with the app.", trackInfo());
		closeTrackInfo();

		// Tags that cannot be read: only the title and description are shown.
		item(WEB_TRACK).uri = "http://127.0.0.1:9/unreadable.wav";
		// When the tags cannot be read, the dialog still opens, showing only the title and
		// description.
		contextClick(WEB_TRACK, R.string.audio_context_menu_track_info);
		assertEquals("Web Track\ndescription: A track on the web that can be downloaded.", trackInfo());
		closeTrackInfo();

		// A stream whose statistics page fails: the loading dialog is removed, and no info shows.
		String live = serve("/7.html", 404, "no").replace("/7.html", "/live");
		item(LIVE_RADIO).uri = live;
		contextClick(LIVE_RADIO, R.string.audio_context_menu_track_info);
		// The latest dialog at this point is the progress dialog of the lookup.
		final Dialog waiting = ShadowDialog.getLatestDialog();
		assertTrue(waiting instanceof ProgressDialog);
		// The wait ends when the progress dialog closes. assertSame then shows that no info dialog
		// opened after it, and the task field being null shows that the screen let go of the
		// lookup.
		host.await("loading dialog removed", () -> !waiting.isShowing());
		assertNull(screen.trackInfoTask);
		assertSame(waiting, ShadowDialog.getLatestDialog());

		// Replaces the 404 with a page whose comma fields come out below as 3 listeners, online,
		// peak 7, maximum 100, 5 unique, 128 kbps and the song title.
		server.removeContext("/7.html");
		serve("/7.html", 200, "<html><body>3,1,7,100,5,128,Band - Song</body></html>");
		contextClick(LIVE_RADIO, R.string.audio_context_menu_track_info);
		// The stream text joins its lines with the platform separator, while the sections are
		// joined with "\n", so the expected string must use both exactly as built here.
		String nl = System.getProperty("line.separator");
		assertEquals("Live Radio" + nl + nl + "Band - Song\nshoutcast: Stream is online" + nl + "Listeners: 3 (5 unique)" + nl
				+ "Peak listeners: 7" + nl + "Maximum listeners: 100" + nl + "Bitrate: 128 kbps"
				+ "\ndescription: The live stream of the local radio.", trackInfo());
	}

	/** The default sound of the type is a MediaStore row that holds the asset's bytes. */
	private void assertSound(int type, String asset) throws IOException {
		// Reads the bytes behind the system's default uri for the type through the content
		// resolver, and compares them with the asset file in the source tree.
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
		try (InputStream in = host.app.getContentResolver().openInputStream(sound)) {
			assertArrayEquals(Files.readAllBytes(new File("src/main/assets/" + asset).toPath()), in.readAllBytes());
		}
	}

	@Test
	public void setsRingtoneNotificationAndAlarmSoundsAndSharesATrack() throws Exception {
		// External storage is reported as mounted, and the write-settings app-op is refused, so
		// the first sound request has to pass through both permission steps.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
		start();

		// Ringtone: first the settings permission, then storage, then the service sets it.
		contextClick(RAIN_PULSE, R.string.audio_context_menu_ringtone);
		// The support-library AlertDialog is named in full because this file does not import it.
		android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) shownDialog();
		assertEquals(screen.getString(R.string.write_settings_permission_request),
				((TextView) ask.findViewById(android.R.id.message)).getText().toString());
		// Agreeing opens the system write-settings screen for a result, addressed to this app's
		// package.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle();
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals("package:com.nortaLin", settings.intent.getDataString());
		// The app-op is allowed before the result is delivered, so the screen sees the permission
		// granted and moves on to the storage request. No service may start before that request is
		// answered.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", request.requestedPermissions[0]);
		assertNull(shadowOf(host.app).peekNextStartedService());
		shadowOf(host.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		// Answering the storage request with a grant starts SetRingtoneService with the folder and
		// the ringtone type.
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		Intent set = shadowOf(host.app).peekNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals("Audio592225", set.getStringExtra("com.nortaLin.SetRingtoneService.AUDIO_FOLDER"));
		assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra("com.nortaLin.SetRingtoneService.RINGTONE_TYPE", 0));
		// The service sets the sound asynchronously, so the test polls until a default uri exists
		// before comparing bytes.
		host.await("ringtone set", () -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE) != null);
		assertSound(RingtoneManager.TYPE_RINGTONE, "Audio592225/rain_pulse.wav");

		// With both permissions held, notification and alarm sounds are set at once.
		contextClick(HIGH_BEEP, R.string.audio_context_menu_notification_sound);
		// With both permissions already held, neither request shows a dialog. The test waits for
		// the alarm sound, then checks both the notification and the alarm sounds.
		contextClick(HIGH_BEEP, R.string.audio_context_menu_alarm_sound);
		host.await("alarm set", () -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM) != null);
		assertSound(RingtoneManager.TYPE_NOTIFICATION, "Audio592225/high_beep.wav");
		assertSound(RingtoneManager.TYPE_ALARM, "Audio592225/high_beep.wav");

		// A live stream cannot be an alarm sound.
		contextClick(LIVE_RADIO, R.string.audio_context_menu_alarm_sound);
		// No service is started for a live stream; a toast explains why instead.
		assertNull(shadowOf(host.app).peekNextStartedService());
		assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());

		// The context-menu share builds the same text as the options-menu share.
		contextClick(WEB_TRACK, R.string.audio_context_menu_share);
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Listening to Web Track " + WEB_TRACK_URI, send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void cacheEntriesDownloadAndPlayCancelAndDelete() throws Exception {
		start();
		// The stub track's real bytes, which are used to check the downloaded file's length.
		byte[] wav = Files.readAllBytes(new File("stubs/www/tracks/web_track.wav").toPath());

		// A download held after its first part is cancelled, and leaves no file.
		CountDownLatch release = new CountDownLatch(1);
		// This response is held after its first 4096 bytes until release is counted down.
		final String slow = serve("/slow.wav", 200, wav, release);
		item(WEB_TRACK).uri = slow;
		contextClick(WEB_TRACK, R.string.audio_context_menu_download);
		// Cancelling only after the state reads DOWNLOADING makes sure the cancel reaches a
		// download that is running.
		host.await("downloading", () -> host.cache.getCacheItem(slow).state == CacheItem.Status.DOWNLOADING);
		contextClick(WEB_TRACK, R.string.audio_context_menu_cancel_download);
		// The screen handles the cancel before the server is released. The release then lets the
		// held handler finish, and the download must end as CANCELLED with no file left.
		host.idle();
		release.countDown();
		host.await("cancelled", () -> host.cache.getCacheItem(slow).state == CacheItem.Status.CANCELLED);
		assertFalse(new File(host.cache.getItemFilePath(slow)).exists());

		// A latch with count 0 means this response is never held.
		final String uri = serve("/web_track.wav", 200, wav, new CountDownLatch(0));
		item(WEB_TRACK).uri = uri;
		contextClick(WEB_TRACK, R.string.audio_context_menu_download_and_play);
		// Download-and-play is done only when the file is complete and the player is running;
		// either condition alone is not enough.
		host.await("downloaded and playing", () -> host.cache.getCacheItem(uri).state == CacheItem.Status.DOWNLOADED && host.audio.isPlaying());
		final File file = new File(host.cache.getItemFilePath(uri));
		assertEquals(wav.length, file.length());
		assertTrue(host.cache.getCacheItem(uri).cached);
		assertEquals("Web Track", host.audio.getCurrentItem().title);
		assertEquals("Web Track 0:00/2:05 [pause]", bar());

		// Deleting removes the file and clears the cached flag; the wait polls because the removal
		// happens off the main thread.
		contextClick(WEB_TRACK, R.string.audio_context_menu_delete_download);
		host.await("deleted", () -> !file.exists());
		assertFalse(host.cache.getCacheItem(uri).cached);
	}

	@Test
	public void theCacheCheckOnConnectKeepsADownloadWithItsFileAndDropsOneWhoseFileIsGone() throws Exception {
		start();
		// 40000 zero bytes are enough for a file to download; its content is never played here.
		final String uri = serve("/web_track.wav", 200, new byte[40000], new CountDownLatch(0));
		item(WEB_TRACK).uri = uri;
		contextClick(WEB_TRACK, R.string.audio_context_menu_download);
		host.await("downloaded", () -> host.cache.getCacheItem(uri).cached);
		File file = new File(host.cache.getItemFilePath(uri));

		// A stop unbinds the player and the cache service. A start binds both again, takes the
		// player's list (this one), and checks that list against the cache.
		controller.pause().stop().destroy();
		// Exactly two connections are unbound: the player's and the cache's.
		assertEquals(2, shadowOf(host.app).getUnboundServiceConnections().size());
		start();
		// The row still carries the address set before the restart, which shows that the list
		// comes from the player and not from the screen's own arrays.
		assertEquals(uri, item(WEB_TRACK).uri);
		assertTrue(host.cache.getCacheItem(uri).cached);

		// The file is removed behind the cache's back, so the check on the next connect has to
		// notice it and clear the cached flag.
		assertTrue(file.delete());
		controller.pause().stop().destroy();
		start();
		host.await("star dropped", () -> !host.cache.getCacheItem(uri).cached);
	}

	@Test
	public void autoPlayTrackPlaysItsTrackAndRotationKeepsTheTitleAndTrackInfo() throws Exception {
		// The extra holds a row index; here it is WEB_TRACK, which is 2.
		start(new Intent(Intent.ACTION_MAIN).putExtra("AutoPlayTrack", WEB_TRACK));
		assertEquals("Web Track", host.audio.getCurrentItem().title);
		assertTrue(host.audio.isPlaying());
		assertEquals("Web Track 0:00/2:05 [pause]", bar());

		tagRainPulse();
		contextClick(RAIN_PULSE, R.string.audio_context_menu_track_info);
		String info = trackInfo();
		assertTrue(info, info.startsWith("Rain Pulse\nartist: Rain Band"));

		seekTo(30000);
		// Adding the land qualifier before recreating turns the screen to landscape.
		RuntimeEnvironment.setQualifiers("+land");
		recreate();
		assertEquals("Audio 592225", screen.getSupportActionBar().getTitle().toString());
		// The position set before turning, 30000 ms, still reads 0:30 afterwards.
		assertEquals("Web Track 0:30/2:05 [pause]", bar());
		assertEquals(30, host.audio.getPosition() / 1000);
		// The track-info dialog is shown again after the turn with the same text.
		assertEquals(info, trackInfo());
	}
}
