/*
 * Runs queued download requests one at a time on the IntentService worker thread, while
 * onStartCommand records cancel requests on the main thread in a concurrent map that both threads
 * share. onHandleIntent checks that map before connecting and again after each buffer read, so a
 * cancel takes effect at the next chunk. Each outcome goes out as a local broadcast that copies
 * the request's extras, so a receiver can tell which request it concerns.
 */
package com.nortaLin;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI by HTTP GET (Accept: ACCEPT_HEADER) into TO_PATH, through a temporary file so
 * that only a complete download lands there. A response that is not 200, or whose type is one of
 * UNACCEPTABLE_MIME_TYPES, is an error. It broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED
 * and ERROR, each carrying the request's extras. The CANCEL action (FROM_URI, TIMESTAMP) stops a
 * running or queued download of that URI requested before it.
 */
public class FileDownloader extends IntentService {

	static final String ACTION_CANCEL = "com.nortaLin.FileDownloader.action.CANCEL";
	private static final long PROGRESS_INTERVAL_MS = 250;

	/** URI to the time of its latest cancel request. */
	private final Map<String, Long> cancelRequests = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Seen here, on the main thread, as the worker is busy with the download to stop.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String fromURI = intent.getStringExtra("com.nortaLin.extra.FROM_URI");
			if (fromURI != null) {
				// A cancel without TIMESTAMP uses the current time, so it covers every download of
				// that URI requested up to now; a later cancel overwrites the earlier time.
				cancelRequests.put(fromURI, intent.getLongExtra("com.nortaLin.extra.TIMESTAMP", System.currentTimeMillis()));
			}
		}
		// The CANCEL intent is queued as well; onHandleIntent ignores it when its turn comes.
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(String fromURI, long timestamp) {
		Long cancelTime = cancelRequests.get(fromURI);
		// With a cancel recorded at 1000, a request stamped 1000 or earlier is cancelled, while
		// one stamped 1001 still runs.
		return cancelTime != null && cancelTime >= timestamp;
	}

	private void broadcast(Intent request, String name, Intent extras) {
		Intent intent = new Intent("com.nortaLin.FileDownloader.broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		if (extras != null) {
			intent.putExtras(extras);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void broadcastError(Intent request, String message) {
		broadcast(request, "ERROR", new Intent().putExtra("com.nortaLin.extra.ERROR_MESSAGE", message));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		String fromURI = intent.getStringExtra("com.nortaLin.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.nortaLin.extra.TO_PATH");
		// A request without TIMESTAMP gets 0, so any cancel ever recorded for its URI stops it.
		long timestamp = intent.getLongExtra("com.nortaLin.extra.TIMESTAMP", 0);
		if (isCancelled(fromURI, timestamp)) {
			broadcast(intent, "CANCELLED", null);
			return;
		}
		broadcast(intent, "DOWNLOADING", null);
		File tmp = new File(toPath + AudioCacheMap.TEMP_SUFFIX);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromURI).openConnection();
			String accept = intent.getStringExtra("com.nortaLin.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				broadcastError(intent, "HTTP " + code + ": " + fromURI);
				return;
			}
			String type = connection.getContentType();
			// Only the media type is compared, so "audio/mpeg; charset=x" becomes "audio/mpeg"; a
			// missing type compares as "".
			type = (type != null) ? type.split(";")[0].trim() : "";
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.nortaLin.extra.UNACCEPTABLE_MIME_TYPES");
			if (unacceptable != null) {
				for (String refused : unacceptable) {
					if (refused.equalsIgnoreCase(type)) {
						broadcastError(intent, "Unacceptable content type " + type + ": " + fromURI);
						return;
					}
				}
			}
			// The length is -1 when the server does not send it, and TOTAL_BYTES then carries -1.
			long total = connection.getContentLength();
			long done = 0;
			long lastProgress = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			try {
				byte[] buffer = new byte[16384];
				for (int n; (n = in.read(buffer)) > 0; ) {
					if (isCancelled(fromURI, timestamp)) {
						out.close();
						tmp.delete();
						broadcast(intent, "CANCELLED", null);
						return;
					}
					out.write(buffer, 0, n);
					done += n;
					long now = System.currentTimeMillis();
					// Because lastProgress starts at 0, the first chunk always sends PROGRESS;
					// after that, PROGRESS goes out at most once per 250 ms, and the last bytes
					// may go unreported before DOWNLOADED.
					if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
						lastProgress = now;
						broadcast(intent, "PROGRESS", new Intent().putExtra("com.nortaLin.extra.PROGRESS_BYTES", done)
								.putExtra("com.nortaLin.extra.TOTAL_BYTES", total));
					}
				}
			} finally {
				out.close();
				in.close();
			}
			// The rename happens only after both streams are closed, so TO_PATH receives the file
			// only once the whole body has been written.
			if (!tmp.renameTo(new File(toPath))) {
				throw new IOException("Cannot write " + toPath);
			}
			broadcast(intent, "DOWNLOADED", null);
		} catch (IOException e) {
			// The partial temporary file is removed on any read, write or rename failure.
			tmp.delete();
			broadcastError(intent, e.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
