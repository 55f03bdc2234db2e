/*
 * Runs StreamInfoTask against a loopback HTTP server and checks, through a recording listener, the
 * order of the calls the task makes to it. There are two cases: a page that is not a stream-info
 * page, and a task that is cancelled while its request is held open. The server's handler can hold
 * its answer on a latch, so a test can act while the task is known to be waiting on the request.
 */
package com.nortaLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
	/**
	 * Kept so that stopServer can shut down the server started by serve; stop(0) does not wait for
	 * open exchanges.
	 */
	private HttpServer server;

	/** Records every call the task makes, in order. */
	private static class Recorder implements LoadedPlaylistListener {
		final List<String> calls = new ArrayList<String>();
		LoadedPlaylist playlist;
		/**
		 * Set by the three calls that end a run (loaded, failed, cancelled), not by started or
		 * error; await polls it.
		 */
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
	}

	/** Runs the main looper until the task has reported its end. */
	private static void await(Recorder recorder) throws InterruptedException {
		// Up to 1000 rounds of 10 ms, about ten seconds; each round idles the main looper so any
		// report the task posted to the main thread runs.
		for (int i = 0; i < 1000 && !recorder.done; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("the task reported nothing", recorder.done);
	}

	private String serve(final String page, final CountDownLatch received, final CountDownLatch release) throws IOException {
		// Port 0 lets the system pick a free port, which is read back for the returned URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The context "/" matches every path, so the returned "/live" URL reaches this handler.
		server.createContext("/", exchange -> {
			received.countDown();
			try {
				// The request is counted as received before this wait, so a test can act while the
				// task is blocked on the answer.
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
		// A release latch already at zero lets the handler answer at once.
		return serve(page, new CountDownLatch(1), new CountDownLatch(0));
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void streamInfoReportsAPageThatIsNotAShoutcastPageAsAFailure() throws Exception {
		String url = serve("<html><body>Stream not found</body></html>");
		Recorder recorder = new Recorder();
		new StreamInfoTask(recorder).execute(url);
		await(recorder);
		// error comes between started and failed, and loaded is never reported.
		assertEquals("[started " + url + ", error, failed " + url + "]", recorder.calls.toString());
		assertNull(recorder.playlist);
	}

	@Test
	public void cancelStopsARunningTask() throws Exception {
		CountDownLatch received = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		String url = serve("<body>1,1,1,10,1,64,Song</body>", received, release);
		Recorder recorder = new Recorder();
		StreamInfoTask task = new StreamInfoTask(recorder);
		task.execute(url);
		// Cancelling only after the request has arrived makes sure the task is in the middle of
		// its request.
		assertTrue(received.await(10, TimeUnit.SECONDS));

		task.cancel(true);
		// Releasing lets the held exchange finish; the cancelled task must still report only
		// cancelled after started.
		release.countDown();
		await(recorder);
		assertEquals("[started " + url + ", cancelled]", recorder.calls.toString());
		assertNull(recorder.playlist);
	}
}
