package com.nortaLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
	private HttpServer server;
	private final List<String> requests = new ArrayList<String>();

	/** Records every call the task makes, in order. */
	private static class Recorder implements LoadedPlaylistListener, LoadCallback {
		final List<String> calls = new ArrayList<String>();
		LoadedPlaylist playlist;
		LoadResult result;
		boolean done;

		@Override
		public void playlistLoaded(String urlString, LoadedPlaylist result) {
			calls.add("loaded " + urlString);
			playlist = result;
			done = true;
		}

		@Override
		public void playlistLoadStarted(String urlString) {
			calls.add("started " + urlString);
		}

		@Override
		public void playlistLoadFailed(String urlString) {
			calls.add("failed " + urlString);
			done = true;
		}

		@Override
		public void onError(IOException e) {
			calls.add("error");
		}

		@Override
		public void onCancelled() {
			calls.add("cancelled");
			done = true;
		}

		@Override
		public void onLoaded(LoadResult loaded) {
			result = loaded;
			done = true;
		}
	}

	/** Runs the main looper until the task has reported its end. */
	private static void await(Recorder recorder) throws InterruptedException {
		for (int i = 0; i < 1000 && !recorder.done; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("the task reported nothing", recorder.done);
	}

	private String serve(final String page, final CountDownLatch received, final CountDownLatch release) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().getPath());
			received.countDown();
			try {
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			byte[] bytes = page.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
	}

	private String serve(String page) throws IOException {
		return serve(page, new CountDownLatch(1), new CountDownLatch(0));
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void streamInfoReadsTheFiguresOfTheServersSevenHtml() throws Exception {
		String url = serve("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
				+ "<body>3,1,7,100,5,128,Band - Song, Live &amp; Loud</body></html>");
		Recorder recorder = new Recorder();
		new StreamInfoTask(recorder).execute(url);
		await(recorder);

		assertEquals("[/7.html]", requests.toString());
		assertEquals("[started " + url + ", loaded " + url + "]", recorder.calls.toString());
		LoadedPlaylist stats = recorder.playlist;
		assertEquals(3, stats.currentListeners);
		assertEquals(1, stats.status);
		assertEquals(7, stats.peakListeners);
		assertEquals(100, stats.maxListeners);
		assertEquals(5, stats.uniqueListeners);
		assertEquals(128, stats.bitrate);
		assertEquals("Band - Song, Live & Loud", stats.getSongTitle());
	}

	@Test
	public void streamInfoReportsAnUnparseablePageOrARefusedConnectionAsAFailure() throws Exception {
		String url = serve("<html><body>Stream not found</body></html>");
		Recorder recorder = new Recorder();
		new StreamInfoTask(recorder).execute(url);
		await(recorder);
		assertEquals("[started " + url + ", error, failed " + url + "]", recorder.calls.toString());
		assertNull(recorder.playlist);

		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		String refused = "http://127.0.0.1:" + closedPort + "/live";
		recorder = new Recorder();
		new StreamInfoTask(recorder).execute(refused);
		await(recorder);
		assertEquals("[started " + refused + ", error, failed " + refused + "]", recorder.calls.toString());
	}

	@Test
	public void cancelStopsARunningTask() throws Exception {
		CountDownLatch received = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		String url = serve("<body>1,1,1,10,1,64,Song</body>", received, release);
		Recorder recorder = new Recorder();
		StreamInfoTask task = new StreamInfoTask(recorder);
		task.execute(url);
		assertTrue(received.await(10, TimeUnit.SECONDS));

		task.cancel(true);
		release.countDown();
		await(recorder);
		assertEquals("[started " + url + ", cancelled]", recorder.calls.toString());
		assertNull(recorder.playlist);
	}

	@Test
	public void assetInfoReadsTheTagsOfAnAsset() throws Exception {
		File file = File.createTempFile("track", ".mp3");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[64]);
		}
		AssetFileDescriptor afd = new AssetFileDescriptor(
				ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 32);
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 16, 32);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

		Recorder recorder = new Recorder();
		new AssetInfoTask(recorder).execute(afd);
		await(recorder);
		assertEquals("The Band", recorder.result.artist);
		assertEquals("First Album", recorder.result.album);
		assertEquals("1999", recorder.result.year);
		file.delete();
	}

	@Test
	public void remoteInfoReadsTheTagsOfAUrlAndGivesNullWhenNothingIsReadable() throws Exception {
		String url = "http://127.0.0.1:8765/tracks/web_track.wav";
		DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Web Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		Recorder recorder = new Recorder();
		new RemoteInfoTask(recorder).execute(url);
		await(recorder);
		assertEquals("Web Artist", recorder.result.artist);
		assertNull(recorder.result.album);
		assertEquals("2020", recorder.result.year);

		// A source without tags, and one the retriever cannot open, both give null.
		String untagged = "http://127.0.0.1:8765/tracks/m3u_track1.wav";
		String broken = "http://127.0.0.1:8765/tracks/missing.wav";
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken, new HashMap<String, String>()),
				new IllegalArgumentException("unreadable"));
		for (String uri : new String[]{untagged, broken}) {
			recorder = new Recorder();
			new RemoteInfoTask(recorder).execute(uri);
			await(recorder);
			assertNull(uri, recorder.result);
		}
	}
}
