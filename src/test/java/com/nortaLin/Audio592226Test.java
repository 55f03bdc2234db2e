package com.nortaLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * Screen Audio592226 as the program joins it: started from its launcher entry, with the real
 * AudioService, AudioCacheService and Audio592226_PlaylistManager behind it (ScreenHost). Its
 * tracks name http://localhost:8765/..., so the test serves them there (the mix playlist, the
 * web tracks and the live stream's /7.html).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class Audio592226Test {
	private static final byte[] WAV = new byte[4000];

	private HttpServer server;
	private ScreenHost host;
	private ActivityController<Audio592226> controller;
	private Audio592226 screen;

	@Before
	public void setUp() throws Exception {
		// Static, so they would otherwise outlive the previous test's application.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
		Audio592226_PlaylistManager.setCurrentPlaylist(null);
		server = serveAt8765();
		host = new ScreenHost();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** The web host of the screen's arrays; another run may hold the port for a moment. */
	private static HttpServer serveAt8765() throws Exception {
		HttpServer web = null;
		for (int i = 0; web == null; i++) {
			try {
				web = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
			} catch (BindException busy) {
				if (i == 300) {
					throw busy;
				}
				Thread.sleep(100);
			}
		}
		web.setExecutor(Executors.newCachedThreadPool());
		web.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = WAV;
			int code = 200;
			if (path.equals("/playlists/mix.m3u")) {
				body = ("#EXTM3U\n#EXTINF:2,Mix One\nhttp://localhost:8765/tracks/m3u_track1.wav\n"
						+ "#EXTINF:2,Mix Two\nhttp://localhost:8765/tracks/m3u_track2.wav\n").getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "audio/x-mpegurl");
			} else if (path.equals("/7.html")) {
				body = "<html><body>3,1,7,100,5,128,Band - On Air</body></html>".getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "text/html");
			} else if (path.startsWith("/tracks/")) {
				exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			} else {
				code = 404;
				body = "gone".getBytes("UTF-8");
			}
			exchange.sendResponseHeaders(code, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		web.start();
		return web;
	}

	/** Starts the screen from its launcher entry and waits for the expanded list. */
	private void start(Intent extras) throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(host.app.getPackageName(), Audio592226.class.getName());
		assertNotNull(host.app.getPackageManager().resolveActivity(launch, 0));
		if (extras != null) {
			launch.putExtras(extras);
		}
		controller = Robolectric.buildActivity(Audio592226.class, launch).setup();
		screen = controller.get();
		host.await("the list expanded", () -> list().getAdapter() != null && list().getAdapter().getItemCount() == 6);
		idleFor(100);
	}

	private RecyclerView list() {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private boolean visible(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Lets the services answer and the screen lay out its next frames. */
	private void idleFor(long millis) {
		host.idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		host.idle();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		idleFor(100);
	}

	@Test
	public void startsFromTheLauncherWithItsTracksAndNoTrackPlaying() throws Exception {
		start(null);
		assertEquals("Audio 592226", screen.getSupportActionBar().getTitle().toString());
		assertEquals("Bass Note | A deep note, bundled with the app.\n"
				+ "Bright Note | A bright note, bundled with the app.\n"
				+ "Web Track | A track on the web that can be downloaded.\n"
				+ "Live Radio | The live stream of the local radio.\n"
				+ "Mix One | Tracks from the web mix playlist.\n"
				+ "Mix Two | Tracks from the web mix playlist.\n", ScreenHost.rows(list()));
		assertEquals("No track", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("0:00", text(R.id.time_total));
		assertTrue(visible(R.id.play));
		assertFalse(visible(R.id.pause));
		assertEquals(AudioService.State.Stopped, host.audio.getState());
	}

	@Test
	public void aTappedTrackPlaysAndThePlayerBarDrivesIt() throws Exception {
		start(null);
		list().getChildAt(0).performClick();
		idleFor(100);
		assertEquals(AudioService.State.Playing, host.audio.getState());
		assertEquals("bass_note.wav", host.audio.getCurrentItem().uri);
		assertEquals("Bass Note", text(R.id.track_title));
		assertEquals("2:05", text(R.id.time_total));
		assertTrue(visible(R.id.pause));
		assertFalse(visible(R.id.play));

		click(R.id.pause);
		assertEquals(AudioService.State.Paused, host.audio.getState());
		assertTrue(visible(R.id.play));
		click(R.id.play);
		idleFor(100);
		assertEquals(AudioService.State.Playing, host.audio.getState());
		click(R.id.next);
		idleFor(100);
		assertEquals("Bright Note", text(R.id.track_title));
		click(R.id.prev);
		idleFor(100);
		assertEquals("Bass Note", text(R.id.track_title));

		// A drag along the seek bar moves the player there.
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		float y = seekBar.getHeight() / 2f;
		float left = seekBar.getPaddingLeft();
		float width = seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight();
		long now = SystemClock.uptimeMillis();
		seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, left + width * 0.2f, y, 0));
		seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, left + width * 0.4f, y, 0));
		seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, left + width * 0.48f, y, 0));
		host.idle();
		assertEquals(60000, host.audio.getPosition(), 1000);
		assertEquals("1:00", text(R.id.time_current));
	}
}
