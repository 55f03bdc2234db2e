package com.nortaLin;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService that loads, expands and saves playlists in the background.
 */
public class Audio592199_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the IntentService worker thread.
	 */
	private volatile PlaylistStatus status;
	// Playlist currently being worked on
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread and cancelled from the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, so once cancelled, every later LOAD or EXPAND handled by this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelRequested;

	private LocalBroadcastManager broadcastManager;

	public Audio592199_PlaylistManager() {
		super("Audio592199_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Sets the static {@code Playlist} shared by all instances of the service.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Static, so the playlist outlives any single service instance. broadcastPlaylist also
		// replaces it.
		Audio592199_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Returns the static {@code Playlist} shared by all instances of the service.
	 */
	static Playlist getCurrentPlaylist() {
		return Audio592199_PlaylistManager.currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled when the service is destroyed; a load or expansion
		// is.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs before the intent is queued, so cancellation takes effect at once
		// instead of waiting behind queued work. The CANCEL intent is still passed to super and
		// later ignored in onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();
			if (Constants.CANCEL_ACTION.equals(action)) {
				cancelRequested = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Constants.LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Constants.LOAD_FILENAME_EXTRA);

				final long maxAgeMs = intent.getLongExtra(Constants.LOAD_MAX_AGE_MS_EXTRA,
						Constants.DEFAULT_MAX_AGE_MS);
				// A missing or empty name reports ERROR_LOADING without creating a loader.
				if (null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMs);
					// Cancellation is checked after loading returns and wins even if a playlist
					// was produced.
					if (cancelRequested || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylist(Constants.LOADED_BROADCAST_ACTION, playlist, filename);
					} else {
						// The status sent here is STALE, NOT_FOUND or ERROR_LOADING.
						final Intent i = new Intent();
						i.setAction(Constants.NOT_LOADED_BROADCAST_ACTION);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(Constants.STATUS_EXTRA, status.name());
						i.putExtra(Constants.FILENAME_EXTRA, filename);
						broadcastManager.sendBroadcast(i);
					}
				}
			} else if (Constants.EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// The id is taken before expansion so error broadcasts name the playlist that was
				// asked for.
				final String playlistId = currentPlaylist != null ? currentPlaylist.id : null;
				if (currentPlaylist != null) {
					final int contentFilesResId = intent.getIntExtra(
							Constants.FILES_RES_ID_EXTRA, 0);
					final int contentTitlesResId = intent.getIntExtra(
							Constants.TITLES_RES_ID_EXTRA, 0);
					final int contentDescriptionsResId = intent.getIntExtra(
							Constants.DESCRIPTIONS_RES_ID_EXTRA, 0);
					final int contentTypesResId = intent.getIntExtra(
							Constants.TYPES_RES_ID_EXTRA, 0);
					final String filename = intent.getStringExtra(
							Constants.SAVE_FILENAME_EXTRA);
					// A null filename passes this test, but savePlaylist then reports
					// ERROR_SAVING.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra(
							Constants.SAVE_ON_EXPAND_EXTRA, false);
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						playlist = null;
						return;
					} else if (currentPlaylist != null) {
						final Resources resources = getResources();
						playlist = (null == resources) ? null : expandPlaylist(currentPlaylist,
								resources, contentFilesResId, contentTitlesResId, contentDescriptionsResId, contentTypesResId);
					}

					// A cancelled expander returns before any EXPANDED broadcast or save.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The player gets the expanded playlist. broadcastPlaylist below makes it
						// the current one.
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylist(Constants.EXPANDED_BROADCAST_ACTION, playlist, null);
						// Saving comes after the broadcast, so receivers see EXPANDED before SAVED
						// or the save error.
						if (save) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (Constants.SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds now. If it is null, the result is
				// ERROR_SAVING and an error broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra(Constants.SAVE_FILENAME_EXTRA));
			} else if (Constants.CANCEL_ACTION.equals(action)) {
				// Nothing to do here; cancelling is handled in onStartCommand().
			}
		}
	}

	/**
	 * Loads a saved {@code Playlist}.
	 * @param loadFilename The file to load from
	 * @param maxAgeMillis The maximum age of the saved playlist; 0 or less for any age
	 * @return The loaded playlist, or {@code null}
	 */
	private Playlist loadPlaylist(String loadFilename, long maxAgeMillis) {
		Playlist playlist = null;
		// Replacing the field lets onStartCommand and onDestroy cancel the latest loader.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long currentTime = System.currentTimeMillis();
				loader.load(this, loadFilename);
				// A cancelled load leaves the status at LOADING, and a failed one sets
				// ERROR_LOADING. Both return null.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = currentTime - loader.timestamp;
					// A limit of 0 or less accepts any age. With a positive limit, a future
					// timestamp (age < 0) also counts as stale. For example, the default 24-hour
					// limit and a save 25 hours old give STALE and null.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				// This must precede the IOException catch because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Saves a {@code Playlist} under the specified file name.
	 * @param playlist The playlist to save
	 * @param saveFilename The file name to save under
	 */
	private void savePlaylist(Playlist playlist, String saveFilename) {
		boolean success = false;
		if (playlist != null && saveFilename != null && !"".equals(saveFilename)) {
			setStatus(PlaylistStatus.SAVING);
			// Saving reuses the loader field, so a CANCEL during a save marks this saving loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, saveFilename);
				setStatus(PlaylistStatus.SAVED);
				success = true;
				broadcastSaved(saveFilename);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Every failure ends here: a null playlist, a null or empty name, or an IOException.
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFilename, null);
		}
	}

	private Playlist expandPlaylist(Playlist playlist, Resources resources, int contentFilesResId,
			int contentTitlesResId, int contentDescriptionsResId, int contentTypesResId) {
		Playlist expandedPlaylist = playlist;
		expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
		if (expander != null) {
			// An extra left at its default of 0 is not a valid resource ID, so getStringArray
			// throws Resources.NotFoundException.
			final String[] contentFiles = resources.getStringArray(contentFilesResId);
			final String[] contentTitles = resources.getStringArray(contentTitlesResId);
			final String[] contentDescriptions = resources.getStringArray(
					contentDescriptionsResId);
			final String[] contentTypes = resources.getStringArray(contentTypesResId);
			// Position and modes are copied so the expanded playlist keeps the playback state.
			expander.currentPosition = playlist.currentPosition;
			expander.shuffleMode = playlist.shuffleMode;
			expander.repeatMode = playlist.repeatMode;
			expander.playMode = playlist.playMode;
			final Playlist.PlaylistExpander newExpander = expander.expand(contentFiles,
					contentTitles,
					contentDescriptions,
					contentTypes);
			expandedPlaylist = newExpander.build();
		} else {
			expandedPlaylist = null;
		}
		return expandedPlaylist;
	}

	/**
	 * Stores the current status and writes it out to the {@link android.content.SharedPreferences}
	 * store this service uses.
	 * @param status The new status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit() writes synchronously on the worker thread, so readStatus sees the new value as
		// soon as this returns.
		putStatus(Constants.STATUS_PREF_KEY, status);
	}

	/**
	 * Writes a status <code>value</code> to the {@link android.content.SharedPreferences} field
	 * named <code>key</code>.
	 * @param key The preference key
	 * @param value The status to write
	 */
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(Constants.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the last status value written out to the {@link android.content.SharedPreferences}
	 * store this service uses.
	 * @return The last status written out to the shared prefs store
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		// UNKNOWN is returned only when no status has ever been stored. A stored status persists
		// until overwritten, even across restarts.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = c.getSharedPreferences(Constants.SHARED_PREFS_NAME,
				Context.MODE_PRIVATE);
		if (null != prefs) {
			if (prefs.contains(Constants.STATUS_PREF_KEY)) {
				status = PlaylistStatus.valueOf(prefs.getString(Constants.STATUS_PREF_KEY,
					PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Tests whether the status is 'expanding'.
	 * @return True if the status is currently 'expanding'
	 */
	static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Tests whether the status is 'loading' or 'expanding'.
	 * @return True if the status is currently 'loading' or 'expanding'
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Tests whether the status is 'saving' or 'expanding'.
	 * @return True if the status is currently 'saving' or 'expanding'
	 */
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Creates a playlist loader intent.
	 * @param c The context
	 * @param filename The file to load
	 * @return A playlist loader intent
	 */
	static Intent createLoadIntent(Context c, String filename) {
		final Intent intent = new Intent(Constants.LOAD_ACTION, null, c,
				Audio592199_PlaylistManager.class);
		intent.putExtra(Constants.LOAD_FILENAME_EXTRA, filename);
		// 0 turns off the age check. An intent without this extra gets DEFAULT_MAX_AGE_MS, which
		// is 24 hours.
		intent.putExtra(Constants.LOAD_MAX_AGE_MS_EXTRA, 0L);
		return intent;
	}

	/**
	 * Broadcasts a playlist.
	 * @param action The broadcast action
	 * @param playlist The playlist to broadcast
	 * @param filename The playlist's filename
	 */
	private void broadcastPlaylist(String action, Playlist playlist, String filename) {
		if (playlist == null) {
			return;
		}
		final Intent i = new Intent();
		i.setAction(action);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast playlist becomes the one that later EXPAND and SAVE requests use.
		Audio592199_PlaylistManager.currentPlaylist = playlist;
		if (filename != null) {
			i.putExtra(Constants.FILENAME_EXTRA, filename);
		}
		i.putExtra(Constants.PLAYLIST_ID_EXTRA, playlist.id);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Broadcasts that a playlist was saved.
	 * @param filename The filename of the saved playlist
	 */
	private void broadcastSaved(String filename) {
		final Intent i = new Intent();
		i.setAction(Constants.SAVED_BROADCAST_ACTION);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(Constants.FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Broadcasts that an error occurred with a playlist.
	 * @param filename The filename of the bad playlist
	 * @param playlistId The ID of the bad playlist
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent i = new Intent();
		i.setAction(Constants.ERROR_BROADCAST_ACTION);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before, so receivers can tell error causes apart.
		i.putExtra(Constants.STATUS_EXTRA, status.name());
		if (filename != null) {
			i.putExtra(Constants.FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			i.putExtra(Constants.PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Constant values used by the service.
	 */
	private static class Constants {

		// Service actions
		public static final String ACTION_PREFIX = "com.nortaLin.Audio592199.PlaylistManager.";
		public static final String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";
		public static final String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
		public static final String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";
		public static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";
		public static final String LOADED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
		public static final String NOT_LOADED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
		public static final String EXPANDED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
		public static final String SAVED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
		public static final String ERROR_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.ERROR";

		// Default settings
		public static final long DEFAULT_MAX_AGE_MS = 24L * 60L * 60L * 1000L;

		// Shared preferences
		public static final String SHARED_PREFS_NAME = "com.nortaLin.Audio592199.PlaylistManager";
		public static final String STATUS_PREF_KEY = "STATUS";

		// Extras keys
		public static final String EXTRA_PREFIX = "com.nortaLin.PlaylistManager.";
		public static final String STATUS_EXTRA = EXTRA_PREFIX + "extra.STATUS";
		public static final String LOAD_FILENAME_EXTRA = EXTRA_PREFIX + "extra.FILENAME";
		public static final String LOAD_MAX_AGE_MS_EXTRA = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
		/**
		 * Same key string as LOAD_FILENAME_EXTRA and FILENAME_EXTRA, so one extra serves all
		 * three.
		 */
		public static final String SAVE_FILENAME_EXTRA = EXTRA_PREFIX + "extra.FILENAME";
		public static final String SAVE_ON_EXPAND_EXTRA = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
		public static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.FILES_RES_ID";
		public static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TITLES_RES_ID";
		public static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
		public static final String TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
		public static final String FILENAME_EXTRA = EXTRA_PREFIX + "extra.FILENAME";
		public static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	}

	public static String getActionPrefix() {
		return Constants.ACTION_PREFIX;
	}
}
