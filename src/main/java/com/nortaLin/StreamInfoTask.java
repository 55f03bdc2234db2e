package com.nortaLin;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the Shoutcast statistics of a live stream: its server's /7.html page, whose body is
 * "currentlisteners,status,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 * Reports through the screen's LoadedPlaylistListener on the main thread.
 */
public class StreamInfoTask extends ShowTask<String, LoadedPlaylist> {
	/** A listener for stream statistics; status -3 or -1 means the page was bad HTML. */
	public interface PlaylistListener {
		void onPlaylistLoaded(LoadedPlaylist playlist);

		void onStatus(String content, int status);
	}

	private final LoadedPlaylistListener listener;
	private String urlString;
	private IOException error;

	public StreamInfoTask(LoadedPlaylistListener listener) {
		this.listener = listener;
	}

	@Override
	protected LoadedPlaylist doInBackground(String... urls) {
		urlString = urls[0];
		publishProgress(urlString);
		try {
			return parse(fetch(urlString));
		} catch (IOException e) {
			error = e;
			return null;
		}
	}

	@Override
	protected void onProgressUpdate(String... urls) {
		listener.playlistLoadStarted(urls[0]);
	}

	@Override
	protected void onPostExecute(LoadedPlaylist result) {
		if (result == null) {
			listener.onError(error);
			listener.playlistLoadFailed(urlString);
		} else {
			listener.playlistLoaded(urlString, result);
		}
	}

	@Override
	protected void onCancelled() {
		listener.onCancelled();
	}

	/** Reads /7.html from the host and port of the stream URL. */
	private static String fetch(String streamUrl) throws IOException {
		URL stream = new URL(streamUrl);
		URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
		HttpURLConnection connection = (HttpURLConnection) page.openConnection();
		// A Shoutcast v1 server answers 7.html only to a browser.
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		try {
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " for " + page);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	/** Parses the figures of a 7.html page; a page without them is an IOException. */
	static LoadedPlaylist parse(String html) throws IOException {
		String body = html;
		String lower = html.toLowerCase(Locale.US);
		int start = lower.indexOf("<body");
		if (start >= 0) {
			start = lower.indexOf('>', start) + 1;
			int end = lower.indexOf("</body", start);
			body = html.substring(start, end >= 0 ? end : html.length());
		}
		String text = Html.fromHtml(body).toString().trim();
		String[] fields = text.split(",", 7);
		if (fields.length < 7) {
			throw new IOException("Not a Shoutcast 7.html page: " + text);
		}
		LoadedPlaylist playlist = new LoadedPlaylist();
		try {
			playlist.currentListeners = Integer.parseInt(fields[0].trim());
			playlist.status = Integer.parseInt(fields[1].trim());
			playlist.peakListeners = Integer.parseInt(fields[2].trim());
			playlist.maxListeners = Integer.parseInt(fields[3].trim());
			playlist.uniqueListeners = Integer.parseInt(fields[4].trim());
			playlist.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			throw new IOException("Not a Shoutcast 7.html page: " + text);
		}
		playlist.songTitle = fields[6].trim();
		return playlist;
	}
}
