/*
 * Tests Playlist and its helpers directly, without a service: building a screen's list from its
 * resource arrays, stepping under each repeat and shuffle mode, saving and loading a list file,
 * and expanding .m3u and .pls files served over HTTP. Lists are built with
 * Playlist.PlaylistExpander, and written and read with Playlist.PlaylistLoader in the app's files
 * directory. Only the web test starts a local server, which is stopped after each test.
 */
package com.nortaLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, the age a freshly saved file is checked against.
	 */
	private static final long DAY_MS = 24L * 60L * 60L * 1000L;
	private final Context context = RuntimeEnvironment.getApplication();
	private HttpServer server;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	/** As the screens do for a list that needs no expansion (Audio592199.onCreate). */
	private Playlist buildScreenPlaylist(String screen, int files, int titles, int descriptions, int types) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		// The test later expects folder to equal the screen name, the part of this id before the
		// slash.
		expander.id = screen + "/playlist_0";
		// addTracks returns the expander the modes are set on, and that is what gets built.
		Playlist.PlaylistExpander tracks = expander.addTracks(context, files, titles, descriptions, types);
		tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
		tracks.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		tracks.repeatMode = Playlist.RepeatMode.OFF;
		tracks.activityClassName = "com.nortaLin." + screen;
		return tracks.build();
	}

	/**
	 * Audio592224's list, which needs no expansion.
	 */
	private Playlist screen224() {
		return buildScreenPlaylist("Audio592224", R.array.Audio592224_track_files, R.array.Audio592224_track_titles,
				R.array.Audio592224_track_descriptions, R.array.Audio592224_track_types);
	}

	@Test
	public void buildsAScreensPlaylistFromItsArrays() throws IOException {
		// isExpandable takes the types array before the files array; of these three screens only
		// Audio592224 has nothing to expand.
		assertFalse(Playlist.isExpandable(context, R.array.Audio592224_track_types, R.array.Audio592224_track_files));
		assertTrue(Playlist.isExpandable(context, R.array.Audio592199_track_types, R.array.Audio592199_track_files));
		assertTrue(Playlist.isExpandable(context, R.array.Audio592226_track_types, R.array.Audio592226_track_files));

		Playlist playlist = screen224();
		assertEquals(4, playlist.size());
		assertEquals("Audio592224", playlist.folder);
		// A new list has no current track: index -1 and a null item.
		assertEquals(-1, playlist.getCurrentIndex());
		assertNull(playlist.getCurrentItem());
		for (int i = 0; i < playlist.size(); i++) {
			AudioItem item = playlist.getItem(i);
			if (item.isAsset()) {
				// The screens open an asset track as folder + "/" + uri.
				context.getAssets().openFd(playlist.folder + "/" + item.uri).close();
			}
		}
		// Track 2 is a web file that can be downloaded, track 3 a live stream that cannot.
		AudioItem web = playlist.getItem(2);
		assertTrue(web.isWebUrl() && web.isDownloadable() && !web.type.isLiveStream());
		AudioItem live = playlist.getItem(3);
		assertTrue(live.isWebUrl() && live.type.isLiveStream() && !live.isDownloadable());
		assertEquals(3, playlist.indexOfUri(live.uri));
		assertEquals(2, playlist.indexOf(web));
		// An empty item is found nowhere, giving -1.
		assertEquals(-1, playlist.indexOf(AudioItem.empty()));

		// matches is the same list (id); isEqual also needs the same tracks.
		Playlist again = screen224();
		assertTrue(again.matches(playlist) && again.isEqual(playlist));
		Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(context);
		template.id = "Audio592224/playlist_0";
		Playlist empty = template.build();
		// An empty list with the same id matches, yet is not equal because its tracks differ.
		assertTrue(empty.matches(playlist));
		assertFalse(empty.isEqual(playlist));
		Playlist other = buildScreenPlaylist("Audio592225", R.array.Audio592225_track_files, R.array.Audio592225_track_titles,
				R.array.Audio592225_track_descriptions, R.array.Audio592225_track_types);
		// A different screen's list neither matches nor equals.
		assertFalse(other.matches(playlist) || other.isEqual(playlist));
	}

	@Test
	public void stepsWithEachRepeatAndShuffleMode() {
		Playlist playlist = screen224();

		// OFF: runs to the end, then no current track; previous stops at the first.
		playlist.next(Playlist.AdvanceReason.MANUAL);
		assertTrue(playlist.isCurrentIndex(0));
		playlist.previous();
		assertEquals(0, playlist.getCurrentIndex());
		playlist.setCurrentIndex(3);
		// With repeat OFF, next from the last track clears the current track.
		playlist.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(-1, playlist.getCurrentIndex());

		// ALL_TRACKS and ONE_TRACK wrap round both ways.
		for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.ONE_TRACK}) {
			playlist.repeatMode = mode;
			playlist.setCurrentIndex(3);
			// From 3, a MANUAL next wraps to 0 and previous goes back to 3, the same for
			// ONE_TRACK.
			playlist.next(Playlist.AdvanceReason.MANUAL);
			assertEquals(0, playlist.getCurrentIndex());
			playlist.previous();
			assertEquals(3, playlist.getCurrentIndex());
		}

		// SHUFFLE: a new order starting at the current track that visits every track once.
		Playlist copy = screen224();
		// Two lists built alike start in the same order, which the shuffle checks below rely on.
		assertTrue(copy.hasSameOrder(playlist));
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		playlist.setCurrentIndex(2);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		Set<Integer> seen = new HashSet<Integer>();
		int[] visited = new int[4];
		// Four steps visit each track once, starting with track 2, and the fourth next leaves no
		// current track.
		for (int i = 0; i < 4; i++) {
			visited[i] = playlist.getCurrentIndex();
			seen.add(visited[i]);
			playlist.next(Playlist.AdvanceReason.MANUAL);
		}
		assertEquals(2, visited[0]);
		assertEquals(4, seen.size());
		assertEquals(-1, playlist.getCurrentIndex());
		// previous follows the shuffled order: from the third track visited back to the second.
		playlist.setCurrentIndex(visited[2]);
		playlist.previous();
		assertEquals(visited[1], playlist.getCurrentIndex());
		// The list order itself stays as it was.
		assertEquals(copy.getItemUri(3), playlist.getItemUri(3));

		copy.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		boolean differed = false;
		// A shuffle is random and may happen to match; 50 tries make a match every time very
		// unlikely.
		for (int i = 0; i < 50 && !differed; i++) {
			copy.shuffle();
			differed = !copy.hasSameOrder(playlist);
		}
		assertTrue(differed);
		// Back in SEQUENTIAL, both lists compare in list order again, however they were shuffled.
		playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		copy.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		assertTrue(copy.hasSameOrder(playlist));
	}

	@Test
	public void savesAndLoadsAPlaylist() throws Exception {
		Playlist playlist = screen224();
		playlist.setCurrentIndex(1);
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// Index, repeat mode and shuffled order are all set before saving so the load can check
		// each of them.
		playlist.shuffle();
		new Playlist.PlaylistLoader(playlist).save(context, "Audio592224_playlist.json");

		// Fresh: as the managers judge it, the age is within their day limit.
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		long now = System.currentTimeMillis();
		loader.load(context, "Audio592224_playlist.json");
		// load has finished here: not cancelled, not failed, no longer loading.
		assertFalse(loader.isCancelled() || loader.hasFailed() || loader.isLoading());
		// Age is the time since the loader's timestamp; a file saved moments ago lies between 0
		// and DAY_MS.
		long age = now - loader.timestamp;
		assertTrue(age >= 0 && age <= DAY_MS);
		Playlist loaded = loader.createPlaylist(context);
		assertTrue(loaded.isEqual(playlist));
		assertTrue(loaded.hasSameOrder(playlist));
		assertEquals(1, loaded.getCurrentIndex());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals("Audio592224", loaded.folder);

		File file = new File(context.getFilesDir(), "Audio592224_playlist.json");
		// Overwriting with text that is not a list makes the next load fail, and createPlaylist
		// then returns null.
		write(file, "not a playlist");
		loader = new Playlist.PlaylistLoader();
		loader.load(context, "Audio592224_playlist.json");
		assertTrue(loader.hasFailed());
		assertNull(loader.createPlaylist(context));

		// A save cancelled through state leaves the file as it was.
		Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(playlist);
		// With state set to CANCELLED, save throws IOException, and the file keeps the text
		// written above.
		saver.state = Playlist.PlaylistLoader.State.CANCELLED;
		try {
			saver.save(context, "Audio592224_playlist.json");
			fail("a cancelled save succeeds");
		} catch (IOException expected) {
		}
		assertEquals("not a playlist", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void expandsAPlaylistFileFromTheWeb() throws Exception {
		// Port 0 lets the system choose a free port on the loopback address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Three m3u entries: an absolute path, a name relative to the .m3u's folder, and an entry
		// of length -1.
		serve("/playlists/mix.m3u", "#EXTM3U\n#EXTINF:3,Artist - First\n/tracks/m3u_track1.wav\n"
				+ "#EXTINF:2,Second\nm3u_track2.wav\n#EXTINF:-1,Radio\nhttp://127.0.0.1:1/live\n");
		// A .pls with one entry of length -1.
		serve("/playlists/radio.pls", "[playlist]\nFile1=http://127.0.0.1:1/live\nTitle1=Radio\nLength1=-1\nNumberOfEntries=1\n");
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio592226/playlist_0", "Mix");
		// Four inputs give five tracks: the asset stays, mix.m3u gives three, missing.m3u, which
		// the server does not serve, gives none, and radio.pls gives one.
		Playlist playlist = expander.expand(
				new String[] {"bass_note.wav", base + "/playlists/mix.m3u", base + "/missing.m3u", base + "/playlists/radio.pls"},
				new String[] {"Bass Note", "The Mix", "Gone", "Radio list"},
				new String[] {"bundled", "from the mix", "", "from the pls"},
				new String[] {"asset", "playlist", "playlist", "playlist"}).build();
		// expand() has run to the end before returning, so nothing is left running, pending or
		// cancelled.
		assertFalse(expander.isRunning() || expander.isPending() || expander.isCancelled());
		assertEquals("Mix", playlist.title);
		assertEquals(5, playlist.size());
		assertTrue(playlist.getItem(0).isAsset());
		AudioItem first = playlist.getItem(1);
		assertEquals("Artist - First", first.title);
		assertEquals(base + "/tracks/m3u_track1.wav", first.uri);
		// Tracks taken from a list file keep the description of the entry that named the file.
		assertEquals("from the mix", first.description);
		assertTrue(first.isDownloadable());
		// A relative name resolves against the directory of the .m3u URL, /playlists/.
		assertEquals(base + "/playlists/m3u_track2.wav", playlist.getItemUri(2));
		assertTrue(playlist.getItem(3).type.isLiveStream());
		assertEquals("Radio", playlist.getItem(4).title);
		assertTrue(playlist.getItem(4).type.isLiveStream());
	}

	private void serve(String path, final String body) {
		// Answers the path with status 200, the exact length and the body as UTF-8.
		server.createContext(path, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, bytes.length);
				OutputStream out = exchange.getResponseBody();
				out.write(bytes);
				out.close();
			}
		});
	}

	private static void write(File file, String text) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes(StandardCharsets.UTF_8));
		out.close();
	}
}
