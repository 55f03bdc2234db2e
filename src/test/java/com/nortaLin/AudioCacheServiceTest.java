/*
 * Exercises AudioCacheService under Robolectric against a local HTTP server that serves a fixed
 * 40000-byte song, an HTML page, a 404 reply, or a stream paused partway by two latches. Worker
 * services that the cache service starts (FileDownloader, AudioCacheSaver, AudioCacheLoader,
 * AudioCacheUpdater) are popped from Robolectric's started-service queue by next and executed
 * synchronously by run, which then idles the main looper so their replies are delivered. Every
 * local broadcast with one of the eight watched actions is kept in a list that count tallies by
 * action suffix. Nulling the static cacheRegistry through reflection stands for a fresh start of
 * the app.
 */
package com.nortaLin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefixes to which a bare name is appended, e.g. ACTION + "DOWNLOAD" or EXTRA + "FROM_URI".
	 */
	private static final String ACTION = "com.nortaLin.AudioCache.action.";
	private static final String BROADCAST = "com.nortaLin.AudioCache.broadcast.";
	private static final String EXTRA = "com.nortaLin.extra.";
	/**
	 * Seeding with 7 makes every run serve the same bytes, so a cached file can be compared byte
	 * for byte; the /slow path splits it at 1000, so it must stay longer than that.
	 */
	private static final byte[] SONG = new byte[40000];

	static {
		new Random(7).nextBytes(SONG);
	}

	private Application app;
	private HttpServer server;
	private final AtomicReference<String> acceptHeader = new AtomicReference<>();
	/**
	 * slowSent opens once the first 1000 bytes of a /slow reply are flushed; slowRelease lets the
	 * handler send the rest.
	 */
	private final CountDownLatch slowSent = new CountDownLatch(1);
	private final CountDownLatch slowRelease = new CountDownLatch(1);
	/**
	 * Filled on the main looper as broadcasts are delivered, in arrival order.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Both are static and would otherwise outlive the test's application.
		ProcessState.reset();
		// Port 0 lets the system pick a free port, which url reads back from the server address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A pooled executor keeps a /slow exchange that is waiting on its latch from blocking
		// other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			acceptHeader.set(exchange.getRequestHeaders().getFirst("Accept"));
			byte[] body = SONG;
			int code = 200;
			// Routing by prefix: /page answers 200 with HTML even for "/page.mp3", /missing
			// answers 404 with a short body, and anything else answers 200 with the song as
			// audio/mpeg.
			if (path.startsWith("/page")) {
				exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
				body = "<html>not audio</html>".getBytes("UTF-8");
			} else {
				exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			}
			if (path.startsWith("/missing")) {
				code = 404;
				body = "gone".getBytes("UTF-8");
			}
			// The length is fixed here, so the /slow branch must still write all body.length bytes
			// in total.
			exchange.sendResponseHeaders(code, body.length);
			OutputStream out = exchange.getResponseBody();
			// Sends 1000 bytes, signals the test, then waits up to 10 s, so a download can be
			// cancelled while it is mid-stream.
			if (path.startsWith("/slow")) {
				out.write(body, 0, 1000);
				out.flush();
				slowSent.countDown();
				try {
					slowRelease.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				out.write(body, 1000, body.length - 1000);
			} else {
				out.write(body);
			}
			out.close();
		});
		server.start();
		IntentFilter filter = new IntentFilter();
		// The default category is added so that broadcasts carrying it still match the filter.
		for (String name : new String[] {"DOWNLOADED", "DOWNLOADING", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED", "STATUS_CHANGE"}) {
			filter.addAction(BROADCAST + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		// Releases any /slow handler still waiting before the server stops, so it does not sit out
		// its 10 s timeout.
		slowRelease.countDown();
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Binds the service as a screen's cache connection does. */
	private AudioCacheService bind() {
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		// Returns the instance the binder refers to through serviceRef, not a second service.
		return (AudioCacheService) ((ServiceBinder) controller.get().onBind(new Intent(app, AudioCacheService.class))).serviceRef.get();
	}

	private static void idle() {
		// Local broadcasts and posted work run only when the main looper is idled, so assertions
		// on broadcasts must follow a call to this.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent next(Class<? extends Service> cls) {
		// Consumes the intent from the queue, so successive calls see successive started services,
		// in start order.
		Intent intent = shadowOf(app).getNextStartedService();
		assertNotNull("no service started", intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Runs one started worker service on its intent, as the system would, then delivers its replies. */
	private static void run(Intent intent) throws Exception {
		String name = intent.getComponent().getClassName();
		// onHandleIntent is called on the calling thread; any class not matched earlier is cast to
		// AudioCacheUpdater. destroy and idle then deliver what the worker posted.
		ServiceController<? extends Service> c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
		Service s = c.get();
		if (s instanceof FileDownloader) {
			((FileDownloader) s).onHandleIntent(intent);
		} else if (s instanceof AudioCacheSaver) {
			((AudioCacheSaver) s).onHandleIntent(intent);
		} else if (s instanceof AudioCacheLoader) {
			((AudioCacheLoader) s).onHandleIntent(intent);
		} else {
			((AudioCacheUpdater) s).onHandleIntent(intent);
		}
		c.destroy();
		idle();
	}

	private int count(String name) {
		int n = 0;
		for (Intent i : broadcasts) {
			n += (BROADCAST + name).equals(i.getAction()) ? 1 : 0;
		}
		return n;
	}

	private static void await(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
		// Polls up to 500 times with 10 ms sleeps, about 5 s, idling the looper each round; the
		// final check reports what on failure.
		for (int i = 0; i < 500 && !condition.call(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(what, condition.call());
	}

	private Intent download(String uri) {
		return new Intent(ACTION + "DOWNLOAD", null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri);
	}

	private void downloadAndRun(AudioCacheService s, String uri) throws Exception {
		s.onStartCommand(download(uri), 0, 1);
		run(next(FileDownloader.class));
	}

	@Test
	public void downloadsATrackIntoTheCache() throws Exception {
		AudioCacheService s = bind();
		final boolean[] autoplayed = {false};
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				autoplayed[0] = true;
			}
		}, new IntentFilter("test.AUTOPLAY"));
		// The pending intent fires the test.AUTOPLAY receiver registered above, which flips
		// autoplayed when the service plays the track.
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
		String uri = url("/music/song.mp3");
		s.onStartCommand(download(uri).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 1);
		run(next(FileDownloader.class));

		File file = new File(s.getItemFilePath(uri));
		// The file is named after the last path segment, song.mp3, inside audio_cache under the
		// app's files directory.
		assertEquals(new File(app.getFilesDir(), "audio_cache/song.mp3"), file);
		assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
		assertEquals("audio/*", acceptHeader.get());
		CacheItem item = s.getCacheItem(uri);
		assertEquals(CacheItem.Status.DOWNLOADED, item.state);
		assertTrue(item.cached);
		assertEquals(1, count("DOWNLOADED"));
		assertTrue(autoplayed[0]);

		// A cached track is answered from the cache, played when asked, and its download ends.
		autoplayed[0] = false;
		// The second request hits the cache, so no worker is started and the state goes back to
		// READY.
		assertTrue(s.downloadFile(uri, false, true, autoplay));
		idle();
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(1, count("ALREADY_IN_CACHE"));
		assertEquals(CacheItem.Status.READY, s.getCacheItem(uri).state);
		assertTrue(autoplayed[0]);
		assertTrue(shadowOf(s).isForegroundStopped());
	}

	@Test
	public void refusesHtmlAndMissingFilesAndStopsOnCancel() throws Exception {
		AudioCacheService s = bind();
		// A request with no URI is refused, and the download it counted ends at once.
		assertFalse(s.downloadFile("", false, false, null));
		assertTrue(shadowOf(s).isForegroundStopped());
		// Both an HTML reply and a 404 must end as ERROR and leave neither the final file nor the
		// temporary one.
		for (String path : new String[] {"/page.mp3", "/missing.mp3"}) {
			String uri = url(path);
			downloadAndRun(s, uri);
			assertEquals(path, CacheItem.Status.ERROR, s.getCacheItem(uri).state);
			assertFalse(path, new File(s.getItemFilePath(uri)).exists());
			assertFalse(path, new File(s.getItemTempPath(uri)).exists());
		}
		assertEquals(2, count("ERROR"));

		final String uri = url("/slow.mp3");
		s.onStartCommand(download(uri), 0, 2);
		final Intent request = next(FileDownloader.class);
		final ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, request).create();
		// onHandleIntent blocks on the held /slow stream, so it runs on its own thread while the
		// test cancels.
		Thread worker = new Thread(() -> downloader.get().onHandleIntent(request));
		worker.start();
		assertTrue(slowSent.await(10, TimeUnit.SECONDS));
		s.cancelDownload(uri);
		// cancelDownload starts another FileDownloader intent, which is handed to the running
		// instance's onStartCommand before the server is released.
		downloader.get().onStartCommand(next(FileDownloader.class), 0, 2);
		slowRelease.countDown();
		worker.join(10000);
		idle();
		assertEquals(CacheItem.Status.CANCELLED, s.getCacheItem(uri).state);
		assertFalse(new File(s.getItemFilePath(uri)).exists());
		assertFalse(new File(s.getItemTempPath(uri)).exists());
		assertEquals(0, count("DOWNLOADED"));
	}

	@Test
	public void deletesACachedTrack() throws Exception {
		AudioCacheService s = bind();
		String uri = url("/song.mp3");
		downloadAndRun(s, uri);
		final File file = new File(s.getItemFilePath(uri));
		assertTrue(file.exists());

		s.onStartCommand(new Intent(ACTION + "DELETE", null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri), 0, 2);
		// Deletion completes asynchronously, so the DELETED broadcast is polled for.
		await("DELETED sent", () -> count("DELETED") == 1);
		assertFalse(file.exists());
		assertFalse(s.hasCachedItem(uri));
		// The entry stays known after its file is removed, with state READY.
		assertEquals(CacheItem.Status.READY, s.getCacheItem(uri).state);
	}

	@Test
	public void savesAndLoadsTheCacheMap() throws Exception {
		AudioCacheService s = bind();
		s.changeCache("audio_cache.dat");
		// changeCache starts a loader that must run before the map is used.
		run(next(AudioCacheLoader.class));
		String uri = url("/song.mp3");
		downloadAndRun(s, uri);
		run(next(AudioCacheSaver.class)); // the end of the download saves the changed cache
		s.setItemState(uri, CacheItem.Status.PAUSED);
		s.onStartCommand(new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class), 0, 2);
		run(next(AudioCacheSaver.class));
		// One SAVED comes from the end of the download and one from the explicit SAVE_CACHE.
		assertEquals(2, count("SAVED"));
		assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

		// Another run of the app: the map is read back from the file.
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
		AudioCacheService t = bind();
		t.onStartCommand(new Intent(ACTION + "LOAD_CACHE", null, app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", "audio_cache.dat"), 0, 1);
		run(next(AudioCacheLoader.class));
		// Selecting the file that was just loaded starts no worker, as the next assertion checks.
		t.changeCache("audio_cache.dat");
		assertNull(shadowOf(app).getNextStartedService());
		CacheItem item = t.getCacheItem(uri);
		assertEquals(CacheItem.Status.PAUSED, item.state);
		assertTrue(item.cached);
		assertEquals(s.getItemFilePath(uri), t.getItemFilePath(uri));
		// The screens look a cached file up by its bare name.
		assertEquals(t.getItemFilePath(uri), t.getItemFilePath(item.fileName));
	}

	@Test
	public void mergesAnOldScreenCacheIntoTheSharedOne() throws Exception {
		String oldUri = url("/old.mp3");
		String newUri = url("/new.mp3");
		AudioCacheService old = bind();
		old.changeCache("Audio592226_cache.dat");
		run(next(AudioCacheLoader.class));
		old.setItemState(oldUri, CacheItem.Status.QUEUED);
		old.onStartCommand(new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class), 0, 1);
		run(next(AudioCacheSaver.class));
		final File oldFile = app.getFileStreamPath("Audio592226_cache.dat");
		assertTrue(oldFile.exists());

		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
		AudioCacheService s = bind();
		s.changeCache("audio_cache.dat");
		s.setItemState(newUri, CacheItem.Status.STOPPED);
		// The merge first starts a loader for the target file, then one for the old file.
		s.mergeAndDeleteCache("Audio592226_cache.dat");
		run(next(AudioCacheLoader.class)); // audio_cache.dat: not there yet
		run(next(AudioCacheLoader.class)); // the old file, to merge
		await("old cache file deleted", () -> !oldFile.exists());
		assertEquals(CacheItem.Status.QUEUED, s.getCacheItem(oldUri).state);
		assertEquals(CacheItem.Status.STOPPED, s.getCacheItem(newUri).state);
		// Exactly one LOADED broadcast is seen across the two loads.
		assertEquals(1, count("LOADED"));

		// Remembered as not found: a later merge asks for nothing.
		s.mergeAndDeleteCache("Audio592226_cache.dat");
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void recordsADownloadFinishedAfterACacheSwitchInItsOwnFile() throws Exception {
		AudioCacheService s = bind();
		s.changeCache("first.dat");
		run(next(AudioCacheLoader.class));
		String uri = url("/song.mp3");
		s.onStartCommand(download(uri), 0, 1);
		Intent request = next(FileDownloader.class);

		// The saver and loader started by the switch are consumed without being run, so the
		// download finishes while second.dat is selected.
		s.changeCache("second.dat");
		next(AudioCacheSaver.class);
		next(AudioCacheLoader.class);
		run(request);
		// The finished download starts an updater carrying first.dat; DOWNLOADED is sent only
		// after that updater runs.
		Intent update = next(AudioCacheUpdater.class);
		assertEquals("first.dat", update.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
		assertEquals(0, count("DOWNLOADED"));
		run(update);
		assertEquals(1, count("DOWNLOADED"));
		assertFalse(s.isTrackedItem(uri));

		// first.dat is read straight from storage to confirm that it, and not second.dat, recorded
		// the download.
		AudioCacheMap first = AudioCacheMap.readFile(app, "first.dat");
		assertTrue(first.isCached(uri));
		assertEquals(CacheItem.Status.DOWNLOADED, first.getStatus(uri));
		assertTrue(new File(first.getFilePath(uri)).exists());
	}

	@Test
	public void countsPendingDownloadsUntilTheLastEnds() throws Exception {
		// The service is created without binding; queueDownload alone counts pending downloads.
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		AudioCacheService s = controller.get();
		String a = url("/a.mp3");
		String b = url("/missing.mp3");
		assertTrue(s.queueDownload(a));
		// The repeated request for a returns true but adds no second intent, so exactly two are
		// queued.
		assertTrue(s.queueDownload(a)); // already in flight: not asked for twice
		assertTrue(s.queueDownload(b));
		Intent first = next(FileDownloader.class);
		Intent second = next(FileDownloader.class);
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(s.isPendingDownload(a) && s.isPendingDownload(b));

		run(first);
		assertFalse(s.isPendingDownload(a));
		// The foreground stays while b is pending and stops only once the last download ends.
		assertFalse(shadowOf(s).isForegroundStopped());
		run(second);
		assertFalse(s.isPendingDownload(b));
		assertTrue(shadowOf(s).isForegroundStopped());
		assertEquals(CacheItem.Status.DOWNLOADED, s.getCacheItem(a).state);
		assertEquals(CacheItem.Status.ERROR, s.getCacheItem(b).state);
	}

	@Test
	public void mapDropsItsOldestItemPastCapacity() throws Exception {
		final List<String> deleted = new ArrayList<>();
		// A map holding two items whose removal callback records each dropped URI with its success
		// flag.
		AudioCacheMap m = new AudioCacheMap(2, (fromURI, filePath, ok) -> deleted.add(fromURI + " " + ok));
		new File(m.getDirectory()).mkdirs();
		// All three URIs end in x.mp3, so the names become x.mp3, x_1.mp3 and x_2.mp3; adding the
		// third drops the oldest, a, deletes its file and reports true.
		for (String uri : new String[] {"http://h/a/x.mp3", "http://h/b/x.mp3", "http://h/c/x.mp3"}) {
			String path = m.createFilePath(uri);
			m.setFilePath(uri, path);
			m.setDownloaded(uri, true);
			assertTrue(new File(path).createNewFile());
		}
		assertEquals("x_1.mp3", m.getItem("http://h/b/x.mp3").fileName);
		assertFalse(m.hasItem("http://h/a/x.mp3"));
		assertFalse(new File(m.getDirectory(), "x.mp3").exists());
		assertEquals("[http://h/a/x.mp3 true]", deleted.toString());
		assertEquals("x_2.mp3", m.getItem("http://h/c/x.mp3").fileName);
		// The name is free again once its file and item are gone.
		assertEquals(new File(m.getDirectory(), "x.mp3").getPath(), m.createFilePath("http://h/d/x.mp3"));
	}
}
