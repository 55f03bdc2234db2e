package com.nortaLin;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache's items keyed by track URI, at most {@code capacity} of them: adding one more
 * drops the oldest item and deletes its file. Files live in the directory "audio_cache" under the
 * app's files directory. Its methods are synchronized, as the saver writes it on a worker thread.
 */
public class AudioCacheMap {

	public interface DeleteListener {
		void onFileDeleted(String fromURI, String filePath, boolean ok);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	static final String DIRECTORY_NAME = "audio_cache";
	static final String TEMP_SUFFIX = ".tmp";

	public TrackInfoTask.StatusListener statusListener;
	public DeleteListener deleteListener;
	private final int capacity;
	private final LinkedHashMap<String, CacheItem> items;
	private String directory;

	public AudioCacheMap(int capacity, DeleteListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
		this.items = new LinkedHashMap<String, CacheItem>() {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				if (size() > AudioCacheMap.this.capacity) {
					evict(eldest.getKey(), eldest.getValue());
					return true;
				}
				return false;
			}
		};
	}

	private void evict(String fromURI, CacheItem item) {
		if (item.fileName != null && item.fileName.length() > 0) {
			File f = new File(getDirectory(), item.fileName);
			if (f.exists()) {
				boolean ok = f.delete();
				if (deleteListener != null) {
					deleteListener.onFileDeleted(fromURI, f.getPath(), ok);
				}
			}
		}
	}

	/** Takes over every item of other; where both hold a URI, other's item wins. */
	public synchronized void merge(AudioCacheMap other) {
		if (other == null || other == this) {
			return;
		}
		synchronized (other) {
			for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
				items.remove(e.getKey());
				items.put(e.getKey(), e.getValue());
			}
		}
	}

	public synchronized boolean hasItem(String fromURI) {
		return fromURI != null && items.containsKey(fromURI);
	}

	public synchronized boolean isCached(String fromURI) {
		CacheItem item = (fromURI != null) ? items.get(fromURI) : null;
		return item != null && item.cached;
	}

	public synchronized CacheItem getItem(String fromURI) {
		CacheItem item = (fromURI != null) ? items.get(fromURI) : null;
		return (item != null) ? item : CacheItem.empty();
	}

	public synchronized CacheItem.Status getStatus(String fromURI) {
		return getItem(fromURI).state;
	}

	private CacheItem itemFor(String fromURI) {
		CacheItem item = items.get(fromURI);
		if (item == null) {
			item = new CacheItem();
			items.put(fromURI, item);
		}
		return item;
	}

	/** The status listener hears of each change of an item's status, not of a repeated one. */
	public void setStatus(String fromURI, CacheItem.Status status) {
		boolean changed;
		synchronized (this) {
			if (fromURI == null) {
				return;
			}
			CacheItem item = itemFor(fromURI);
			changed = item.state != status;
			item.state = status;
		}
		TrackInfoTask.StatusListener listener = statusListener;
		if (changed && listener != null) {
			listener.onStatusChanged(fromURI, status);
		}
	}

	public synchronized void setDownloaded(String fromURI, boolean downloaded) {
		if (fromURI != null) {
			itemFor(fromURI).cached = downloaded;
		}
	}

	public synchronized void setSize(String fromURI, int size) {
		if (fromURI != null) {
			itemFor(fromURI).size = size;
		}
	}

	public void setSizeAndStatus(String fromURI, int size, CacheItem.Status status) {
		setSize(fromURI, size);
		setStatus(fromURI, status);
	}

	public synchronized String getDirectory() {
		if (directory == null) {
			directory = new File(applicationContext().getFilesDir(), DIRECTORY_NAME).getPath();
		}
		return directory;
	}

	/**
	 * A path in the cache directory named after the URI's last segment. A name that another item
	 * holds, or that a file not of this URI holds, gets a number added.
	 */
	public synchronized String createFilePath(String fromURI) {
		String name = fromURI.replaceAll("[?#].*$", "");
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		if (name.length() == 0 || name.startsWith(".")) {
			name = "track" + name;
		}
		CacheItem own = items.get(fromURI);
		int dot = name.lastIndexOf('.');
		String base = (dot > 0) ? name.substring(0, dot) : name;
		String ext = (dot > 0) ? name.substring(dot) : "";
		String candidate = name;
		for (int n = 1; !isFreeName(candidate, own); n++) {
			candidate = base + "_" + n + ext;
		}
		return new File(getDirectory(), candidate).getPath();
	}

	private boolean isFreeName(String name, CacheItem own) {
		if (own != null && name.equals(own.fileName)) {
			return true;
		}
		for (CacheItem item : items.values()) {
			if (name.equals(item.fileName)) {
				return false;
			}
		}
		return !new File(getDirectory(), name).exists();
	}

	public synchronized void setFilePath(String fromURI, String filePath) {
		if (fromURI != null) {
			itemFor(fromURI).fileName = (filePath != null) ? new File(filePath).getName() : "";
		}
	}

	/**
	 * The path of a tracked URI's file, or of the file of that name in the cache directory when
	 * given a bare file name; "" otherwise.
	 */
	public synchronized String getFilePath(String key) {
		if (key == null || key.length() == 0) {
			return "";
		}
		CacheItem item = items.get(key);
		if (item != null) {
			return (item.fileName != null && item.fileName.length() > 0) ? new File(getDirectory(), item.fileName).getPath() : "";
		}
		return (key.indexOf('/') < 0) ? new File(getDirectory(), key).getPath() : "";
	}

	/** Where the downloader writes a file before it is complete. */
	public String getTempPath(String key) {
		String path = getFilePath(key);
		return (path.length() > 0) ? path + TEMP_SUFFIX : "";
	}

	/** Writes the items to the app's private file fileName. */
	synchronized void writeFile(Context context, String fileName) throws IOException, JSONException {
		JSONArray array = new JSONArray();
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			array.put(new JSONObject().put("uri", e.getKey()).put("cached", item.cached)
					.put("fileName", item.fileName).put("state", item.state.name()).put("size", item.size));
		}
		byte[] data = new JSONObject().put("items", array).toString().getBytes("UTF-8");
		File f = context.getFileStreamPath(fileName);
		File tmp = new File(f.getPath() + TEMP_SUFFIX);
		FileOutputStream out = new FileOutputStream(tmp);
		try {
			out.write(data);
		} finally {
			out.close();
		}
		if (!tmp.renameTo(f)) {
			throw new IOException("Cannot write " + f);
		}
	}

	/** Reads the app's private file fileName; a missing file throws FileNotFoundException. */
	static AudioCacheMap readFile(Context context, String fileName) throws IOException, JSONException {
		InputStream in = new FileInputStream(context.getFileStreamPath(fileName));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
		AudioCacheMap m = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			CacheItem item = new CacheItem();
			item.cached = o.getBoolean("cached");
			item.fileName = o.getString("fileName");
			item.state = CacheItem.Status.valueOf(o.getString("state"));
			item.size = o.getInt("size");
			m.items.put(o.getString("uri"), item);
		}
		return m;
	}

	/** The map has no context of its own: the running application's is found through ActivityThread. */
	private static Context applicationContext() {
		try {
			return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		} catch (Exception e) {
			throw new IllegalStateException("No application", e);
		}
	}
}
