/*
 * Runs the same playlist-manager tests against whichever IntentService subclass a concrete
 * subclass names, reaching the manager's static helpers and its onHandleIntent by reflection.
 * setUp starts a loopback HTTP server that answers /list.m3u with a two-entry playlist, registers
 * a receiver for the manager's broadcasts, builds the manager and swaps its base context so
 * getResources() answers four test array ids. Each test hands an intent straight to
 * onHandleIntent, on the test thread or on a worker thread for the cancel case, then idles the
 * main looper so the local broadcasts arrive, and checks the last broadcast and the status read
 * back through the static helpers. Action names come from prefix, while extra names share one
 * fixed prefix.
 */
package com.nortaLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The jobs of a screen's playlist manager, run the same way against each of the four
 * (first-commit) managers: a subclass names its manager and its status reader.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlaylistManagerTestBase {
	/**
	 * Extra names share this one prefix for every manager, unlike the action names, which are
	 * built from prefix.
	 */
	private static final String EXTRA = "com.nortaLin.PlaylistManager.extra.";
	/**
	 * Name of the saved-list file in the app's files directory.
	 */
	private static final String FILE = "test_playlist.json";
	/**
	 * The playlist id every list in these tests carries and that the broadcasts echo back.
	 */
	private static final String ID = "Screen/playlist_0";
	/** Resource ids the manager's Resources answer with this test's arrays (see create()). */
	private static final int FILES = 0x7f7e0001, TITLES = 0x7f7e0002, DESCRIPTIONS = 0x7f7e0003, TYPES = 0x7f7e0004;

	private final Class<? extends IntentService> managerClass;
	/**
	 * Name of the manager's static method returning its PlaylistStatus; it differs from manager to
	 * manager, so the subclass supplies it.
	 */
	private final String statusReader;
	private final String prefix;
	private Application app;
	private IntentService manager;
	private HttpServer server;
	private String base;
	/** When set, the .m3u answer waits for it, after counting down {@link #requested}. */
	private volatile CountDownLatch gate;
	/**
	 * Counted down on the first .m3u request, so a test can wait until the expansion is held at
	 * the server.
	 */
	private final CountDownLatch requested = new CountDownLatch(1);
	/**
	 * Every broadcast captured in a test, never cleared; last() reads its final entry.
	 */
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};

	PlaylistManagerTestBase(Class<? extends IntentService> managerClass, String statusReader) {
		this.managerClass = managerClass;
		this.statusReader = statusReader;
		// Underscores in the simple class name become dots: a class Foo_Bar yields a prefix ending
		// in "Foo.Bar.", to which "action." or "broadcast." is added.
		prefix = "com.nortaLin." + managerClass.getSimpleName().replace('_', '.') + ".";
	}

	@Before
	public void setUp() throws IOException {
		ProcessState.reset();
		app = RuntimeEnvironment.getApplication();
		// Sets the manager's static current list to null so each test begins with no list,
		// whatever earlier tests left.
		call("setCurrentPlaylist", ClassParameter.from(Playlist.class, null));
		// Port 0 lets the system choose a free port; base is then built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/list.m3u", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// Counting down before waiting on the gate means requested is reached while the
				// response is still held back.
				requested.countDown();
				try {
					if (gate != null) {
						// Waits at most ten seconds, so a test whose gate never opens still
						// finishes.
						gate.await(10, TimeUnit.SECONDS);
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				// Two entries: a relative two.mp3 with a length, which the tests expect to resolve
				// to base + "/two.mp3", and /live with length -1, which they expect to become a
				// live stream.
				byte[] body = "#EXTM3U\n#EXTINF:120,Two\ntwo.mp3\n#EXTINF:-1,Live\n/live\n".getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// As the screens register: the managers' broadcasts carry CATEGORY_DEFAULT.
		IntentFilter filter = new IntentFilter();
		// An intent matches only if each of its categories is in the filter, so without
		// CATEGORY_DEFAULT here the managers' broadcasts would not be received.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(prefix + "broadcast." + b);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// create() runs onCreate only; intents are handled later by calling onHandleIntent
		// directly, not through the service's own queue.
		manager = Robolectric.buildService(managerClass, intent("LOAD")).create().get();
		// The screen's four arrays, with the .m3u entry on this test's server: the manager reads
		// them through getResources(), so its base context answers the test ids with them.
		final Map<Integer, String[]> arrays = new HashMap<Integer, String[]>();
		// Entry 0 is an asset kept as it is; entry 1 is a playlist on the test server that
		// expansion fetches and replaces with its two entries, giving three tracks.
		arrays.put(FILES, new String[] {"one.mp3", base + "/list.m3u"});
		arrays.put(TITLES, new String[] {"One", "Radio"});
		arrays.put(DESCRIPTIONS, new String[] {"Asset", "Listed"});
		arrays.put(TYPES, new String[] {"asset", "playlist"});
		// The manager's own Resources supply assets, metrics and configuration, so only the four
		// string arrays change and every other id falls through to them.
		final Resources res = manager.getResources();
		final Resources testRes = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
			@Override
			public String[] getStringArray(int id) {
				return arrays.containsKey(id) ? arrays.get(id) : super.getStringArray(id);
			}
		};
		// Replaces ContextWrapper's mBase by reflection: the manager's getResources() asks its
		// base context, so wrapping that context routes resource lookups to testRes.
		ReflectionHelpers.setField(ContextWrapper.class, manager, "mBase", new ContextWrapper(manager.getBaseContext()) {
			@Override
			public Resources getResources() {
				return testRes;
			}
		});
	}

	@After
	public void tearDown() {
		// setUp makes a new receiver registration and server for every test, so both are released
		// here each time.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		server.stop(0);
	}

	@Test
	public void loadsSavedPlaylist() throws Exception {
		Playlist saved = playlist(base + "/one.mp3");
		saved.setCurrentIndex(0); // the track the player starts, so the list it plays is equal
		// Writes the list to FILE with the same loader the managers read it with.
		new Playlist.PlaylistLoader(saved).save(app, FILE);
		// The player is asked for a list it does not hold: it sends the manager's load intent
		// and plays what the manager hands it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "/one.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
		AudioService player = Robolectric.buildService(AudioService.class).create().get();
		// The manager's own static builder makes the LOAD intent for FILE, which the player
		// receives wrapped in a PendingIntent.
		Intent loadIntent = (Intent) call("createLoadIntent", ClassParameter.from(Context.class, app), ClassParameter.from(String.class, FILE));
		player.onStartCommand(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_PLAYLIST_ID, ID)
				.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 0, loadIntent, 0)), 0, 1);
		// The player started the manager with the load intent; handling it here runs the load, and
		// the player is then expected to hold the very list the manager loaded.
		Intent loaded = handle(shadowOf(app).getNextStartedService(), "PLAYLIST_LOADED");
		assertEquals(FILE, loaded.getStringExtra(EXTRA + "FILENAME"));
		assertEquals(ID, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertTrue(saved.isEqual(call("getCurrentPlaylist")));
		assertSame(call("getCurrentPlaylist"), player.getPlaylist());
		assertEquals(base + "/one.mp3", player.getCurrentItem().uri);
		assertStatus(PlaylistStatus.FRESH, false, false, false);

		// Sleeping 5 ms makes the file older than the 1 ms maximum age given next, so that load
		// reports STALE.
		Thread.sleep(5);
		Intent stale = handle(intent("LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L), "PLAYLIST_NOT_LOADED");
		assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
		assertStatus(PlaylistStatus.STALE, false, false, false);

		// A file that does not exist gives NOT_FOUND, sent as PLAYLIST_NOT_LOADED rather than
		// ERROR.
		Intent missing = handle(intent("LOAD").putExtra(EXTRA + "FILENAME", "missing.json"), "PLAYLIST_NOT_LOADED");
		assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
		assertStatus(PlaylistStatus.NOT_FOUND, false, false, false);

		// This case is broadcast as ERROR, while the unreadable file below, with the same
		// ERROR_LOADING status, comes as PLAYLIST_NOT_LOADED.
		Intent error = handle(intent("LOAD").putExtra(EXTRA + "FILENAME", ""), "ERROR");
		assertEquals("ERROR_LOADING", error.getStringExtra(EXTRA + "STATUS"));
		assertStatus(PlaylistStatus.ERROR_LOADING, false, false, false);

		// A file that is not a playlist.
		app.openFileOutput(FILE, Context.MODE_PRIVATE).close();
		Intent unreadable = handle(intent("LOAD").putExtra(EXTRA + "FILENAME", FILE), "PLAYLIST_NOT_LOADED");
		assertEquals("ERROR_LOADING", unreadable.getStringExtra(EXTRA + "STATUS"));
		assertStatus(PlaylistStatus.ERROR_LOADING, false, false, false);
	}

	@Test
	public void expandsThenSaves() throws Exception {
		// Expansion fills the list the manager currently holds, so the empty template goes in
		// first.
		call("setCurrentPlaylist", ClassParameter.from(Playlist.class, template()));
		// SAVE_AFTER_EXPANDING makes one intent do both, and the two broadcasts arrive in that
		// order.
		handle(expandIntent().putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true), "PLAYLIST_SAVED");
		assertEquals(Arrays.asList(prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED"), actions());
		assertEquals(ID, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(FILE, broadcasts.get(1).getStringExtra(EXTRA + "FILENAME"));
		Playlist expanded = (Playlist) call("getCurrentPlaylist");
		// Three tracks: the asset, then Two and Live from the served .m3u in place of the playlist
		// entry.
		assertEquals(3, expanded.size());
		assertEquals("one.mp3", expanded.getItemUri(0));
		assertEquals(base + "/two.mp3", expanded.getItemUri(1));
		assertTrue(expanded.getItem(2).type.isLiveStream());
		assertStatus(PlaylistStatus.SAVED, false, false, false);
		Playlist.PlaylistLoader onDisk = new Playlist.PlaylistLoader();
		onDisk.load(app, FILE);
		// What was saved reads back equal to the list in memory.
		assertTrue(expanded.isEqual(onDisk.createPlaylist(app)));
	}

	@Test
	public void aPlayerWaitingForTheListPlaysItExpanded() throws Exception {
		call("setCurrentPlaylist", ClassParameter.from(Playlist.class, template()));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "/two.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
		AudioService player = Robolectric.buildService(AudioService.class).create().get();
		// The template holds no tracks yet; the player is expected to wait for the expansion and
		// then play index 1 of the expanded list, base/two.mp3.
		player.onStartCommand(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_PLAYLIST_ID, ID).putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
				.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 0, expandIntent(), 0)), 0, 1);
		handle(shadowOf(app).getNextStartedService(), "PLAYLIST_EXPANDED");
		assertSame(call("getCurrentPlaylist"), player.getPlaylist());
		assertEquals(base + "/two.mp3", player.getCurrentItem().uri);
	}

	@Test
	public void savesCurrentPlaylist() throws Exception {
		// A one-track list as current gives SAVE something to write.
		call("setCurrentPlaylist", ClassParameter.from(Playlist.class, playlist("one.mp3")));
		Intent saved = handle(intent("SAVE").putExtra(EXTRA + "FILENAME", FILE), "PLAYLIST_SAVED");
		assertEquals(FILE, saved.getStringExtra(EXTRA + "FILENAME"));
		assertTrue(app.getFileStreamPath(FILE).isFile());
		assertStatus(PlaylistStatus.SAVED, false, false, false);

		// With no current list, SAVE has nothing to write and reports ERROR_SAVING.
		call("setCurrentPlaylist", ClassParameter.from(Playlist.class, null));
		Intent error = handle(intent("SAVE").putExtra(EXTRA + "FILENAME", "other.json"), "ERROR");
		assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA + "STATUS"));
		assertStatus(PlaylistStatus.ERROR_SAVING, false, false, false);
	}

	@Test
	public void cancelStopsExpansionAndLoad() throws Exception {
		Playlist template = template();
		call("setCurrentPlaylist", ClassParameter.from(Playlist.class, template));
		// The gate holds the .m3u response so the expansion is still running when CANCEL arrives.
		gate = new CountDownLatch(1);
		// onHandleIntent runs on its own thread here, since this thread must stay free to send
		// CANCEL while the expansion waits on the server.
		Thread worker = new Thread(new Runnable() {
			public void run() {
				onHandleIntent(expandIntent());
			}
		});
		worker.start();
		// Once the request reaches the server the manager reports EXPANDING, which also counts as
		// loading and as saving.
		assertTrue(requested.await(10, TimeUnit.SECONDS));
		assertStatus(PlaylistStatus.EXPANDING, true, true, true);
		// CANCEL arrives through onStartCommand while the worker thread is still inside
		// onHandleIntent.
		manager.onStartCommand(intent("CANCEL"), 0, 2);
		// The response is released only after the cancel, so the manager sees it before expansion
		// ends.
		gate.countDown();
		worker.join(10000);
		// Delivers the broadcasts the worker thread handed to LocalBroadcastManager, which posts
		// them to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		Intent cancelled = last("ERROR");
		assertEquals("CANCELLED_EXPANDING", cancelled.getStringExtra(EXTRA + "STATUS"));
		assertEquals(ID, cancelled.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertStatus(PlaylistStatus.CANCELLED_EXPANDING, false, false, false);
		// A cancelled expansion leaves the same template object in place.
		assertSame(template, call("getCurrentPlaylist"));

		// A load the manager takes up after the cancel is cancelled too.
		new Playlist.PlaylistLoader(playlist("one.mp3")).save(app, FILE);
		// The cancel still holds when this LOAD is handled, so it is reported CANCELLED_LOADING
		// and the current list stays the template.
		Intent load = handle(intent("LOAD").putExtra(EXTRA + "FILENAME", FILE), "ERROR");
		assertEquals("CANCELLED_LOADING", load.getStringExtra(EXTRA + "STATUS"));
		assertStatus(PlaylistStatus.CANCELLED_LOADING, false, false, false);
		assertSame(template, call("getCurrentPlaylist"));
	}

	@Test
	public void expandAfterACancelIsReportedCancelledOnce() throws Exception {
		call("setCurrentPlaylist", ClassParameter.from(Playlist.class, template()));
		// The cancel comes before any work; the EXPAND that follows is cancelled and reported with
		// exactly one broadcast.
		manager.onStartCommand(intent("CANCEL"), 0, 2);
		Intent cancelled = handle(expandIntent(), "ERROR");
		assertEquals(1, broadcasts.size());
		assertEquals("CANCELLED_EXPANDING", cancelled.getStringExtra(EXTRA + "STATUS"));
		assertStatus(PlaylistStatus.CANCELLED_EXPANDING, false, false, false);
	}

	private Intent intent(String action) {
		// Action names use prefix, and the explicit component is the manager class.
		return new Intent(prefix + "action." + action, null, app, managerClass);
	}

	private Intent expandIntent() {
		// EXPAND carries the four test array ids that the swapped resources answer.
		return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", FILES).putExtra(EXTRA + "TITLES_RES_ID", TITLES)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", DESCRIPTIONS).putExtra(EXTRA + "TRACK_TYPES_RES_ID", TYPES);
	}

	/** The empty list a screen hands its manager before asking it to expand. */
	private static Playlist template() {
		return new Playlist.PlaylistExpander(ID, "Screen").build();
	}

	/**
	 * One-track list under ID whose only track has the given uri.
	 */
	private static Playlist playlist(String uri) {
		return new Playlist.PlaylistExpander(ID, "Screen").expand(new String[] {uri}, new String[] {"One"},
				new String[] {"First"}, new String[] {""}).build();
	}

	/** Runs the intent as the manager's worker thread would, and returns the last broadcast. */
	private Intent handle(Intent intent, String broadcast) {
		onHandleIntent(intent);
		// LocalBroadcastManager posts its deliveries to the main looper, so idling it here is what
		// fills broadcasts.
		shadowOf(Looper.getMainLooper()).idle();
		return last(broadcast);
	}

	private void onHandleIntent(Intent intent) {
		ReflectionHelpers.callInstanceMethod(manager, "onHandleIntent", ClassParameter.from(Intent.class, intent));
	}

	private Intent last(String broadcast) {
		// Fails if nothing was broadcast, since get(-1) throws, or if the last action is not the
		// expected one.
		Intent intent = broadcasts.get(broadcasts.size() - 1);
		assertEquals(prefix + "broadcast." + broadcast, intent.getAction());
		return intent;
	}

	private List<String> actions() {
		List<String> actions = new ArrayList<String>();
		for (Intent intent : broadcasts) {
			actions.add(intent.getAction());
		}
		return actions;
	}

	/** What the screen reads back through the manager's static helpers. */
	private void assertStatus(PlaylistStatus status, boolean expanding, boolean loadingOrExpanding, boolean savingOrExpanding) {
		// The helpers take a ContextWrapper, and the application is passed as one.
		ClassParameter<ContextWrapper> c = ClassParameter.from(ContextWrapper.class, app);
		assertEquals(status, call(statusReader, c));
		assertEquals(expanding, call("isExpanding", c));
		assertEquals(loadingOrExpanding, call("isLoadingOrExpanding", c));
		assertEquals(savingOrExpanding, call("isSavingOrExpanding", c));
	}

	private Object call(String staticMethod, ClassParameter<?>... args) {
		// Methods are looked up by name at run time, so a misspelt or missing name fails only when
		// the test runs.
		return ReflectionHelpers.callStaticMethod(managerClass, staticMethod, args);
	}
}
