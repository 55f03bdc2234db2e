package com.nortaLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of screen Audio592226, driven through the screen with its real services and manager.
 * Its tracks name http://localhost:8765/... (the mix playlist the manager expands, the web track,
 * the live stream's /7.html), so the test serves them there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class Audio592226Test extends ScreenDriver<Audio592226> {
	/**
	 * The web track's address is used as a key in several places: for the faked retriever and
	 * player errors, for cache entries, and in the item sent with the alarm request.
	 */
	private static final String WEB = "http://localhost:8765/tracks/web_track.wav";
	/**
	 * Four rows come from the screen and two from the mix. The last two titles are taken from the
	 * #EXTINF lines of mix.
	 */
	private static final String ROWS = "Bass Note | A deep note, bundled with the app.\n"
			+ "Bright Note | A bright note, bundled with the app.\n"
			+ "Web Track | A track on the web that can be downloaded.\n"
			+ "Live Radio | The live stream of the local radio.\n"
			+ "Mix One | Tracks from the web mix playlist.\n"
			+ "Mix Two | Tracks from the web mix playlist.\n";
	/**
	 * Only the rows that the tests tap or open get names; the mix rows are checked through ROWS
	 * alone.
	 */
	private static final int BASS_NOTE = 0, BRIGHT_NOTE = 1, WEB_TRACK = 2, LIVE_RADIO = 3;
	private static final String NL = System.getProperty("line.separator");
	/**
	 * The sevenHtml fields as the screen lays them out: 3 listeners and 5 unique, a peak of 7, a
	 * maximum of 100, 128 kbps, and the title "Band - On Air".
	 */
	private static final String STREAM_INFO = "Live Radio" + NL + NL + "Band - On Air\nshoutcast: Stream is online" + NL
			+ "Listeners: 3 (5 unique)" + NL + "Peak listeners: 7" + NL + "Maximum listeners: 100" + NL
			+ "Bitrate: 128 kbps\ndescription: The live stream of the local radio.";

	// What the web host serves: the mix playlist and the stream's figures (null: 404).
	private volatile String mix = "#EXTM3U\n#EXTINF:2,Mix One\nhttp://localhost:8765/tracks/m3u_track1.wav\n"
			+ "#EXTINF:2,Mix Two\nhttp://localhost:8765/tracks/m3u_track2.wav\n";
	/**
	 * The field is volatile because server threads read it while tests change it. When it is null,
	 * /7.html falls through to the 404 branch.
	 */
	private volatile String sevenHtml = "<html><body>3,1,7,100,5,128,Band - On Air</body></html>";
	/**
	 * 40000 zero bytes, served for every /tracks/ path.
	 */
	private final byte[] wav = new byte[40000];
	// Set to hold the web track's body back until released (a download in progress).
	private volatile CountDownLatch trackAsked, trackRelease;

	/**
	 * Binds the driver to the screen class it launches.
	 */
	public Audio592226Test() {
		super(Audio592226.class);
	}

	@Before
	public void setUp() throws Exception {
		// Clears the manager's current playlist, so that each test expands the mix afresh instead
		// of reusing an earlier test's list.
		Audio592226_PlaylistManager.setCurrentPlaylist(null);
		serveAt8765();
	}

	@After
	public void tearDown() {
		// Releases a response that may still be held, so its server thread does not wait out the
		// 10 seconds after the test ends.
		if (trackRelease != null) {
			trackRelease.countDown();
		}
	}

	/** The web host of the screen's arrays; another run may hold the port for a moment. */
	private void serveAt8765() throws Exception {
		// Retries every 100 ms while the port is busy, and gives up on the 301st attempt, that is
		// after about 30 seconds, by rethrowing the bind error.
		for (int i = 0; server == null; i++) {
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
			} catch (BindException busy) {
				if (i == 300) {
					throw busy;
				}
				Thread.sleep(100);
			}
		}
		// Each request gets its own pooled thread, so a held web-track response cannot block the
		// mix, the statistics page or other tracks.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			// Routing looks at the path only; any query string is ignored.
			String path = exchange.getRequestURI().getPath();
			byte[] body = wav;
			int code = 200;
			if (path.equals("/playlists/mix.m3u")) {
				// mix is read on every request, so anything appended to it is served on the next
				// fetch, which is what refresh relies on.
				body = mix.getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "audio/x-mpegurl");
			} else if (path.equals("/7.html") && sevenHtml != null) {
				body = sevenHtml.getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "text/html");
			} else if (path.startsWith("/tracks/")) {
				exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			} else {
				// Unknown paths get a 404 with a small body, which is also what a null sevenHtml
				// leads to.
				code = 404;
				body = "gone".getBytes("UTF-8");
			}
			// The full length is declared first, so the client waits for every byte even while the
			// write is held.
			exchange.sendResponseHeaders(code, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				// The latch is read once into a local variable, so the null check and the await
				// below use the same latch even if a test changes the field.
				CountDownLatch release = trackRelease;
				if (release != null && path.equals("/tracks/web_track.wav")) {
					// Sends 1000 bytes, then signals that the track was asked for, then waits for
					// release before sending the remaining 39000 bytes.
					out.write(body, 0, 1000);
					out.flush();
					trackAsked.countDown();
					release.await(10, TimeUnit.SECONDS);
					out.write(body, 1000, body.length - 1000);
				} else {
					out.write(body);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		server.start();
	}

	/** Waits until the manager has expanded the list. */
	@Override
	void loaded() throws Exception {
		// The list counts as ready only when its adapter holds all six rows, the four from the
		// screen plus the two from the mix.
		host.await("list expanded", () -> list().getAdapter() != null && list().getAdapter().getItemCount() == 6);
		frames();
	}

	@Override
	void afterTap() throws Exception {
		// After each tap, frames are run so the rows show the new state before any assertion.
		frames();
	}

	/** Lets the screen draw its next frames (the list lays out its rows on a frame). */
	private void frames() throws Exception {
		host.settle();
		// The main looper is advanced by 100 ms of time, so that delayed layout posts run between
		// the two idles.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		host.idle();
	}

	private void tagBassNote() throws Exception {
		// The artist, album and year written into the asset come back in that order in the track
		// info.
		tagAsset("Audio592226/bass_note.wav", "Low End", "Deep Notes", "2021");
	}

	@Test
	public void startsFromTheLauncherWithItsTracksAndNoTrackPlaying() throws Exception {
		startFromLauncher();

		assertEquals("Audio 592226", screen.getSupportActionBar().getTitle().toString());
		assertEquals(ROWS, rows());
		assertEquals("No track 0:00/0:00 [play]", bar());
		assertFalse(view(R.id.seekbar).isEnabled());
		// The expanded list is the manager's, saved for the next start, and the service holds it.
		assertEquals("Audio592226/playlist_3", host.audio.getPlaylist().id);
		assertEquals(6, host.audio.getPlaylist().size());
		// The manager saves the expanded list to this file in the app's files directory.
		assertTrue(new File(host.app.getFilesDir(), "Audio592226_playlist.json").exists());
		assertTrue(host.audio.isStopped());
	}

	@Test
	public void playsATrackAndTheBarFollowsPauseResumeStepsAndSeeking() throws Exception {
		start();
		// Play at rest starts the first track.
		click(R.id.play);
		assertTrue(host.audio.isPlaying());
		assertEquals("Bass Note", host.audio.getCurrentItem().title);
		// Stops the player so that the tap below starts from rest.
		menuClick(R.id.stop);

		tap(BASS_NOTE);
		assertTrue(host.audio.isPlaying());
		assertEquals("Bass Note", host.audio.getCurrentItem().title);
		assertEquals("Bass Note 0:00/2:05 [pause]", bar());
		assertTrue(view(R.id.seekbar).isEnabled());

		click(R.id.pause);
		assertTrue(host.audio.isPaused());
		assertEquals("Bass Note 0:00/2:05 [play]", bar());
		click(R.id.play);
		assertTrue(host.audio.isPlaying());
		assertEquals("Bass Note 0:00/2:05 [pause]", bar());

		click(R.id.next);
		assertEquals("Bright Note", host.audio.getCurrentItem().title);
		assertEquals("Bright Note 0:00/2:05 [pause]", bar());
		click(R.id.prev);
		assertEquals("Bass Note", host.audio.getCurrentItem().title);
		assertEquals("Bass Note 0:00/2:05 [pause]", bar());

		// A drag along the seek bar, to just under half of the track.
		SeekBar seekBar = (SeekBar) view(R.id.seekbar);
		// The touch points lie on the bar's vertical middle, inside its padding. The finger goes
		// down at 20% of the track, moves to 40%, and is lifted at 48%, and 0.48 of 125 s is 60 s,
		// which is the position asserted.
		float y = seekBar.getHeight() / 2f;
		float left = seekBar.getPaddingLeft();
		float width = seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight();
		// The events are 50 ms apart, so the bar sees a drag and not a tap.
		long now = SystemClock.uptimeMillis();
		seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, left + width * 0.2f, y, 0));
		seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, left + width * 0.4f, y, 0));
		seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, left + width * 0.48f, y, 0));
		host.idle();
		assertEquals(60, host.audio.getPosition() / 1000);
		assertEquals("Bass Note 1:00/2:05 [pause]", bar());
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenuAreKeptWhenTheScreenStartsAgain() throws Exception {
		start();
		// Each indicator press moves its mode one step: shuffle turns on, and repeat goes to the
		// current song.
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		// The menu sets the repeat mode directly to all songs, replacing the current-song setting
		// from the indicator.
		menuClick(R.id.repeat_mode_all);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
		assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());

		// The activity is torn down and started again; the checked menu entries show that both
		// modes were kept.
		controller.pause().stop().destroy();
		start();
		Menu menu = optionsMenu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		// Pressed while repeat is on all songs, the repeat indicator turns repeat off.
		click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		menuClick(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getShuffleMode());
		assertEquals(Playlist.RepeatMode.OFF, host.audio.getRepeatMode());
	}

	@Test
	public void optionsMenuSharesStopsGoesToTheCurrentTrackAndRefreshes() throws Exception {
		start();
		tap(BRIGHT_NOTE);
		// A bundled track is shared by title alone, with no address after it.
		menuClick(R.id.share);
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("Listening to Bright Note", send.getStringExtra(Intent.EXTRA_TEXT));

		menuClick(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());

		menuClick(R.id.stop);
		// frames lets the bar redraw after the stop before it is read.
		frames();
		assertTrue(host.audio.isStopped());
		assertEquals(" 0:00/2:05 [play]", bar());

		// The mix has grown: refresh expands the list again through the manager, the toolbar's
		// spinner showing until the manager reports it expanded.
		mix += "#EXTINF:2,Mix Three\nhttp://localhost:8765/tracks/m3u_track3.wav\n";
		// The toolbar menu is cast to MenuBuilder so the test can run performItemAction, which
		// expands the refresh item's action view.
		MenuBuilder toolbarMenu = (MenuBuilder) shadowOf(screen).getOptionsMenu();
		MenuItem refresh = toolbarMenu.findItem(R.id.refresh);
		assertTrue(toolbarMenu.performItemAction(refresh, 0));
		assertTrue(refresh.isActionViewExpanded());
		// Appending Mix Three makes the refreshed list seven rows long. Once the list reaches
		// seven, the spinner must have collapsed.
		host.await("list expanded again", () -> list().getAdapter().getItemCount() == 7);
		frames();
		assertFalse(refresh.isActionViewExpanded());
		// After the refresh, the last stopped track's row ends with " [Stopped]", and the new mix
		// row comes last.
		assertEquals(ROWS.replace("bright note, bundled with the app.", "bright note, bundled with the app. [Stopped]")
				+ "Mix Three | Tracks from the web mix playlist.\n", rows());
		assertEquals(7, host.audio.getPlaylist().size());

		// Refreshed while a track plays, the list keeps the playing row, and Next goes on from it.
		tap(BRIGHT_NOTE);
		assertTrue(toolbarMenu.performItemAction(refresh, 0));
		// The action view collapsing is the sign that this refresh is done.
		host.await("expanded while playing", () -> !refresh.isActionViewExpanded());
		frames();
		// The playing row keeps its place, so next moves on from Bright Note to the following row,
		// Web Track.
		assertTrue(rows().contains("bright note, bundled with the app. [Playing]"));
		click(R.id.next);
		assertEquals("Web Track", host.audio.getCurrentItem().title);
	}

	@Test
	public void showsTrackInfoOfAFileAndOfALiveStream() throws Exception {
		start();
		tagBassNote();
		contextClick(BASS_NOTE, R.string.audio_context_menu_track_info);
		// The same dialog object is formatted and then closed with its OK button.
		Dialog info = awaitTrackInfo();
		assertEquals("Bass Note\nartist: Low End\nalbum: Deep Notes\nyear: 2021\ndescription: A deep note, bundled with the app.", trackInfo(info));
		closeTrackInfo(info);

		// Counts the dialogs shown so far, so the progress dialog of this lookup can be found by
		// its position in the shown list below.
		int shown = ShadowDialog.getShownDialogs().size();
		contextClick(LIVE_RADIO, R.string.audio_context_menu_track_info);
		assertEquals(STREAM_INFO, trackInfo(awaitTrackInfo()));
		// The progress dialog shown while the figures were fetched is gone.
		Dialog progress = ShadowDialog.getShownDialogs().get(shown + 1);
		assertTrue(progress instanceof ProgressDialog);
		assertFalse(progress.isShowing());
	}

	@Test
	public void turningWhileAFileTrackInfoLoadsShowsItOnceTheListIsBack() throws Exception {
		start();
		tagBassNote();
		// The lookup is held while the screen is recreated. It finishes only after the countdown,
		// and its result must still reach the new screen.
		CountDownLatch held = holdTasks();
		contextClick(BASS_NOTE, R.string.audio_context_menu_track_info);
		assertTrue(shownDialog() instanceof ProgressDialog);
		recreate();
		held.countDown();
		assertEquals("Bass Note\nartist: Low End\nalbum: Deep Notes\nyear: 2021\ndescription: A deep note, bundled with the app.", trackInfo(awaitTrackInfo()));
	}

	@Test
	public void failedTrackInfoLookups() throws Exception {
		start();
		// Tags that cannot be read: only the title and description are shown.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(WEB, new HashMap<String, String>()),
				new IllegalArgumentException("unreadable"));
		// The retriever was told to throw for WEB with no headers, so the tags of this row cannot
		// be read.
		contextClick(WEB_TRACK, R.string.audio_context_menu_track_info);
		assertEquals("Web Track\ndescription: A track on the web that can be downloaded.", trackInfo(awaitTrackInfo()));
		// Cancelling closes the info dialog before the next lookup.
		shownDialog().cancel();

		// A stream whose statistics page fails: the waiting dialog goes and the user is told.
		sevenHtml = null;
		// With sevenHtml null, /7.html returns 404. The test polls for the toast because the fetch
		// runs off the main thread.
		contextClick(LIVE_RADIO, R.string.audio_context_menu_track_info);
		host.await("told", () -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
		Dialog waiting = ShadowDialog.getLatestDialog();
		assertTrue(waiting instanceof ProgressDialog);
		assertFalse(waiting.isShowing());
	}

	@Test
	public void setsRingtoneNotificationAndAlarmSoundsAndSharesATrack() throws Exception {
		// Storage is reported as mounted and the write-settings app-op is refused, so the first
		// request has to pass through both permission steps.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
		start();

		// Ringtone: first the settings permission, then storage, then the service sets it.
		contextClick(BASS_NOTE, R.string.audio_context_menu_ringtone);
		AlertDialog ask = (AlertDialog) shownDialog();
		assertEquals(screen.getString(R.string.write_settings_permission_request),
				((TextView) ask.findViewById(android.R.id.message)).getText().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle();
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", request.requestedPermissions[0]);
		assertNull(shadowOf(host.app).peekNextStartedService());
		shadowOf(host.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		// getNextStartedService takes each intent off the queue, so each later call sees the next
		// request, and peek further down finds the queue empty.
		Intent set = shadowOf(host.app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals("Bass Note", ((AudioItem) set.getParcelableExtra("com.nortaLin.SetRingtoneService.AUDIO_ITEM")).title);
		assertEquals("Audio592226", set.getStringExtra("com.nortaLin.SetRingtoneService.AUDIO_FOLDER"));
		// The type extra carries RingtoneManager's values: TYPE_RINGTONE is 1, TYPE_NOTIFICATION
		// is 2 and TYPE_ALARM is 4.
		assertEquals(1, set.getIntExtra("com.nortaLin.SetRingtoneService.RINGTONE_TYPE", 0));

		// With both permissions held, notification and alarm sounds are set at once.
		contextClick(BRIGHT_NOTE, R.string.audio_context_menu_notification_sound);
		set = shadowOf(host.app).getNextStartedService();
		assertEquals("Bright Note", ((AudioItem) set.getParcelableExtra("com.nortaLin.SetRingtoneService.AUDIO_ITEM")).title);
		assertEquals(2, set.getIntExtra("com.nortaLin.SetRingtoneService.RINGTONE_TYPE", 0));
		// A web track may be an alarm sound; the item sent with the request carries its web
		// address.
		contextClick(WEB_TRACK, R.string.audio_context_menu_alarm_sound);
		set = shadowOf(host.app).getNextStartedService();
		assertEquals(WEB, ((AudioItem) set.getParcelableExtra("com.nortaLin.SetRingtoneService.AUDIO_ITEM")).uri);
		assertEquals(4, set.getIntExtra("com.nortaLin.SetRingtoneService.RINGTONE_TYPE", 0));

		// A live stream cannot be an alarm sound.
		contextClick(LIVE_RADIO, R.string.audio_context_menu_alarm_sound);
		// No service is queued after the live-stream request; a toast explains why instead.
		assertNull(shadowOf(host.app).peekNextStartedService());
		assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());

		contextClick(WEB_TRACK, R.string.audio_context_menu_share);
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Listening to Web Track " + WEB, send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void cacheEntriesDownloadAndPlayCancelAndDelete() throws Exception {
		start();
		// The player can't open the track at its web address: the downloaded file has to play.
		ShadowMediaPlayer.addException(DataSource.toDataSource(WEB), new IOException("no web host"));
		// Since the player fails on WEB, playback can only succeed from the downloaded file, and
		// isStreaming being false confirms that it did.
		contextClick(WEB_TRACK, R.string.audio_context_menu_download_and_play);
		host.await("downloaded and playing", () -> host.cache.getCacheItem(WEB).state == CacheItem.Status.DOWNLOADED && host.audio.isPlaying());
		frames();
		final File file = new File(host.cache.getItemFilePath(WEB));
		// The file holds the 40000 served bytes.
		assertEquals(wav.length, file.length());
		assertTrue(host.cache.getCacheItem(WEB).cached);
		assertEquals("Web Track", host.audio.getCurrentItem().title);
		assertFalse(host.audio.isStreaming());
		assertEquals("Web Track 0:00/2:05 [pause]", bar());

		contextClick(WEB_TRACK, R.string.audio_context_menu_delete_download);
		// Deletion happens off the main thread, so the test polls for the file to go.
		host.await("deleted", () -> !file.exists());
		assertFalse(host.cache.getCacheItem(WEB).cached);

		// Both latches are set before the download starts, so the handler holds the web track
		// after 1000 bytes.
		trackAsked = new CountDownLatch(1);
		trackRelease = new CountDownLatch(1);
		contextClick(WEB_TRACK, R.string.audio_context_menu_download);
		host.idle();
		// The cancel is sent only after the server has been asked for the track, so it reaches a
		// download that is running.
		assertTrue(trackAsked.await(10, TimeUnit.SECONDS));
		contextClick(WEB_TRACK, R.string.audio_context_menu_cancel_download);
		host.idle();
		// The screen handles the cancel before the release. The release then lets the held handler
		// finish, and the download must end as CANCELLED with no file.
		trackRelease.countDown();
		host.await("cancelled", () -> host.cache.getCacheItem(WEB).state == CacheItem.Status.CANCELLED);
		assertFalse(new File(host.cache.getItemFilePath(WEB)).exists());
	}

	@Test
	public void autoPlayTrackPlaysItsTrackAndRotationKeepsTheTitleAndTrackInfo() throws Exception {
		// The extra holds a row index; here it is BRIGHT_NOTE, which is 1.
		start(new Intent(Intent.ACTION_MAIN).putExtra("AutoPlayTrack", BRIGHT_NOTE));
		assertEquals("Bright Note", host.audio.getCurrentItem().title);
		assertTrue(host.audio.isPlaying());
		assertEquals("Bright Note 0:00/2:05 [pause]", bar());

		contextClick(LIVE_RADIO, R.string.audio_context_menu_track_info);
		assertEquals(STREAM_INFO, trackInfo(awaitTrackInfo()));

		seekTo(30000);
		// The screen is recreated without any change of qualifiers.
		recreate();
		assertEquals("Audio 592226", screen.getSupportActionBar().getTitle().toString());
		// The position set before the turn, 30000 ms, still reads 0:30 afterwards.
		assertEquals("Bright Note 0:30/2:05 [pause]", bar());
		assertEquals(30, host.audio.getPosition() / 1000);
		// The stream info dialog comes back after the turn with the same text.
		assertEquals(STREAM_INFO, trackInfo(shownDialog()));

		// The launch extra plays its track once: stopped, the screen stays stopped when turned.
		shownDialog().dismiss();
		// Stops the player after the autoplayed track has been played.
		menuClick(R.id.stop);
		assertTrue(host.audio.isStopped());
		recreate();
		// After the next recreate the player stays stopped, so the extra does not start its track
		// a second time.
		assertTrue(host.audio.isStopped());
	}
}
