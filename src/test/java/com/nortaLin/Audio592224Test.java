/*
 * Drives screen Audio592224 through a Robolectric activity controller and checks the rows, the
 * player bar, menus, dialogs, toasts and intents started against the audio and cache services. Its
 * four rows have no playlist file to expand. Network cases point a row's uri at a path served by
 * the test before the context click. Waits go through host.await and host.idle because expansion,
 * downloads and lookups finish later.
 */
package com.nortaLin;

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
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.view.Menu;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The jobs of screen Audio592224, driven through the screen with its real services and manager. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class Audio592224Test extends ScreenDriver<Audio592224> {
	/**
	 * One row per line as "title | description", in list order; all four are there from the start,
	 * since there is no .m3u to expand.
	 */
	private static final String ROWS = "Chime | A short chime, bundled with the app.\n"
			+ "Low Tone | A low tone, bundled with the app.\n"
			+ "Web Track | A track on the web that can be downloaded.\n"
			+ "Live Radio | The live stream of the local radio.\n";
	/**
	 * Row positions in ROWS.
	 */
	private static final int CHIME = 0, LOW_TONE = 1, WEB_TRACK = 2, LIVE_RADIO = 3;

	public Audio592224Test() {
		super(Audio592224.class);
	}

	private void tagChime() throws Exception {
		// Gives the bundled chime.wav the artist, album and year that the info dialog is expected
		// to list.
		tagAsset("Audio592224/chime.wav", "The Band", "First Album", "1999");
	}

	@Test
	public void startsFromTheLauncherWithItsTracksAndNoTrackPlaying() throws Exception {
		startFromLauncher();

		assertEquals("Audio 592224", screen.getSupportActionBar().getTitle().toString());
		assertEquals(ROWS, rows());
		assertEquals("No track 0:00/0:00 [play]", bar());
		assertFalse(view(R.id.seekbar).isEnabled());
		// The toolbar colour reaches the player bar, and the service holds the screen's list.
		assertEquals(ThemeUtils.getColor(screen, R.attr.colorPrimary), ((ColorDrawable) view(R.id.music_controls).getBackground()).getColor());
		// This screen's list id ends in playlist_1, while Audio592199's ends in playlist_0.
		assertEquals("Audio592224/playlist_1", host.audio.getPlaylist().id);
		assertTrue(host.audio.isStopped());
	}

	@Test
	public void playsATrackAndTheBarFollowsPauseResumeStepsAndSeeking() throws Exception {
		start();
		tap(CHIME);
		assertTrue(host.audio.isPlaying());
		assertEquals("Chime", host.audio.getCurrentItem().title);
		assertEquals("Chime 0:00/2:05 [pause]", bar());
		assertTrue(view(R.id.seekbar).isEnabled());
		// The playing row's text gains its player state in brackets, here [Playing].
		assertTrue(rows().startsWith("Chime | A short chime, bundled with the app. [Playing]"));

		click(R.id.pause);
		assertTrue(host.audio.isPaused());
		assertEquals("Chime 0:00/2:05 [play]", bar());
		click(R.id.play);
		assertTrue(host.audio.isPlaying());
		assertEquals("Chime 0:00/2:05 [pause]", bar());

		click(R.id.next);
		assertEquals("Low Tone", host.audio.getCurrentItem().title);
		assertEquals("Low Tone 0:00/2:05 [pause]", bar());
		click(R.id.prev);
		assertEquals("Chime", host.audio.getCurrentItem().title);
		assertEquals("Chime 0:00/2:05 [pause]", bar());

		// 61000 ms is 61 s, which m:ss writes as 1:01.
		seekTo(61000);
		assertEquals(61, host.audio.getPosition() / 1000);
		assertEquals("Chime 1:01/2:05 [pause]", bar());
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenuAreKeptWhenTheScreenStartsAgain() throws Exception {
		start();
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		menuClick(R.id.repeat_mode_all);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
		assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());

		// Destroying the activity and starting again checks that both modes outlast the screen and
		// show checked in the new menu.
		controller.pause().stop().destroy();
		start();
		Menu menu = optionsMenu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		menuClick(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getShuffleMode());
		assertEquals(Playlist.RepeatMode.OFF, host.audio.getRepeatMode());
	}

	@Test
	public void optionsMenuSharesStopsGoesToTheCurrentTrackAndRefreshes() throws Exception {
		start();
		Menu menu = optionsMenu();
		assertNotNull(menu.findItem(R.id.share));
		// With no playlist file the options menu has no refresh item.
		assertNull("the list has no playlist file to refresh", menu.findItem(R.id.refresh));

		tap(LOW_TONE);
		menuClick(R.id.share);
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("Listening to Low Tone", send.getStringExtra(Intent.EXTRA_TEXT));

		menuClick(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());

		menuClick(R.id.stop);
		assertTrue(host.audio.isStopped());
		assertEquals(" 0:00/2:05 [play]", bar());

		// Refresh re-expands the list through the manager; the spinner is asked for until the
		// manager reports the list expanded.
		assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
		Intent expand = shadowOf(host.app).peekNextStartedService();
		assertEquals("com.nortaLin.Audio592224.PlaylistManager.action.EXPAND", expand.getAction());
		// The screen's saved state records whether it is still waiting to show progress; the flag
		// is true while the expansion is pending.
		Bundle state = new Bundle();
		screen.onSaveInstanceState(state);
		assertTrue(state.getBoolean("StartProgressWhenActionReady"));
		host.await("list expanded", () -> Audio592224_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
		state = new Bundle();
		screen.onSaveInstanceState(state);
		// Once the list is SAVED, the saved flag is false again.
		assertFalse(state.getBoolean("StartProgressWhenActionReady"));
		// assertSame: the service plays the very list object that the manager holds.
		assertSame(Audio592224_PlaylistManager.getCurrentPlaylist(), host.audio.getPlaylist());
		// The stopped track is still the current row.
		assertEquals(ROWS.replace("A low tone, bundled with the app.", "A low tone, bundled with the app. [Stopped]"), rows());
	}

	@Test
	public void showsTrackInfoOfAFileAndOfALiveStream() throws Exception {
		start();
		tagChime();
		contextClick(CHIME, R.string.audio_context_menu_track_info);
		awaitTrackInfo();
		Dialog info = shownDialog();
		assertEquals("Chime\nartist: The Band\nalbum: First Album\nyear: 1999\ndescription: A short chime, bundled with the app.", trackInfo(info));
		closeTrackInfo(info);

		// (Robolectric prepares a managed dialog only when it is first created, so the stream's
		// info is asked for on a new screen.)
		controller.pause().stop().destroy();
		start();
		// The figures are held back until the progress dialog is seen.
		CountDownLatch release = new CountDownLatch(1);
		// The stream's uri becomes the server's address with /live as its path, so the statistics
		// page /7.html is fetched from that same server. The comma fields give 3 listeners, 7
		// peak, 100 maximum, 5 unique and 128 kbps.
		item(LIVE_RADIO).uri = serve("/7.html", 200, "<html><body>3,1,7,100,5,128,Band - Song</body></html>".getBytes("UTF-8"), new CountDownLatch(1), release).replace("/7.html", "/live");
		contextClick(LIVE_RADIO, R.string.audio_context_menu_track_info);
		assertTrue(shownDialog() instanceof ProgressDialog);
		release.countDown();
		// The lookup is over when the latest dialog is the support AlertDialog with the info and
		// no longer the ProgressDialog.
		host.await("stream info", () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
		String nl = System.getProperty("line.separator");
		// The statistics lines are joined with the platform separator and the other lines with
		// "\n".
		assertEquals("Live Radio" + nl + nl + "Band - Song\nshoutcast: Stream is online" + nl + "Listeners: 3 (5 unique)" + nl
				+ "Peak listeners: 7" + nl + "Maximum listeners: 100" + nl + "Bitrate: 128 kbps"
				+ "\ndescription: The live stream of the local radio.", trackInfo(shownDialog()));
	}

	@Test
	public void failedTrackInfoLookups() throws Exception {
		start();
		// Tags that cannot be read: only the title and description are shown.
		item(WEB_TRACK).uri = "http://127.0.0.1:9/unreadable.wav";
		contextClick(WEB_TRACK, R.string.audio_context_menu_track_info);
		awaitTrackInfo();
		assertEquals("Web Track\ndescription: A track on the web that can be downloaded.", trackInfo(shownDialog()));
		shownDialog().dismiss();

		// A stream whose statistics page fails: the waiting dialog goes and the user is told.
		item(LIVE_RADIO).uri = serve("/7.html", 404, "no").replace("/7.html", "/live");
		contextClick(LIVE_RADIO, R.string.audio_context_menu_track_info);
		// Here a failed stream lookup ends in a toast; it is polled because it only follows the
		// server's 404 answer.
		host.await("told", () -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
		Dialog waiting = ShadowDialog.getLatestDialog();
		assertTrue(waiting instanceof ProgressDialog);
		// The waiting ProgressDialog is still the latest dialog, but it is no longer showing.
		assertFalse(waiting.isShowing());
	}

	@Test
	public void setsRingtoneNotificationAndAlarmSoundsAndSharesATrack() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
		// With WRITE_SETTINGS set to errored, the first sound request must go through the system
		// settings page.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
		start();

		// Ringtone: first the settings permission, then storage, then the service sets it.
		contextClick(CHIME, R.string.audio_context_menu_ringtone);
		android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) shownDialog();
		assertEquals(screen.getString(R.string.write_settings_permission_request),
				((TextView) ask.findViewById(android.R.id.message)).getText().toString());
		ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle();
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		// The op is allowed before the result is delivered, so the screen finds the permission
		// granted on return.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", request.requestedPermissions[0]);
		// No service is started yet, because the storage permission is still pending.
		assertNull(shadowOf(host.app).peekNextStartedService());
		shadowOf(host.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		// Delivers the granted answer the way the system would, after grantPermissions has made
		// the grant real.
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		Intent set = shadowOf(host.app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals("Chime", ((AudioItem) set.getParcelableExtra("com.nortaLin.SetRingtoneService.AUDIO_ITEM")).title);
		assertEquals("Audio592224", set.getStringExtra("com.nortaLin.SetRingtoneService.AUDIO_FOLDER"));
		// The ringtone request carries type 1; the notification request below carries 2.
		assertEquals(1, set.getIntExtra("com.nortaLin.SetRingtoneService.RINGTONE_TYPE", 0));

		// With both permissions held, a notification sound is set at once.
		contextClick(LOW_TONE, R.string.audio_context_menu_notification_sound);
		set = shadowOf(host.app).getNextStartedService();
		assertEquals("Low Tone", ((AudioItem) set.getParcelableExtra("com.nortaLin.SetRingtoneService.AUDIO_ITEM")).title);
		assertEquals(2, set.getIntExtra("com.nortaLin.SetRingtoneService.RINGTONE_TYPE", 0));

		// A live stream cannot be an alarm sound.
		contextClick(LIVE_RADIO, R.string.audio_context_menu_alarm_sound);
		// No service is started for a live stream; the only answer is the toast.
		assertNull(shadowOf(host.app).peekNextStartedService());
		assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());

		contextClick(WEB_TRACK, R.string.audio_context_menu_share);
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// Sharing a web track adds its URI after the title.
		assertEquals("Listening to Web Track http://localhost:8765/tracks/web_track.wav", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void cacheEntriesDownloadAndPlayCancelAndDelete() throws Exception {
		start();
		String download = screen.getString(R.string.audio_context_menu_download);
		// The adapter adds the download entries only for cacheable items (cache on, downloadable,
		// not live), so the bundled track and the radio lack them.
		assertFalse("a bundled track is not downloaded", contextMenuTitles(CHIME).contains(download));
		assertFalse("a live stream is not downloaded", contextMenuTitles(LIVE_RADIO).contains(download));
		assertTrue(contextMenuTitles(WEB_TRACK).contains(download));

		final byte[] wav = new byte[40000];
		// The release latch starts at 0, so this answer is never held back; the returned URI
		// becomes the row's uri.
		final String uri = serve("/web_track.wav", 200, wav, new CountDownLatch(1), new CountDownLatch(0));
		item(WEB_TRACK).uri = uri;
		contextClick(WEB_TRACK, R.string.audio_context_menu_download_and_play);
		// Both conditions are polled together because the download and the start of playback
		// finish at their own times.
		host.await("downloaded and playing", () -> host.cache.getCacheItem(uri).state == CacheItem.Status.DOWNLOADED && host.audio.isPlaying());
		final File file = new File(host.cache.getItemFilePath(uri));
		assertEquals(wav.length, file.length());
		assertTrue(host.cache.getCacheItem(uri).cached);
		assertEquals("Web Track", host.audio.getCurrentItem().title);
		assertEquals("Web Track 0:00/2:05 [pause]", bar());

		contextClick(WEB_TRACK, R.string.audio_context_menu_delete_download);
		host.await("deleted", () -> !file.exists());
		assertFalse(host.cache.getCacheItem(uri).cached);

		CountDownLatch asked = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		// The answer for slow.wav is held back until release is counted down.
		final String slow = serve("/slow.wav", 200, wav, asked, release);
		item(WEB_TRACK).uri = slow;
		contextClick(WEB_TRACK, R.string.audio_context_menu_download);
		host.idle();
		// Waiting on asked shows that the download request reached the server before the cancel is
		// sent.
		assertTrue(asked.await(10, TimeUnit.SECONDS));
		contextClick(WEB_TRACK, R.string.audio_context_menu_cancel_download);
		host.idle();
		// The answer is released only after the cancel, so the item must end CANCELLED with no
		// file left.
		release.countDown();
		host.await("cancelled", () -> host.cache.getCacheItem(slow).state == CacheItem.Status.CANCELLED);
		assertFalse(new File(host.cache.getItemFilePath(slow)).exists());
	}

	@Test
	public void autoPlayTrackPlaysItsTrackAndRotationKeepsTheTitleAndTrackInfo() throws Exception {
		// The AutoPlayTrack extra names a row position, here 1 for Low Tone.
		start(new Intent(Intent.ACTION_MAIN).putExtra("AutoPlayTrack", LOW_TONE));
		assertEquals("Low Tone", host.audio.getCurrentItem().title);
		assertTrue(host.audio.isPlaying());
		assertEquals("Low Tone 0:00/2:05 [pause]", bar());

		tagChime();
		contextClick(CHIME, R.string.audio_context_menu_track_info);
		awaitTrackInfo();
		String info = trackInfo(shownDialog());

		// The seek to 30 s comes before recreate, so the bar and the service must both still show
		// 0:30 afterwards.
		seekTo(30000);
		recreate();
		assertEquals("Audio 592224", screen.getSupportActionBar().getTitle().toString());
		assertEquals("Low Tone 0:30/2:05 [pause]", bar());
		assertEquals(30, host.audio.getPosition() / 1000);
		// The new screen shows the track-info dialog again with the same text.
		assertEquals(info, trackInfo(shownDialog()));
	}
}
