/*
 * Drives AudioService through the same start intents and binder the screens use, with
 * ShadowMediaPlayer simulating playback, and checks the service's state broadcasts, its getters
 * and its foreground status. setUp gives every test URI a 5000 ms length and a 100 ms preparation
 * delay, records the shadow of each player the service creates, and captures the service's local
 * broadcasts into one list. Time moves only when a test idles the main looper, so preparing,
 * playing and completing are each driven explicitly by idle and idleFor. states() drains the
 * captured broadcasts, so tests call it to discard earlier events before asserting on the next
 * ones.
 */
package com.nortaLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Three tracks on localhost; the shadow player never fetches them and answers from the media
	 * info registered in setUp instead.
	 */
	private static final String[] URIS = {"http://localhost/one.mp3", "http://localhost/two.mp3", "http://localhost/three.mp3"};
	private static final String[] TITLES = {"One", "Two", "Three"};
	/**
	 * Length of every track in ms; the completion tests idle this long, after the 100 ms
	 * preparation, to reach a track's end.
	 */
	private static final int DURATION = 5000;

	private Application app;
	private ServiceController<AudioService> controller;
	private AudioService service;
	private Playlist playlist;
	/**
	 * Every broadcast the service sends on the five watched actions, in arrival order; states()
	 * empties it and lastBroadcast only reads it.
	 */
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	/**
	 * Shadows of each MediaPlayer the service creates, in creation order, so a test can fire
	 * callbacks such as an error on the newest one.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

	@Before
	public void setUp() {
		ProcessState.reset();
		app = RuntimeEnvironment.getApplication();
		for (String uri : URIS) {
			// Length 5000 ms and preparation delay 100 ms: after a play command the shadow needs
			// 100 ms of looper time before it reports prepared, which is why the tests idle 100 ms
			// before expecting Playing.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(DURATION, 100));
		}
		// Called for each MediaPlayer built after this point, including those the service makes
		// while it runs.
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(shadow);
			}
		});
		// All five actions share one filter and one receiver, so the broadcasts list keeps their
		// relative order.
		IntentFilter filter = new IntentFilter("com.nortaLin.broadcast.STATE_CHANGED");
		filter.addAction("com.nortaLin.broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addAction("com.nortaLin.broadcast.POSITION_CHANGED");
		filter.addAction("com.nortaLin.broadcast.TRACK_CHANGED");
		filter.addAction("com.nortaLin.broadcast.ERROR");
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);

		// create() runs onCreate only; each start command is delivered later through start(), one
		// intent at a time.
		controller = Robolectric.buildService(AudioService.class).create();
		// The screens reach the service through the binder, as in their ServiceConnection.
		service = (AudioService) ((ServiceBinder) controller.get().onBind(new Intent("com.nortaLin.audio.action.START")))
				.serviceRef.get();
		// Handing the list over directly lets most play intents here carry no playlist id or load
		// intent.
		playlist = playlist("Test/playlist_0");
		service.setPlaylist(playlist);
	}

	/**
	 * Builds the three-track test list under the given id, titled "Test", with empty descriptions
	 * and type "web" for each track.
	 */
	private static Playlist playlist(String id) {
		return new Playlist.PlaylistExpander(id, "Test")
				.expand(URIS, TITLES, new String[] {"", "", ""}, new String[] {"web", "web", "web"}).build();
	}

	private void start(Intent intent) {
		// Every command goes in with no flags and start id 1.
		controller.withIntent(intent).startCommand(0, 1);
	}

	private void start(String action) {
		start(new Intent(action, null, app, AudioService.class));
	}

	/**
	 * Plays a track as a screen's track list would: errorCount is zeroed so failures from earlier
	 * steps do not carry over, and continue-playback is cleared so the track starts from the
	 * beginning instead of resuming.
	 */
	private void playTrack(int index) {
		service.errorCount = 0;
		service.setContinuePlayback(false);
		start(new Intent(service.getPlayAction(), null, app, AudioService.class).putExtra("com.nortaLin.extra.TRACK_INDEX", index));
	}

	private static void idle() {
		// Runs every task already due on the main looper without moving its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void idleFor(long millis) {
		// Moves the main looper's clock forward by millis and runs each task that falls due, which
		// is how preparation, progress and completion happen here.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The STATE names broadcast since the last call. */
	private List<String> states() {
		List<String> states = new ArrayList<String>();
		for (Intent intent : broadcasts) {
			if ("com.nortaLin.broadcast.STATE_CHANGED".equals(intent.getAction())) {
				// Going through State.valueOf makes an unknown name fail the test with an
				// exception rather than pass as text.
				states.add(AudioService.State.valueOf(intent.getStringExtra("com.nortaLin.extra.STATE")).name());
			}
		}
		// Clearing drops the other actions as well, so each call reports only what happened since
		// the previous call.
		broadcasts.clear();
		return states;
	}

	/**
	 * Returns the most recent captured broadcast with this action, or null if there is none; the
	 * list is left as it is.
	 */
	private Intent lastBroadcast(String action) {
		Intent last = null;
		for (Intent intent : broadcasts) {
			if (action.equals(intent.getAction())) {
				last = intent;
			}
		}
		return last;
	}

	@Test
	public void playsTheChosenTrack() {
		// Before the looper runs, the service has only begun preparing: the text and track-changed
		// broadcasts are already out, while position and duration read -1 because no track is
		// loaded yet.
		playTrack(1);
		assertEquals("Two", lastBroadcast("com.nortaLin.broadcast.NOW_PLAYING_TEXT_CHANGED")
				.getStringExtra("com.nortaLin.extra.NOW_PLAYING_TEXT"));
		assertNotNull(lastBroadcast("com.nortaLin.broadcast.TRACK_CHANGED"));
		assertEquals("[Preparing]", states().toString());
		assertFalse(service.isTrackLoaded());
		assertEquals(-1, service.getPosition());
		assertEquals(-1, service.getDuration());

		// idle runs the posted work; the further 100 ms covers the shadow's preparation delay,
		// after which the state turns to Playing.
		idle();
		idleFor(100);
		assertEquals("[Playing]", states().toString());
		assertTrue(service.isPlaying());
		assertTrue(service.isStreaming());
		assertSame(playlist.getItem(1), service.getCurrentItem());
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals("Two", service.getNowPlayingText());
		assertEquals(DURATION, service.getDuration());
		// Position follows the looper clock: one second of idle time is exactly 1000 ms of
		// playback.
		idleFor(1000);
		assertEquals(1000, service.getPosition());
		// While playing, the service stays in the foreground with a notification.
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		assertFalse(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void pausesAndResumes() {
		playTrack(0);
		idleFor(100);
		idleFor(1000);
		// Discards Preparing and Playing so the next assert sees only the pause.
		states();
		start(service.getPauseAction());
		assertEquals("[Paused]", states().toString());
		assertTrue(service.isPaused());
		assertTrue(shadowOf(service).isForegroundStopped());
		// The clock moves on while paused, but the position stays at 1000.
		idleFor(1000);
		assertEquals(1000, service.getPosition());

		// The play button sends PLAY for the current track: the paused track goes on where it was.
		start(new Intent(service.getPlayAction(), null, app, AudioService.class)
				.putExtra("com.nortaLin.extra.TRACK_INDEX", playlist.getCurrentIndex()));
		assertEquals("[Playing]", states().toString());
		idleFor(500);
		// Resumed from 1000, then 500 ms more of playback gives 1500.
		assertEquals(1500, service.getPosition());

		// A track chosen from the list (resume flag cleared) starts again from the beginning.
		start(service.getPauseAction());
		playTrack(0);
		idleFor(100);
		// Pause, then a fresh play of the same track goes through Preparing again and restarts at
		// 0.
		assertEquals("[Paused, Preparing, Playing]", states().toString());
		assertEquals(0, service.getPosition());
	}

	@Test
	public void stops() {
		playTrack(0);
		idleFor(100);
		states();
		// Stop unloads the track, leaves the foreground and ends the service itself.
		start(service.getStopAction());
		assertEquals("[Stopped]", states().toString());
		assertTrue(service.isStopped());
		assertFalse(service.isTrackLoaded());
		assertEquals(-1, service.getPosition());
		assertTrue(shadowOf(service).isForegroundStopped());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void stepsToNextAndPreviousTrack() {
		playTrack(0);
		idleFor(100);
		// Each step prepares a new track, hence another 100 ms before it plays.
		start(service.getNextAction());
		idleFor(100);
		assertEquals("Two", service.getNowPlayingText());
		assertTrue(service.isPlaying());
		start(service.getPreviousAction());
		idleFor(100);
		assertEquals("One", service.getNowPlayingText());
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		// With repeat off, a step past the last track ends playback.
		playTrack(2);
		idleFor(100);
		// No idle follows: the step past the last track stops playback at once.
		start(service.getNextAction());
		assertTrue(service.isStopped());
	}

	@Test
	public void advancesOnCompletionByRepeatAndShuffle() {
		// OFF: on to the next track, and after the last one playback stops.
		playTrack(1);
		idleFor(100);
		// 5000 ms of playback completes Two; the next track is already preparing, so the text
		// reads Three before it plays.
		idleFor(DURATION);
		assertEquals("Three", service.getNowPlayingText());
		// 100 ms to prepare Three plus its full length reaches the end of the list.
		idleFor(100 + DURATION);
		assertTrue(service.isStopped());

		// ONE_TRACK: the same track again.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// setRepeatMode writes through to the playlist the service holds.
		assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
		playTrack(2);
		// With ONE_TRACK the completed track is prepared again; after 100 ms it plays and the
		// index stays at 2.
		idleFor(100 + DURATION);
		assertEquals("Three", service.getNowPlayingText());
		idleFor(100);
		assertTrue(service.isPlaying());
		assertEquals(2, playlist.getCurrentIndex());

		// ALL_TRACKS: from the last track round to the first.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		playTrack(2);
		idleFor(100 + DURATION);
		assertEquals("One", service.getNowPlayingText());

		// SHUFFLE: the playlist's shuffled order, every track once, then the end.
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// The shuffled order starts at the current index, so the index is set to 0 before
		// shuffle() and the play starts there.
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.setCurrentIndex(0);
		playlist.shuffle();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		playTrack(0);
		Set<String> played = new HashSet<String>();
		// Each pass waits 100 ms to prepare, records the title, then the full length to complete;
		// three distinct titles show no track played twice before the stop.
		for (int i = 0; i < URIS.length; i++) {
			idleFor(100);
			assertTrue(service.isPlaying());
			played.add(service.getNowPlayingText());
			idleFor(DURATION);
		}
		assertEquals(3, played.size());
		assertTrue(service.isStopped());
	}

	@Test
	public void seeks() {
		playTrack(0);
		idleFor(100);
		// idle runs any work the seek posted before the POSITION_CHANGED broadcast is checked.
		service.seekTo(2500);
		idle();
		assertEquals(2500, lastBroadcast("com.nortaLin.broadcast.POSITION_CHANGED").getIntExtra("com.nortaLin.extra.SEEK_POSITION", 0));
		assertEquals(2500, service.getPosition());
	}

	@Test
	public void skipsAndReportsTracksThatFail() {
		// Track 1 cannot be opened; track 2 fails while it prepares; track 0 plays.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// A registered exception makes setting Two as the data source throw, so the track fails
		// before any preparing.
		ShadowMediaPlayer.addException(DataSource.toDataSource(URIS[1]), new IOException("unreachable"));
		playTrack(1);
		// The failure is reported and counted, and within the same start command the service has
		// already moved on to Three.
		assertEquals("Cannot play Two", lastBroadcast("com.nortaLin.broadcast.ERROR").getStringExtra("com.nortaLin.extra.ERROR_MESSAGE"));
		assertEquals(1, service.errorCount);
		assertEquals("Three", service.getNowPlayingText());
		broadcasts.clear();
		// Fires an error on the newest player, Three's, as if preparing had failed; with
		// ALL_TRACKS the service wraps round to One.
		players.get(players.size() - 1).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		idle();
		assertEquals("Cannot play Three", lastBroadcast("com.nortaLin.broadcast.ERROR").getStringExtra("com.nortaLin.extra.ERROR_MESSAGE"));
		assertEquals(2, service.errorCount);
		idleFor(100);
		assertTrue(service.isPlaying());
		assertEquals("One", service.getNowPlayingText());

		// When every track of the list fails, playback stops.
		ShadowMediaPlayer.addException(DataSource.toDataSource(URIS[0]), new IOException("unreachable"));
		ShadowMediaPlayer.addException(DataSource.toDataSource(URIS[2]), new IOException("unreachable"));
		playTrack(0);
		assertEquals(3, service.errorCount);
		assertTrue(service.isStopped());
	}

	@Test
	public void loadsAPlaylistItDoesNotHoldBeforePlaying() {
		// The load intent goes in wrapped in a PendingIntent; the service holds Test/playlist_0,
		// not the Other/playlist_0 asked for, so it is expected to send it.
		Intent loadIntent = new Intent("com.nortaLin.Test.PlaylistManager.action.LOAD", null, app, AudioService.class);
		Intent play = new Intent("com.nortaLin.audio.action.PLAY", null, app, AudioService.class)
				.putExtra("com.nortaLin.extra.TRACK_INDEX", 2)
				.putExtra("com.nortaLin.extra.PLAYER_TYPE", 0)
				.putExtra("com.nortaLin.extra.PLAYLIST_ID", "Other/playlist_0")
				.putExtra("com.nortaLin.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7, loadIntent, 0));
		// Cleared so getNextStartedService returns the service the PendingIntent starts.
		shadowOf(app).clearStartedServices();
		start(play);
		assertEquals(loadIntent.getAction(), shadowOf(app).getNextStartedService().getAction());
		// Until the asked-for list arrives the service stays stopped.
		assertTrue(service.isStopped());

		// Another list handed over is not the one asked for.
		AudioService.onPlaylistLoaded(playlist("Third/playlist_0"));
		idle();
		assertTrue(service.isStopped());
		assertSame(playlist, service.getPlaylist());
	}
}
