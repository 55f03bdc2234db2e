/*
 * Drives screen Audio592199 through a Robolectric activity controller. It checks what the user
 * sees in the rows, the player bar, the menus, dialogs and toasts, the intents started, and what
 * the audio and cache services hold afterwards. setUp serves the mix .m3u and installs a default
 * ProxySelector that routes the screen's site to the test server; tearDown puts the old selector
 * back. Each test starts the screen, acts through taps and menu or context clicks, and waits with
 * host.await or host.idle before asserting, because expansion, downloads and lookups finish later.
 */
package com.nortaLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import android.provider.Settings;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of screen Audio592199, driven through the screen with its real services and manager
 * (ScreenHost). The screen's web tracks are on localhost:8765 (its arrays): a server of this test
 * on a free loopback port answers for that address, as a proxy would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class Audio592199Test extends ScreenDriver<Audio592199> {
	private static final String SITE = "http://localhost:8765";
	/**
	 * One row per line as "title | description", in list order; the last two come from the mix
	 * .m3u, so they appear only once the list has been expanded.
	 */
	private static final String ROWS = "Morning Bell | A bright bell tone, bundled with the app.\n"
			+ "Evening Hum | A low hum, bundled with the app.\n"
			+ "Web Track | A track on the web that can be downloaded.\n"
			+ "Live Radio | The live stream of the local radio.\n"
			+ "Mix One | Tracks from the web mix playlist.\n"
			+ "Mix Two | Tracks from the web mix playlist.\n";
	/**
	 * Row positions in ROWS; the two mix tracks sit at 4 and 5 and are used by number.
	 */
	private static final int MORNING_BELL = 0, EVENING_HUM = 1, WEB_TRACK = 2, LIVE_RADIO = 3;
	/**
	 * The platform line separator, which the expected stream-info text uses between some lines and
	 * "\n" between others.
	 */
	private static final String NL = System.getProperty("line.separator");

	/**
	 * The default selector in place before setUp, kept so that tearDown can restore the JVM-wide
	 * default for later tests.
	 */
	private ProxySelector systemProxies;

	public Audio592199Test() {
		super(Audio592199.class);
	}

	@Before
	public void setUp() throws Exception {
		// The .m3u names its two tracks by path only; item(4) later shows that the list resolves
		// these paths against the site.
		serve("/playlists/mix.m3u", 200, "#EXTM3U\n#EXTINF:120,Mix One\n/tracks/m3u_track1.wav\n#EXTINF:120,Mix Two\n/tracks/m3u_track2.wav\n");
		final Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
		systemProxies = ProxySelector.getDefault();
		// ProxySelector.setDefault affects the whole process, so every request the screen makes to
		// localhost:8765 reaches the test server as an HTTP proxy, and all other hosts connect
		// directly.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// An authority is routed when it is a suffix of SITE; "localhost:8765" is one, so
				// it gets the proxy.
				return Collections.singletonList(SITE.endsWith(uri.getAuthority()) ? proxy : Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
	}

	@After
	public void tearDown() {
		// Without this the routing would stay in force for the other test classes running in the
		// same JVM.
		ProxySelector.setDefault(systemProxies);
	}

	@Override
	String site() {
		return SITE;
	}

	/** The list is expanded by the playlist manager (the .m3u entry is fetched). */
	@Override
	void loaded() throws Exception {
		// The list counts as loaded only when the manager is neither loading nor expanding and the
		// RecyclerView has laid out at least one row.
		host.await("the track list", () -> !Audio592199_PlaylistManager.isLoadingOrExpanding(screen) && list().getChildCount() > 0);
	}

	private void tagMorningBell() throws Exception {
		// Gives the bundled morning_bell.wav the artist, album and year that the track-info dialog
		// is expected to list.
		tagAsset("Audio592199/morning_bell.wav", "The Band", "First Album", "1999");
	}

	/** The spinner the refresh item shows in the toolbar while the list is expanded, if any. */
	private static ProgressBar spinner(View view) {
		// SeekBar is a subclass of ProgressBar, so it is left out here or the player's seek bar
		// would count as the spinner; isShown also requires every ancestor to be visible.
		if (view instanceof ProgressBar && !(view instanceof SeekBar) && view.isShown()) {
			return (ProgressBar) view;
		}
		// Searches the children depth-first in order and returns the first shown spinner it finds;
		// null means none is showing.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ProgressBar found = spinner(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void startsFromTheLauncherWithItsTracksAndNoTrackPlaying() throws Exception {
		startFromLauncher();

		assertEquals("Audio 592199", screen.getSupportActionBar().getTitle().toString());
		assertEquals(ROWS, rows());
		// In the bar text here and below, the title comes first, then elapsed/duration in m:ss,
		// then the play or pause control in brackets.
		assertEquals("No track 0:00/0:00 [play]", bar());
		assertFalse(view(R.id.seekbar).isEnabled());
		assertEquals("Audio592199/playlist_0", host.audio.getPlaylist().id);
		// The mix's relative path /tracks/m3u_track1.wav ends up with SITE in front of it.
		assertEquals(SITE + "/tracks/m3u_track1.wav", item(4).uri);
		assertTrue(host.audio.isStopped());
	}

	@Test
	public void playsATrackAndTheBarFollowsPauseResumeStepsAndSeeking() throws Exception {
		start();
		tap(MORNING_BELL);
		assertTrue(host.audio.isPlaying());
		assertEquals("Morning Bell", host.audio.getCurrentItem().title);
		// 2:05 is the track's 125 seconds written as m:ss.
		assertEquals("Morning Bell 0:00/2:05 [pause]", bar());
		assertTrue(view(R.id.seekbar).isEnabled());

		click(R.id.pause);
		assertTrue(host.audio.isPaused());
		assertEquals("Morning Bell 0:00/2:05 [play]", bar());
		// The paused time blinks; the screen left stops it, and back it blinks again.
		assertTrue(timeBlinks());
		// Pausing and stopping the activity takes it out of view, and restart and resume bring it
		// back; host.idle lets the screen run its pending work before the blinking is sampled
		// again.
		controller.pause().stop();
		assertFalse(timeBlinks());
		controller.restart().resume();
		host.idle();
		assertTrue(timeBlinks());
		click(R.id.play);
		assertTrue(host.audio.isPlaying());
		assertEquals("Morning Bell 0:00/2:05 [pause]", bar());

		click(R.id.next);
		assertEquals("Evening Hum", host.audio.getCurrentItem().title);
		assertEquals("Evening Hum 0:00/2:05 [pause]", bar());
		click(R.id.prev);
		assertEquals("Morning Bell", host.audio.getCurrentItem().title);
		assertEquals("Morning Bell 0:00/2:05 [pause]", bar());

		// A touch in the middle of the seek bar seeks the track there.
		SeekBar seekBar = (SeekBar) view(R.id.seekbar);
		// x is the middle of the track between the two paddings, which stands for half of the
		// 125-second track.
		float x = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) / 2f;
		float y = seekBar.getHeight() / 2f;
		// A down event and an up event at the same point, 10 ms apart, make a tap that the SeekBar
		// turns into a seek.
		seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
		host.idle();
		// Half of 125 s is 62.5 s; dividing the position in ms by 1000 as integers gives 62, which
		// the bar shows as 1:02.
		assertEquals(62, host.audio.getPosition() / 1000);
		assertEquals("Morning Bell 1:02/2:05 [pause]", bar());
	}

	/** Whether the elapsed time is hidden at some tick over a second and a half. */
	private boolean timeBlinks() {
		// The flag is OR-ed across the samples, so a single hidden sample out of three is enough.
		boolean hidden = false;
		for (int i = 0; i < 3; i++) {
			// Each idleFor runs the main looper's tasks that fall due in the next 500 ms, so the
			// three calls cover 1.5 s of blinking.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			hidden |= view(R.id.time_current).getVisibility() != View.VISIBLE;
		}
		return hidden;
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenuAreKeptWhenTheScreenStartsAgain() throws Exception {
		start();
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		// Choosing repeat-all from the menu replaces the button's repeat-current mode, as the
		// RepeatMode check shows.
		menuClick(R.id.repeat_mode_all);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
		assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());

		// Destroying the activity and starting a new one checks that both modes outlast the screen
		// and show checked in the new menu.
		controller.pause().stop().destroy();
		start();
		Menu menu = optionsMenu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
		// From repeat-all, one press of the repeat button turns repeat off, as the toast and the
		// final RepeatMode show.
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
		assertNotNull("the list has a playlist file to refresh", menu.findItem(R.id.refresh));

		tap(EVENING_HUM);
		menuClick(R.id.share);
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("Listening to Evening Hum", send.getStringExtra(Intent.EXTRA_TEXT));

		menuClick(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());

		menuClick(R.id.stop);
		assertTrue(host.audio.isStopped());
		// Once stopped, the bar keeps the 2:05 duration but its title is empty.
		assertEquals(" 0:00/2:05 [play]", bar());

		// Refresh re-expands the list through the manager (fetching the .m3u again); the toolbar
		// shows the spinner until the manager reports the list expanded.
		int fetched = requests.get();
		assertNull(spinner(screen.getWindow().getDecorView()));
		assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
		// peek leaves the started service in the shadow's queue; it only checks that refresh asked
		// the manager to expand.
		Intent expand = shadowOf(host.app).peekNextStartedService();
		assertEquals("com.nortaLin.Audio592199.PlaylistManager.action.EXPAND", expand.getAction());
		assertNotNull(spinner(screen.getWindow().getDecorView()));
		host.await("list fetched, expanded and saved", () -> requests.get() == fetched + 1
				&& Audio592199_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
		host.idle(); // the manager's EXPANDED broadcast, sent before it saved
		assertNull(spinner(screen.getWindow().getDecorView()));
		// This checks identity, not equality: the service plays the very list object that the
		// manager holds.
		assertTrue(Audio592199_PlaylistManager.getCurrentPlaylist() == host.audio.getPlaylist());
		// The stopped track is still the current row.
		assertEquals(ROWS.replace("A low hum, bundled with the app.", "A low hum, bundled with the app. [Stopped]"), rows());
	}

	@Test
	public void showsTrackInfoOfAFileAndOfALiveStream() throws Exception {
		start();
		tagMorningBell();
		contextClick(MORNING_BELL, R.string.audio_context_menu_track_info);
		awaitTrackInfo();
		Dialog info = shownDialog();
		assertEquals("Morning Bell\nartist: The Band\nalbum: First Album\nyear: 1999\ndescription: A bright bell tone, bundled with the app.", trackInfo(info));
		info.dismiss();

		// The figures are held back until the progress dialog is seen.
		CountDownLatch release = new CountDownLatch(1);
		// The answer's comma fields become the figures asserted below: 3 listeners, 7 peak, 32
		// maximum, 5 unique and 128 kbps, then the song "Band - Song". The second latch is the one
		// that holds the answer back.
		serve("/7.html", 200, "<html><body>3,1,7,32,5,128,Band - Song</body></html>".getBytes("UTF-8"), new CountDownLatch(1), release);
		contextClick(LIVE_RADIO, R.string.audio_context_menu_track_info);
		// While the answer is held back, the only dialog the screen can show is its waiting
		// ProgressDialog.
		assertTrue(shownDialog() instanceof ProgressDialog);
		release.countDown();
		awaitTrackInfo();
		// The statistics lines are joined with the platform separator and the other lines with
		// "\n", so the expected text mixes the two.
		assertEquals("Live Radio" + NL + NL + "Band - Song\nshoutcast: Stream is online" + NL + "Listeners: 3 (5 unique)" + NL
				+ "Peak listeners: 7" + NL + "Maximum listeners: 32" + NL + "Bitrate: 128 kbps"
				+ "\ndescription: The live stream of the local radio.", trackInfo(shownDialog()));
	}

	@Test
	public void turningWhileAFileTrackInfoLoadsShowsItOnceTheListIsBack() throws Exception {
		start();
		tagMorningBell();
		// The latch is released only after recreate, so the lookup finishes while the new screen
		// is in place.
		CountDownLatch held = holdTasks();
		contextClick(MORNING_BELL, R.string.audio_context_menu_track_info);
		assertTrue(shownDialog() instanceof ProgressDialog);
		recreate();
		held.countDown();
		assertEquals("Morning Bell\nartist: The Band\nalbum: First Album\nyear: 1999\ndescription: A bright bell tone, bundled with the app.", trackInfo(awaitTrackInfo()));
	}

	@Test
	public void failedTrackInfoLookupsShowTheTitleAndDescriptionOnly() throws Exception {
		start();
		// Tags that cannot be read.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(item(WEB_TRACK).uri, new java.util.HashMap<String, String>()),
				new IllegalArgumentException("unreadable"));
		contextClick(WEB_TRACK, R.string.audio_context_menu_track_info);
		awaitTrackInfo();
		assertEquals("Web Track\ndescription: A track on the web that can be downloaded.", trackInfo(shownDialog()));
		shownDialog().dismiss();

		// A stream whose statistics page fails; the screen remembers it and asks no more.
		serve("/7.html", 404, "no");
		contextClick(LIVE_RADIO, R.string.audio_context_menu_track_info);
		awaitTrackInfo();
		String streamOnly = "Live Radio\ndescription: The live stream of the local radio.";
		assertEquals(streamOnly, trackInfo(shownDialog()));
		shownDialog().dismiss();
		// Comparing this count afterwards shows that the second ask sent no request, because the
		// failed stream is remembered.
		int asked = requests.get();
		contextClick(LIVE_RADIO, R.string.audio_context_menu_track_info);
		awaitTrackInfo();
		assertEquals(streamOnly, trackInfo(shownDialog()));
		assertEquals(asked, requests.get());
	}

	@Test
	public void setsRingtoneNotificationAndAlarmSoundsAndSharesATrack() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
		// With WRITE_SETTINGS set to errored, the screen has to send the user to the system
		// settings page before it can set any sound.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
		start();

		// Ringtone: first the settings permission, then storage, then the service sets it.
		contextClick(MORNING_BELL, R.string.audio_context_menu_ringtone);
		android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) shownDialog();
		assertEquals(screen.getString(R.string.write_settings_permission_request),
				((TextView) ask.findViewById(android.R.id.message)).getText().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle();
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		// The op is allowed before the result is delivered, so the screen finds the permission
		// granted when it checks on return.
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
		assertEquals("Morning Bell", ((AudioItem) set.getParcelableExtra("com.nortaLin.SetRingtoneService.AUDIO_ITEM")).title);
		assertEquals("Audio592199", set.getStringExtra("com.nortaLin.SetRingtoneService.AUDIO_FOLDER"));
		// The ringtone request carries type 1; the notification request below carries 2.
		assertEquals(1, set.getIntExtra("com.nortaLin.SetRingtoneService.RINGTONE_TYPE", 0));

		// With both permissions held, a notification sound is set at once.
		contextClick(EVENING_HUM, R.string.audio_context_menu_notification_sound);
		set = shadowOf(host.app).getNextStartedService();
		assertEquals("Evening Hum", ((AudioItem) set.getParcelableExtra("com.nortaLin.SetRingtoneService.AUDIO_ITEM")).title);
		assertEquals(2, set.getIntExtra("com.nortaLin.SetRingtoneService.RINGTONE_TYPE", 0));

		// A live stream cannot be an alarm sound.
		contextClick(LIVE_RADIO, R.string.audio_context_menu_alarm_sound);
		// No service is started for a live stream; the only answer is the toast.
		assertNull(shadowOf(host.app).peekNextStartedService());
		assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());

		contextClick(WEB_TRACK, R.string.audio_context_menu_share);
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// Sharing a web track adds its URI after the title, unlike the bundled track shared from
		// the options menu.
		assertEquals("Listening to Web Track " + SITE + "/tracks/web_track.wav", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void cacheEntriesDownloadAndPlayCancelAndDelete() throws Exception {
		start();
		String download = screen.getString(R.string.audio_context_menu_download);
		// The adapter adds the download entries only when the cache is on, the item is
		// downloadable and it is not a live stream, so the bundled track and the radio lack them.
		assertFalse("a bundled track is not downloaded", contextMenuTitles(MORNING_BELL).contains(download));
		assertFalse("a live stream is not downloaded", contextMenuTitles(LIVE_RADIO).contains(download));
		assertTrue(contextMenuTitles(WEB_TRACK).contains(download));

		// 40000 zero bytes; only their length is compared with the cached file.
		final byte[] wav = new byte[40000];
		// The release latch starts at 0, so this answer is never held back, and the returned URI
		// must equal the row's own.
		final String uri = serve("/tracks/web_track.wav", 200, wav, new CountDownLatch(1), new CountDownLatch(0));
		assertEquals(uri, item(WEB_TRACK).uri);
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
		// The deletion is polled on the file itself; after that the cache item must report that it
		// is no longer cached.
		host.await("deleted", () -> !file.exists());
		assertFalse(host.cache.getCacheItem(uri).cached);

		// The second track of the mix is slow to come: its download is cancelled on the way.
		CountDownLatch asked = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		final String slow = serve("/tracks/m3u_track2.wav", 200, wav, asked, release);
		// Row 5 is Mix Two, whose .m3u path resolved against the site is the slow URI.
		assertEquals(slow, item(5).uri);
		contextClick(5, R.string.audio_context_menu_download);
		host.idle();
		// Waiting on asked shows that the download request reached the server before the cancel is
		// sent.
		assertTrue(asked.await(10, TimeUnit.SECONDS));
		contextClick(5, R.string.audio_context_menu_cancel_download);
		host.idle();
		// The answer is released only after the cancel, so the download cannot finish first; the
		// item must end CANCELLED with no file left.
		release.countDown();
		host.await("cancelled", () -> host.cache.getCacheItem(slow).state == CacheItem.Status.CANCELLED);
		assertFalse(new File(host.cache.getItemFilePath(slow)).exists());
	}

	@Test
	public void autoPlayTrackPlaysItsTrackAndRotationKeepsTheTitleAndTrackInfo() throws Exception {
		// The AutoPlayTrack extra names a row position, here 1 for Evening Hum.
		start(new Intent(Intent.ACTION_MAIN).putExtra("AutoPlayTrack", EVENING_HUM));
		assertEquals("Evening Hum", host.audio.getCurrentItem().title);
		assertTrue(host.audio.isPlaying());
		assertEquals("Evening Hum 0:00/2:05 [pause]", bar());

		tagMorningBell();
		contextClick(MORNING_BELL, R.string.audio_context_menu_track_info);
		awaitTrackInfo();
		String info = trackInfo(shownDialog());
		assertTrue(info, info.contains("artist: The Band"));

		recreate();
		assertEquals("Audio 592199", screen.getSupportActionBar().getTitle().toString());
		assertEquals("Evening Hum 0:00/2:05 [pause]", bar());
		assertEquals(info, trackInfo(shownDialog()));
		// The dialog shown after recreate must belong to the new activity, not to the destroyed
		// one.
		assertTrue("the new screen shows the dialog again", shownDialog().getOwnerActivity() == screen);

		// The launch extra plays its track once: stopped, the screen stays stopped when turned.
		shownDialog().dismiss();
		menuClick(R.id.stop);
		assertTrue(host.audio.isStopped());
		// recreate keeps the launch intent with its AutoPlayTrack extra, so this checks that the
		// extra is not acted on a second time.
		recreate();
		assertTrue(host.audio.isStopped());
	}
}
