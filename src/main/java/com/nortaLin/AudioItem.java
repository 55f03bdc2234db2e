package com.nortaLin;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: a bundled asset, a web file or a live stream.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kind of a track. The track-type strings of the res/values arrays map onto it (see
	 * arrays.xml and {@link #fromTrackType}).
	 */
	public enum Type {
		/** A file under the playlist's asset folder. */
		ASSET,
		/** A file at a web URL, which can be downloaded. */
		WEB,
		/** A live (Shoutcast) stream at a web URL. */
		STREAM;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/**
		 * Maps a track-type string ("asset", "web", "stream") to its type. An unknown or empty
		 * string gives WEB for a web URL and ASSET otherwise.
		 */
		static Type fromTrackType(String trackType, String uri) {
			if ("asset".equalsIgnoreCase(trackType)) {
				return ASSET;
			} else if ("web".equalsIgnoreCase(trackType)) {
				return WEB;
			} else if ("stream".equalsIgnoreCase(trackType)) {
				return STREAM;
			}
			return isWebUri(uri) ? WEB : ASSET;
		}
	}

	public String title;
	public String description;
	public String uri;
	public String artist;
	public String album;
	public String year;
	public Type type;

	public AudioItem(String title, String description, String uri, Type type) {
		this.title = title;
		this.description = description;
		this.uri = uri;
		this.type = type;
	}

	/** A new item with no location, which matches no track of a playlist. */
	public static AudioItem empty() {
		return new AudioItem("", "", "", Type.ASSET);
	}

	/** True when both are null or {@code a} matches {@code b}. */
	public static boolean areSame(AudioItem a, AudioItem b) {
		if (a == null || b == null) {
			return a == b;
		}
		return a.matches(b);
	}

	/** A file at a web URL that can be saved: not a bundled asset and not a live stream. */
	public boolean isDownloadable() {
		return isWebUrl() && !type.isLiveStream();
	}

	/** True when the uri is an http or https URL. */
	public boolean isWebUrl() {
		return isWebUri(uri);
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	/** The same track: same kind, location and title. Tags read later (artist...) do not count. */
	public boolean matches(AudioItem other) {
		return other != null && type == other.type && TextUtils.equals(uri, other.uri)
				&& TextUtils.equals(title, other.title);
	}

	static boolean isWebUri(String uri) {
		if (uri == null) {
			return false;
		}
		String lower = uri.toLowerCase(java.util.Locale.US);
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(uri);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.type = Type.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
