package com.nortaLin;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * A screen's list of tracks, with the current track, the play order (sequential or shuffled) and
 * the repeat mode. The list order never changes; shuffling only changes the order in which
 * {@link #next} and {@link #previous} step through it.
 */
public class Playlist {
	private static final String TAG = "Playlist";

	/**
	 * The track type (in the AudioNNN_track_types arrays) of an .m3u or .pls playlist file at a
	 * web URL. Such an entry is replaced by the tracks it lists when the playlist is built.
	 */
	static final String PLAYLIST_TRACK_TYPE = "playlist";

	public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

	public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

	public enum LoadMode {AUTOMATIC}

	public enum AdvanceReason {MANUAL}

	private static Random random;

	/** For example "Audio592199/playlist_0": the part before the slash is the asset folder. */
	public String id;
	public String title;
	public String description;
	public String version;
	public String category;
	public String author;
	public String language;
	public String extras;
	public int currentPosition;
	public int playMode;
	/** The folder under assets/ that holds this playlist's asset tracks. */
	public String folder;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/** The player state a screen saw when it took this list over from AudioService. */
	public AudioService.State playerState = AudioService.State.Stopped;

	private final List<AudioItem> items;
	private int currentIndex = -1;
	/** The shuffled play order (list indexes); null until shuffled. */
	private int[] order;

	Playlist(List<AudioItem> items) {
		this.items = items;
	}

	/**
	 * True when one of the tracks is a playlist file at a web URL, so the list has to be
	 * expanded (over the network, by the playlist manager) before it can be shown.
	 */
	public static boolean isExpandable(Context context, int trackTypesArrayResId, int trackFilesArrayResId) {
		final Resources res = context.getResources();
		final String[] types = res.getStringArray(trackTypesArrayResId);
		final String[] files = res.getStringArray(trackFilesArrayResId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (isPlaylistEntry(types[i], files[i])) {
				return true;
			}
		}
		return false;
	}

	/** Sets up the random source that {@link #shuffle} uses. */
	public static synchronized void prepare() {
		if (random == null) {
			random = new Random();
		}
	}

	static boolean isPlaylistEntry(String trackType, String file) {
		return PLAYLIST_TRACK_TYPE.equalsIgnoreCase(trackType) && AudioItem.isWebUri(file);
	}

	public int size() {
		return items.size();
	}

	/** The same list: the same id. */
	public boolean matches(Playlist other) {
		return other != null && TextUtils.equals(id, other.id);
	}

	/** The same list with the same tracks in the same list order, and the same current track. */
	public boolean isEqual(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Playlist)) {
			return false;
		}
		final Playlist other = (Playlist) o;
		if (!matches(other) || items.size() != other.items.size() || currentIndex != other.currentIndex) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).matches(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** True when both step through their tracks in the same order. */
	public boolean hasSameOrder(Playlist other) {
		return other != null && Arrays.equals(playOrder(), other.playOrder());
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** The current track, or null when there is none. */
	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** The list index of the current track, or -1 when there is none. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	/** An index outside the list clears the current track. */
	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	public String getItemUri(int index) {
		final AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/** Makes a new random play order that starts at the current track. */
	public void shuffle() {
		prepare();
		final int n = items.size();
		final int[] newOrder = new int[n];
		for (int i = 0; i < n; i++) {
			newOrder[i] = i;
		}
		for (int i = n - 1; i > 0; i--) {
			swap(newOrder, i, random.nextInt(i + 1));
		}
		if (isValidIndex(currentIndex)) {
			for (int i = 0; i < n; i++) {
				if (newOrder[i] == currentIndex) {
					swap(newOrder, 0, i);
				}
			}
		}
		order = newOrder;
	}

	/**
	 * Steps to the next track of the play order. After the last one, ALL_TRACKS and ONE_TRACK
	 * wrap round to the first and OFF leaves no current track (the end of the list). ONE_TRACK
	 * replays a track that ends by itself in the player; a MANUAL step moves on.
	 */
	public void next(AdvanceReason reason) {
		final int[] playOrder = stepOrder();
		if (playOrder.length == 0) {
			currentIndex = -1;
			return;
		}
		final int pos = positionOf(playOrder, currentIndex);
		if (pos + 1 < playOrder.length) {
			currentIndex = playOrder[pos + 1];
		} else {
			currentIndex = repeatMode == RepeatMode.OFF ? -1 : playOrder[0];
		}
	}

	/**
	 * Steps back in the play order. From the first track (or none), OFF stays at the first and
	 * the repeat modes wrap round to the last.
	 */
	public void previous() {
		final int[] playOrder = stepOrder();
		if (playOrder.length == 0) {
			currentIndex = -1;
			return;
		}
		final int pos = positionOf(playOrder, currentIndex);
		if (pos > 0) {
			currentIndex = playOrder[pos - 1];
		} else {
			currentIndex = repeatMode == RepeatMode.OFF ? playOrder[0] : playOrder[playOrder.length - 1];
		}
	}

	/** The list index of the first track that matches {@code item}, or -1. */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).matches(item)) {
				return i;
			}
		}
		return -1;
	}

	/** The list index of the first track at {@code uri}, or -1. */
	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(items.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The order {@link #next} would follow, without making a shuffled one. */
	private int[] playOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE && order != null && order.length == items.size()) {
			return order;
		}
		final int[] identity = new int[items.size()];
		for (int i = 0; i < identity.length; i++) {
			identity[i] = i;
		}
		return identity;
	}

	private int[] stepOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE && (order == null || order.length != items.size())) {
			shuffle();
		}
		return playOrder();
	}

	private static int positionOf(int[] playOrder, int index) {
		for (int i = 0; i < playOrder.length; i++) {
			if (playOrder[i] == index) {
				return i;
			}
		}
		return -1;
	}

	private static void swap(int[] a, int i, int j) {
		final int t = a[i];
		a[i] = a[j];
		a[j] = t;
	}

	/** The asset folder of a playlist id: "Audio592199/playlist_0" gives "Audio592199". */
	static String folderOf(String id) {
		if (id == null) {
			return null;
		}
		final int slash = id.indexOf('/');
		return slash >= 0 ? id.substring(0, slash) : id;
	}

	/**
	 * Builds a playlist from the four string arrays of a screen (files, titles, descriptions,
	 * track types). Screens build the lists that need no network on the main thread; a list with
	 * a playlist-file entry is built by the playlist manager on its worker thread, where
	 * {@link #build} fetches the file and adds its tracks.
	 */
	public static class PlaylistExpander {
		public String id;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String activityClassName;
		public String description;
		public String version;
		public String category;
		public String author;
		public String language;
		public String extras;
		public int currentPosition;
		public int playMode;

		private String title;
		/** Rows of {file, title, description, track type}. */
		private final List<String[]> rows = new ArrayList<String[]>();
		private volatile boolean running;
		private volatile boolean built;
		private volatile boolean cancelled;
		private volatile HttpURLConnection connection;
		private volatile Future<List<AudioItem>> fetch;

		/** Used by the screens, which set {@link #id} afterwards. */
		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes) {
			final Resources res = context.getResources();
			return expand(res.getStringArray(filesRes), res.getStringArray(titlesRes),
					res.getStringArray(descriptionsRes), res.getStringArray(trackTypesRes));
		}

		/** Adds one row per file; a shorter titles, descriptions or types array gives nulls. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			for (int i = 0; i < files.length; i++) {
				rows.add(new String[] {files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)});
			}
			return this;
		}

		/**
		 * Makes the playlist. A playlist-file entry is fetched and replaced by its tracks (this
		 * blocks, so it runs off the main thread); one that cannot be fetched is left out.
		 * Returns null once cancelled.
		 */
		public Playlist build() {
			running = true;
			try {
				final List<AudioItem> items = new ArrayList<AudioItem>();
				for (String[] row : rows) {
					if (cancelled) {
						return null;
					}
					if (isPlaylistEntry(row[3], row[0])) {
						try {
							items.addAll(fetchEntries(row[0], row[2]));
						} catch (IOException e) {
							Log.w(TAG, "Cannot expand " + row[0], e);
						}
					} else {
						items.add(new AudioItem(row[1], row[2], row[0], AudioItem.Type.fromTrackType(row[3], row[0])));
					}
				}
				if (cancelled) {
					return null;
				}
				final Playlist playlist = new Playlist(items);
				playlist.id = id;
				playlist.title = title;
				playlist.description = description;
				playlist.version = version;
				playlist.category = category;
				playlist.author = author;
				playlist.language = language;
				playlist.extras = extras;
				playlist.currentPosition = currentPosition;
				playlist.playMode = playMode;
				playlist.folder = folderOf(id);
				playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
				playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
				if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
					playlist.shuffle();
				}
				return playlist;
			} finally {
				running = false;
				built = true;
			}
		}

		public boolean isRunning() {
			return running;
		}

		/** Made but not built yet. */
		public boolean isPending() {
			return !running && !built;
		}

		/** Stops a build from another thread, breaking off a fetch in progress. */
		public void cancel() {
			cancelled = true;
			final Future<List<AudioItem>> f = fetch;
			if (f != null) {
				f.cancel(false);
			}
			final HttpURLConnection c = connection;
			if (c != null) {
				c.disconnect();
			}
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/**
		 * Fetches on a thread of its own, so that cancel() ends the wait at once even where
		 * disconnecting does not break off a blocked connection.
		 */
		private List<AudioItem> fetchEntries(final String playlistUrl, final String description) throws IOException {
			final FutureTask<List<AudioItem>> task = new FutureTask<List<AudioItem>>(new Callable<List<AudioItem>>() {
				@Override
				public List<AudioItem> call() throws IOException {
					return download(playlistUrl, description);
				}
			});
			fetch = task;
			if (cancelled) {
				throw new InterruptedIOException("Cancelled");
			}
			new Thread(task, "PlaylistExpander").start();
			try {
				return task.get();
			} catch (CancellationException e) {
				throw new InterruptedIOException("Cancelled");
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new InterruptedIOException("Interrupted");
			} catch (ExecutionException e) {
				throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e.getCause());
			} finally {
				fetch = null;
			}
		}

		private List<AudioItem> download(String playlistUrl, String description) throws IOException {
			final URL url = new URL(playlistUrl);
			final HttpURLConnection c = (HttpURLConnection) url.openConnection();
			connection = c;
			try {
				if (cancelled) {
					throw new InterruptedIOException("Cancelled");
				}
				c.setConnectTimeout(15000);
				c.setReadTimeout(15000);
				if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + c.getResponseCode() + " for " + playlistUrl);
				}
				final BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
				final List<String> lines = new ArrayList<String>();
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					lines.add(line.trim());
				}
				reader.close();
				return parsePlaylistFile(url, lines, description);
			} finally {
				connection = null;
				c.disconnect();
			}
		}

		private static String at(String[] array, int i) {
			return array != null && i < array.length ? array[i] : null;
		}
	}

	/**
	 * Reads the tracks of an (extended) M3U or a PLS file. A track of length -1 is a live stream;
	 * relative locations are taken against the file's own URL.
	 */
	static List<AudioItem> parsePlaylistFile(URL base, List<String> lines, String description) throws IOException {
		final List<AudioItem> tracks = new ArrayList<AudioItem>();
		if (lines.contains("[playlist]") || lines.contains("[Playlist]")) {
			final Map<Integer, String[]> entries = new TreeMap<Integer, String[]>();
			final String[] keys = {"file", "title", "length"};
			for (String line : lines) {
				final int eq = line.indexOf('=');
				final String key = eq > 0 ? line.substring(0, eq).toLowerCase(java.util.Locale.US) : "";
				for (int field = 0; field < keys.length; field++) {
					final String number = key.startsWith(keys[field]) ? key.substring(keys[field].length()) : "";
					if (number.matches("\\d+")) {
						final Integer n = Integer.valueOf(number);
						if (!entries.containsKey(n)) {
							entries.put(n, new String[keys.length]);
						}
						entries.get(n)[field] = line.substring(eq + 1).trim();
					}
				}
			}
			for (String[] entry : entries.values()) {
				if (entry[0] != null) {
					tracks.add(track(base, entry[0], entry[1], "-1".equals(entry[2]), description));
				}
			}
		} else {
			String title = null;
			boolean live = false;
			for (String line : lines) {
				if (line.startsWith("#EXTINF:")) {
					final String info = line.substring(8);
					final int comma = info.indexOf(',');
					title = comma >= 0 ? info.substring(comma + 1).trim() : null;
					live = info.startsWith("-1");
				} else if (line.length() > 0 && !line.startsWith("#")) {
					tracks.add(track(base, line, title, live, description));
					title = null;
					live = false;
				}
			}
		}
		return tracks;
	}

	private static AudioItem track(URL base, String location, String title, boolean live, String description) throws IOException {
		final String uri = new URL(base, location).toString();
		if (title == null || title.length() == 0) {
			title = uri.substring(uri.lastIndexOf('/') + 1);
		}
		return new AudioItem(title, description, uri, live ? AudioItem.Type.STREAM : AudioItem.Type.WEB);
	}

	/**
	 * Saves a playlist to, and loads it from, a JSON file in the app's private files, with the
	 * time of the save. Setting {@link #state} to CANCELLED (from another thread) stops a load,
	 * or a save before it replaces the file.
	 */
	public static class PlaylistLoader {
		public enum State {CANCELLED}

		public volatile State state;
		/** When the loaded (or just saved) playlist was saved, in epoch milliseconds. */
		public long timestamp;

		private final Playlist playlist;
		private Playlist loaded;
		private volatile boolean loading;
		private volatile boolean saving;
		private volatile boolean failed;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isLoading() {
			return loading;
		}

		public boolean isSaving() {
			return saving;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/** The file was read but does not hold a playlist. */
		public boolean hasFailed() {
			return failed;
		}

		/** @throws java.io.FileNotFoundException when there is no such file */
		public void load(Context context, String filename) throws IOException {
			loading = true;
			try {
				final String text = readText(context.openFileInput(filename));
				if (text == null) {
					return;
				}
				try {
					final JSONObject json = new JSONObject(text);
					timestamp = json.getLong("timestamp");
					loaded = fromJson(json);
				} catch (JSONException | IllegalArgumentException e) {
					Log.w(TAG, "Not a playlist: " + filename, e);
					failed = true;
				}
			} finally {
				loading = false;
			}
		}

		/** The loaded playlist, or null when nothing was loaded. */
		public Playlist createPlaylist(Context context) {
			return loaded;
		}

		public void save(Context context, String filename) throws IOException {
			saving = true;
			try {
				final long now = System.currentTimeMillis();
				final String text;
				try {
					text = toJson(playlist, now).toString();
				} catch (JSONException e) {
					throw new IOException(e);
				}
				final File file = new File(context.getFilesDir(), filename);
				final File temp = new File(context.getFilesDir(), filename + ".tmp");
				final FileOutputStream out = new FileOutputStream(temp);
				try {
					out.write(text.getBytes("UTF-8"));
				} finally {
					out.close();
				}
				if (isCancelled()) {
					temp.delete();
					throw new InterruptedIOException("Saving " + filename + " was cancelled");
				}
				if (!temp.renameTo(file)) {
					temp.delete();
					throw new IOException("Cannot write " + file);
				}
				timestamp = now;
			} finally {
				saving = false;
			}
		}

		/** The whole text, or null when cancelled meanwhile. */
		private String readText(InputStream in) throws IOException {
			final Reader reader = new InputStreamReader(in, "UTF-8");
			try {
				final StringBuilder text = new StringBuilder();
				final char[] buffer = new char[8192];
				for (int n = reader.read(buffer); n >= 0; n = reader.read(buffer)) {
					if (isCancelled()) {
						return null;
					}
					text.append(buffer, 0, n);
				}
				return isCancelled() ? null : text.toString();
			} finally {
				reader.close();
			}
		}

		private static JSONObject toJson(Playlist p, long timestamp) throws JSONException {
			final JSONObject json = new JSONObject();
			json.put("timestamp", timestamp);
			json.put("id", p.id);
			json.put("title", p.title);
			json.put("description", p.description);
			json.put("version", p.version);
			json.put("category", p.category);
			json.put("author", p.author);
			json.put("language", p.language);
			json.put("extras", p.extras);
			json.put("currentPosition", p.currentPosition);
			json.put("playMode", p.playMode);
			json.put("folder", p.folder);
			json.put("shuffleMode", p.shuffleMode.name());
			json.put("repeatMode", p.repeatMode.name());
			json.put("currentIndex", p.currentIndex);
			if (p.order != null) {
				final JSONArray order = new JSONArray();
				for (int index : p.order) {
					order.put(index);
				}
				json.put("order", order);
			}
			final JSONArray items = new JSONArray();
			for (AudioItem item : p.items) {
				final JSONObject o = new JSONObject();
				o.put("title", item.title);
				o.put("description", item.description);
				o.put("uri", item.uri);
				o.put("artist", item.artist);
				o.put("album", item.album);
				o.put("year", item.year);
				o.put("type", item.type.name());
				items.put(o);
			}
			json.put("items", items);
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			final JSONArray array = json.getJSONArray("items");
			final List<AudioItem> items = new ArrayList<AudioItem>();
			for (int i = 0; i < array.length(); i++) {
				final JSONObject o = array.getJSONObject(i);
				final AudioItem item = new AudioItem(o.optString("title", null), o.optString("description", null),
						o.getString("uri"), AudioItem.Type.valueOf(o.getString("type")));
				item.artist = o.optString("artist", null);
				item.album = o.optString("album", null);
				item.year = o.optString("year", null);
				items.add(item);
			}
			final Playlist p = new Playlist(items);
			p.id = json.optString("id", null);
			p.title = json.optString("title", null);
			p.description = json.optString("description", null);
			p.version = json.optString("version", null);
			p.category = json.optString("category", null);
			p.author = json.optString("author", null);
			p.language = json.optString("language", null);
			p.extras = json.optString("extras", null);
			p.currentPosition = json.optInt("currentPosition");
			p.playMode = json.optInt("playMode");
			p.folder = json.optString("folder", null);
			p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			p.setCurrentIndex(json.optInt("currentIndex", -1));
			final JSONArray order = json.optJSONArray("order");
			if (order != null && order.length() == items.size()) {
				p.order = new int[order.length()];
				for (int i = 0; i < p.order.length; i++) {
					p.order[i] = order.getInt(i);
				}
			}
			return p;
		}
	}
}
