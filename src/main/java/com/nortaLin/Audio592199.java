/*
 * Runs an audio playlist screen: a RecyclerView of tracks above a control bar with play, pause,
 * previous, next, shuffle, repeat and a seek bar. Playback runs in AudioService and downloads in
 * AudioCacheService; both are bound in onStart and released in onStop, and updates from them and
 * from the playlist manager service arrive as local broadcasts to the inner receivers. The
 * playlist is either built directly from resource arrays or, when expandable, loaded or expanded
 * by Audio592199_PlaylistManager, which passes the result back through its static current-playlist
 * slot. Most UI decisions hinge on isPlayingPlaylist, which checks that the service is playing
 * this screen's playlist. Track info is a two-step dialog flow: dialog 3 starts a background
 * lookup, and loadTrackInfo swaps it for dialog 2 with the result.
 */
package com.nortaLin;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio592199 extends AndromoActivity implements View.OnClickListener,
		TrackListAdapter.AdapterClickListener, TrackListAdapter.AdapterContextListener {
	private static boolean sEnabled = true;
	/**
	 * Static, so one helper is shared by every instance of this screen; isParentReachable uses it.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	/**
	 * Taken from the binder in onServiceConnected and set to null in onDestroy; it can be null at
	 * any call site, so each use checks it first.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Built when the activity is constructed on the main thread, so runnables posted from lookup
	 * callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * serviceBound turns true only in onServiceConnected, while serviceBinding turns true as soon
	 * as bindService is called; onStart binds only when both are false, and onStop unbinds when
	 * either is true.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Set from bindService's return value in onStart, so it is already true before the cache
	 * connection arrives.
	 */
	private boolean cacheBound;
	private TrackInfoTask cacheMonitor;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * -1 means the app name resource has not been looked up yet; onCreate fills it in on first
	 * use.
	 */
	int appNameResId = -1;
	private CacheSyncTask cacheSyncTask;
	/**
	 * URL of the last live stream whose metadata lookup failed. Dialog 3 skips a new lookup for
	 * that same URL, and the value survives recreation through the saved state.
	 */
	volatile String lastBadHtml;
	/**
	 * These four flags gate both the context menu entries and the handlers for the ringtone,
	 * notification, alarm and share actions.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareItem = true;
	/**
	 * True when Playlist.isExpandable reports the resource arrays need expansion; the list then
	 * comes from the playlist manager and is saved again on stop.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh item in the options menu; saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Records that the refresh spinner should expand as soon as the menu item exists, because
	 * expandRefreshAction can run before onCreateOptionsMenu.
	 */
	private boolean startProgressWhenReady;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * This screen's playlist. It may be replaced by the service's own instance when the two match,
	 * so both then share one current index.
	 */
	private Playlist playlist;
	private boolean blinkVisible = false;
	private LocalBroadcastManager localBroadcastManager;
	private View trackInfoView;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private String statusText;
	private SeekBar seekBar;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra; -1 means none. It is consumed by
	 * whichever comes first with both a playlist and a service: the service connection or
	 * bindPlaylistAdapter.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true, the next service connection or adapter bind starts track 0; it is cleared after
	 * use and at every onCreate.
	 */
	private boolean pendingPlayFromStart;
	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) and row position waiting for a
	 * write-settings or storage permission; both are -1 when nothing is pending.
	 */
	private int pendingPermissionCode = -1;
	private int pendingPermissionArg = -1;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast is reused, so a new mode message replaces the old one instead of queueing behind
	 * it.
	 */
	private Toast toast = null;
	/**
	 * True while the track-info dialog (id 2) is up. It is saved across recreation, and it stops
	 * onCreate from asking the playlist manager for a day-old refresh.
	 */
	boolean showingTrackInfo;
	/**
	 * Set when a configuration-change instance is retained and cleared again in onPause.
	 */
	private boolean configChangePending;
	private MenuItem refreshMenuItem;
	private int toolbarColor;
	/**
	 * Both colors start as this fixed value and are replaced by theme colors in
	 * applyToolbarColors.
	 */
	private int normalColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * Contents of the track-info dialog. loadTrackInfo fills them, onPrepareDialog shows them, and
	 * they round-trip through the saved instance state.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info lookup dialog 3 is running or about to run; null when none. It is saved as a
	 * Parcelable so a recreated screen resumes the lookup.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata lookup, or null; a non-null value stops the playlist receivers from
	 * starting a second lookup.
	 */
	ShowTask metadataTask;
	/**
	 * Display rotation captured in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	// Blinks the elapsed time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Does nothing until setElapsedTime has looked up the time view. Each run shows or
			// hides it and flips blinkVisible, so consecutive ticks alternate.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and elapsed time from the service once a second. It reschedules
	 * itself only while the service is playing, so a pause or stop ends the chain until
	 * refreshPlaybackUi posts it again.
	 */
	private Runnable progressTicker = new Runnable() {
		public void run() {
			if (null == audioService) {
				return;
			}
			if (seekBar == null)
				return;
			int pos = audioService.getPosition();
			if (pos != -1) {
				seekBar.setProgress(pos);
				String timeElapsed = TimeFormat.format(pos);
				setElapsedTime(timeElapsed);
			} else {
				seekBar.setProgress(pos);
				setElapsedTime("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressTicker, 1000);
			}
		}
	};

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service object; get() may yield null, which
			// the later checks allow for.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// Runs before the playlist reconciliation below, so the controls first reflect
			// whatever the service is doing now.
			refreshPlaybackUi();
			if (audioService != null && isPlayingPlaylist()) {
				if (audioService.getState() == AudioService.State.Paused) {
					startTimeBlink();
				}
			}
			if (playlist != null && audioService != null) {
				boolean samePlaylist = false;
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, simply takes this screen's list
				// with a fresh error count and no continued playback.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setContinuePlayback(false);
				} else {
					// When both lists match, this screen adopts the service's instance and hands
					// it to the adapter, so rows show the service's current index and state.
					samePlaylist = playlist.matches(servicePlaylist);
					if (samePlaylist) {
						playlist = servicePlaylist;
						audioService.errorCount = 0;
						audioService.setContinuePlayback(false);
						TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// A pending auto-play index wins over a play-from-start request; both are cleared
				// once one of them has run.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingPlayFromStart = false;
				} else if (pendingPlayFromStart) {
					playTrack(0);
					pendingPlayFromStart = false;
				}
			}
			// Icons depend on stored modes and the playlist, so they are redrawn after the
			// playlist may have been replaced.
			updateModeIcons();
		}

		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.changeCache("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio592199_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio592199.this;
			cacheSyncTask.execute();
		}

		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheMonitor = null;
		}
	};

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this screen's playlist, so
			// another screen's playback never changes these controls.
			boolean isPlaylist = isPlayingPlaylist();
			if (!isPlaylist) {
				return;
			}
			if ("com.nortaLin.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.nortaLin.extra.STATE");
				intent.getIntExtra("com.nortaLin.extra.PLAYER_TYPE", 0);
				// The extra must hold the exact name of a State constant; Enum.valueOf throws for
				// a null or unknown name.
				AudioService.State state = AudioService.State.valueOf(stateStr);
				switch (state) {
					// Preparing shows the pause button and resets elapsed time to 0:00 while the
					// new track loads.
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						setPlayPauseVisible(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setElapsedTime("0:00");
						break;
					case Playing:
						// Playing goes through refreshPlaybackUi, which also sets the seek range,
						// the total time and restarts the progress ticker.
						refreshPlaybackUi();
						setPlayPauseVisible(true);
						stopTimeBlink();
						break;
					// Paused shows the play button and starts blinking the elapsed time.
					case Paused:
						setPlayPauseVisible(false);
						startTimeBlink();
						break;
					case Stopped:
						// onStop clears seekBar, so it is looked up again here before being reset.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setElapsedTime("0:00");
						setPlayPauseVisible(false);
						stopTimeBlink();
						// Clears a title or error left on screen, but leaves the no-track text as
						// it is.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
					default:
						break;
				}
				// Rows show per-track playback state, so the whole list is redrawn after any state
				// change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.nortaLin.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.nortaLin.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setElapsedTime(TimeFormat.format(pos));
				}
			} else if ("com.nortaLin.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.nortaLin.extra.NOW_PLAYING_TEXT");
				// An empty or missing now-playing text becomes the no-track text; while the
				// service is stopped, any other text is blanked instead, matching the Stopped case
				// above.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				setTitleText(nowPlaying);
			} else if ("com.nortaLin.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.nortaLin.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.nortaLin.extra.ERROR_MESSAGE");
				// An error message replaces the title; a missing message leaves the title
				// unchanged.
				if (message != null) {
					setTitleText(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.nortaLin.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.nortaLin.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// Receives playlist events from the playlist manager service.
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			String action = intent.getAction();
			boolean broadcastForService;
			Playlist newList;
			if ("com.nortaLin.Audio592199.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				broadcastForService = false;
				// Checked before playlist is replaced, so the service is updated only if it has no
				// list or is still playing the list this screen showed before the load.
				if (audioService != null) {
					if (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) {
						broadcastForService = true;
					}
				}
				// Modes are read before the new list is stored, so any fallback inside
				// getRepeatMode and getShuffleMode uses the old list's modes, not the ones saved
				// in the file.
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				newList = Audio592199_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist carries the service's current track into the new list
					// first; the explicit setPlaylist below then covers a service that had no
					// playlist at all.
					syncServicePlaylist(playlist);
					bindPlaylistAdapter();
					updateModeIcons();
					// Writes the loaded list back through the playlist manager with the modes just
					// applied.
					savePlaylistFile();
					if (broadcastForService) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getState() == AudioService.State.Paused) {
							startTimeBlink();
						}
					}
					// A track-info load that waited for this list starts now.
					if (pendingItem != null && metadataTask == null) {
						showDialog(3);
					}
				}
			} else if ("com.nortaLin.Audio592199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the list is expanded again from the resource arrays;
				// the result returns as PLAYLIST_EXPANDED or ERROR.
				startPlaylistExpand();
			} else if ("com.nortaLin.Audio592199.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handover as PLAYLIST_LOADED, except nothing is saved here, because the
				// expand request already asks the manager to save after expanding.
				boolean broadcastForService2 = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) {
						broadcastForService2 = true;
					}
				}
				Playlist.RepeatMode repeatMode2 = getRepeatMode();
				Playlist.ShuffleMode shuffleMode2 = getShuffleMode();
				Playlist newList2 = Audio592199_PlaylistManager.getCurrentPlaylist();
				if (newList2 != null) {
					playlist = newList2;
					playlist.repeatMode = repeatMode2;
					playlist.shuffleMode = shuffleMode2;
					syncServicePlaylist(playlist);
					bindPlaylistAdapter();
					updateModeIcons();
					if (broadcastForService2) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					// A track-info load that waited for this list starts now.
					if (pendingItem != null && metadataTask == null) {
						showDialog(3);
					}
				}
				// The refresh spinner stops even when the manager's slot holds no playlist.
				collapseRefreshAction();
			} else if ("com.nortaLin.Audio592199.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.nortaLin.Audio592199.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.nortaLin.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The status extra must name a PlaylistStatus constant exactly; only an
					// expansion error changes the UI, by stopping the refresh spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							collapseRefreshAction();
							break;
						case ERROR_LOADING:
							// fall-through
						case ERROR_SAVING:
							// fall-through
						default:
							// Do nothing
							break;
					}
				}

			}
		}
	}

	/**
	 * Brings the cache service's records for each playlist item in line with the files on disk and
	 * with the service's playback state. doInBackground returns whether any record changed, and
	 * onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio592199 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The background step always returns a Boolean, so this unboxing sees true or false.
			boolean changed = (Boolean) result;
			if (isCancelled()) {
				return;
			}
			if (changed && null != activity.recyclerView) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			Playlist playlistRef = activity.playlist;
			// With no playlist or no bound cache service there is nothing to check, and the result
			// is false.
			if (playlistRef == null || activity.audioCacheService == null) {
				return changed;
			}
			// Both settings are read once per run, so a change during the loop takes effect on the
			// next run.
			boolean cacheEnabled = CacheSettings.isCacheEnabled();
			boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
			if (activity.audioService != null) {
				boolean playlistIsPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
				// When this list is not the one playing, each item is compared against an empty
				// item instead of the service's current one.
				AudioItem playingItem = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
				int count = activity.playlist.size();
				// The loop checks cancellation on each item so onStop's cancel ends a long pass
				// early.
				for (int i = 0; i < count && !isCancelled(); i++) {
					AudioItem item = activity.playlist.getItem(i);
					if (item != null) {
						String url = item.uri;
						boolean isPlayingItem = item.matches(playingItem);
						if (activity.audioCacheService.isTrackedItem(url)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
							// A record flagged as cached is unflagged when its file is gone, or
							// when caching is off, because itemExists then stays false.
							if (cacheItem.cached) {
								boolean itemExists = false;
								if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									String localPath = activity.audioCacheService.getItemFilePath(cacheItem.fileName);
									File localFile = new File(localPath);
									itemExists = localFile.exists();
								}
								if (!itemExists) {
									activity.audioCacheService.setItemFlag(url, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
								boolean itemExists = false;
								if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									String localPath = activity.audioCacheService.getItemFilePath(cacheItem.fileName);
									File localFile = new File(localPath);
									itemExists = localFile.exists();
								}
								if (itemExists) {
									activity.audioCacheService.setItemFlag(url, true);
								} else {
									activity.audioCacheService.setItemState(url, CacheItem.Status.NONE);
								}
								changed = true;
							}
							CacheItem.Status state = cacheItem.state;
							// With auto-download on, QUEUED items are handed to the download
							// queue, skipping live streams and items that are not downloadable.
							if (autoDownloadEnabled && state == CacheItem.Status.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.queueDownload(item.uri);
								}
							} else if (state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) {
								// A record still marked PLAYING or STREAMING that is not the
								// service's current item of this list is set to STOPPED.
								if (!playlistIsPlaying || !isPlayingItem) {
									activity.audioCacheService.setItemState(url, CacheItem.Status.STOPPED);
									changed = true;
								}
							}
						}
						// The service's current item gets STREAMING or PLAYING while playing and
						// PAUSED while paused, whether or not the cache tracks it; other service
						// states leave it unchanged.
						if (playlistIsPlaying && isPlayingItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemState(url, CacheItem.Status.STREAMING);
								} else {
									activity.audioCacheService.setItemState(url, CacheItem.Status.PLAYING);
								}
								changed = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemState(url, CacheItem.Status.PAUSED);
								changed = true;
							}
						}
					}
				}
			} else {
				// Without an audio service only the file checks run; no playback state is written.
				int i = 0;
				int count = activity.playlist.size();
				while (i < count && !isCancelled()) {
					AudioItem item = activity.playlist.getItem(i);
					if (item != null) {
						String url = item.uri;
						if (activity.audioCacheService.isTrackedItem(url)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
							if (cacheItem.cached) {
								boolean itemExists = false;
								if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									String localPath = activity.audioCacheService.getItemFilePath(cacheItem.fileName);
									File localFile = new File(localPath);
									itemExists = localFile.exists();
								}
								if (!itemExists) {
									activity.audioCacheService.setItemFlag(url, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
								boolean itemExists = false;
								if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									String localPath = activity.audioCacheService.getItemFilePath(cacheItem.fileName);
									File localFile = new File(localPath);
									itemExists = localFile.exists();
								}
								if (itemExists) {
									activity.audioCacheService.setItemFlag(url, true);
								} else {
									activity.audioCacheService.setItemState(url, CacheItem.Status.NONE);
								}
								changed = true;
							}
						}
					}
					i++;
				}
			}
			return changed;
		}
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio592199_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		// The layout must contain a ViewStub with id music_controls and a RecyclerView with id
		// recycler; onCreate relies on both.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio592199_activity_title);

		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own root id instead of assigning a new one, so
			// later lookups by R.id.music_controls reach the inflated controls.
			musicControlsStub.setInflatedId(ViewStub.NO_ID);
			View inflatedView = musicControlsStub.inflate();
			if (inflatedView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// Each control is optional; a missing button simply gets no click listener.
		if (null == playButton) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (null == pauseButton) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton buttonPrev = (ImageButton) findViewById(R.id.prev);
		if (buttonPrev != null) {
			buttonPrev.setOnClickListener(this);
		}
		ImageButton buttonNext = (ImageButton) findViewById(R.id.next);
		if (buttonNext != null) {
			buttonNext.setOnClickListener(this);
		}
		ImageButton modeButtonShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (modeButtonShuffle != null) {
			modeButtonShuffle.setOnClickListener(this);
		}
		ImageButton modeButtonRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (modeButtonRepeat != null) {
			modeButtonRepeat.setOnClickListener(this);
		}

		// No null check here: the screen requires the recycler, and later code calls recyclerView
		// directly.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (this.appNameResId == -1) {
			appNameResId = AppUtils.getAppNameResId(this);
		}

		Intent intent;
		boolean showingDialog = false;
		// Restores the fields written by onSaveInstanceState, under the same keys. A saved
		// pendingItem means a track-info lookup was in progress, which counts as a showing dialog
		// below.
		if (savedState != null) {
			showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedState.getString("LastBad7Html");
			pendingItem = savedState.getParcelable("GettingTrackInfo");
			if (null != pendingItem) {
				showingDialog = true;
			}
			trackInfoTitle = savedState.getString("TrackInfoTitle");
			trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			trackInfoArtist = savedState.getString("TrackInfoArtist");
			trackInfoYear = savedState.getString("TrackInfoYear");
			trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedState.getString("TrackInfoDescription");
			trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
			statusText = savedState.getString("StatusText");
			// A restored status goes back on screen and into statusText.
			if (statusText != null) {
				setTitleText(statusText);
			}
			startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		}

		intent = getIntent();
		if (intent != null) {
			// The auto-play extra is honored only on a fresh launch, so recreating the screen does
			// not restart a track.
			autoPlayTrack = savedState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingPlayFromStart = false;
		// When the playlist manager is idle this instance decides how to get its list; otherwise
		// an earlier request is still running, and its result will arrive through
		// PlaylistManagerReceiver once onStart registers it.
		if (!Audio592199_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio592199_track_types, R.array.Audio592199_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				boolean needsUpdate;
				// The day-long age is used only when no track-info dialog is showing or loading;
				// otherwise 0 is passed.
				if (!showingTrackInfo && !showingDialog) {
					needsUpdate = true;
				} else {
					needsUpdate = false;
				}
				long updateTime = 0;
				if (needsUpdate) {
					// 1000 * 60 * 60 * 24 = 86,400,000 ms, which still fits in an int before
					// widening to long.
					updateTime = 1000 * 60 * 60 * 24; // A day, in msecs
				}
				loadPlaylistFile(updateTime);
			} else {
				// A list that needs no expansion is built directly from the four resource arrays,
				// with the stored shuffle and repeat modes, and bound right away.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio592199/playlist_0";
				Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio592199_track_files,
						R.array.Audio592199_track_titles, R.array.Audio592199_track_descriptions, R.array.Audio592199_track_types);
				tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.activityClassName = getClass().getName();
				playlist = tracks.build();
				bindPlaylistAdapter();
			}
		} else {
			// On a fresh launch expandability is recomputed; a recreated instance keeps the values
			// restored from the saved state.
			if (savedState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio592199_track_types, R.array.Audio592199_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Shows the refresh spinner while an expansion from an earlier instance is still
			// running.
			if (Audio592199_PlaylistManager.isExpanding(this)) {
				expandRefreshAction();
			}
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			// Rotation is recorded only when a default display is available; otherwise it stays
			// -1.
			displayRotation = display.getRotation();
		}
		// -1 asks applyToolbarColors to take the control color from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * -1 selects the toolbar theme's control color. Any other value is used as is. The inactive
	 * color falls back to the normal color when the theme attribute is missing.
	 */
	private void applyToolbarColors(int defaultControlColor) {
		// Without a toolbar theme attribute, normalColor keeps its current value, either the
		// initial one or the last color applied.
		if (defaultControlColor == -1) {
			int themeResId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				Context themedContext = ThemeUtils.getThemedContext(this, themeResId);
				normalColor = ThemeUtils.getControlColor(themedContext);
			}
		} else {
			normalColor = defaultControlColor;
		}
		// Inactive starts equal to normal, so the indicators still get a color when the theme
		// lookup below finds nothing.
		inactiveColor = normalColor;
		int themeResId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			Context themedContext = ThemeUtils.getThemedContext(this, themeResId);
			inactiveColor = ThemeUtils.getInactiveColor(themedContext, normalColor);
		}
		// Looked up again by id rather than through the cached fields; each control is optional.
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(normalColor);
		}
		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(normalColor);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			// Only the shuffle and repeat indicators use the inactive color. Every other control
			// uses the normal color.
			shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(normalColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int defaultControlColor) {
		// -1 means no toolbar color was found, so the control bar keeps its background; the
		// control colors are still reapplied.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarColors(defaultControlColor);
	}

	private static String getEventName() {
		// Produces "audio_event": the lowercased "Audio" followed by "_event".
		StringBuilder s = new StringBuilder();
		s.append("Audio".toLowerCase());
		s.append("_event");
		return s.toString();
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player type preference is read on each start.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds once per visible period; BIND_AUTO_CREATE creates the service if it is not
		// running. The result arrives later in onServiceConnected.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent trackPlayIntent = new Intent("com.nortaLin.audio.action.START", null, this, AudioService.class);
			trackPlayIntent.putExtra("com.nortaLin.extra.PLAYER_TYPE", 0);
			bindService(trackPlayIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// cacheBound records whether the bind was accepted, so onStop unbinds only a bind that
			// was made.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}

		// Receivers are registered on each start and unregistered and nulled in onStop, so the
		// null check prevents a double registration within one start.
		if (null == audioServiceReceiver) {
			IntentFilter audioIntentFilter = new IntentFilter(
					"com.nortaLin.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.nortaLin.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.nortaLin.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.nortaLin.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.nortaLin.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (null != audioServiceReceiver) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
			}
		}
		if (null == ringtoneReceiver) {
			IntentFilter ringtoneIntentFilter = new IntentFilter("com.nortaLin.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.nortaLin.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (null != ringtoneReceiver) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
			}
		}
		if (null == playlistManagerReceiver) {
			IntentFilter playlistIntentFilter = new IntentFilter("com.nortaLin.Audio592199.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("com.nortaLin.Audio592199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.nortaLin.Audio592199.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.nortaLin.Audio592199.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.nortaLin.Audio592199.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (null != playlistManagerReceiver) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistIntentFilter);
			}
		}

		// Redraws the controls with whatever service reference is held now; onServiceConnected
		// redraws again once the bind completes.
		refreshPlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists are refreshed on restart. An EXPANDED status starts a fresh
		// expansion, SAVED reloads the file with the one-day age limit, and any other status does
		// nothing.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio592199_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				// We have a saved playlist. Check if it's too old.
				long deltaMSecs = 1000 * 60 * 60 * 24; // A day, in msecs
				loadPlaylistFile(deltaMSecs);
				return;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();

		// The scroll position is saved on every pause, so bindPlaylistAdapter can restore it
		// later.
		saveListPosition();
		configChangePending = false;
	}

	@Override
	public void onDelayedAdLoad() {
		// Listener for delayed ads loading.
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);
	}

	@Override
	public void onStop() {
		super.onStop();

		// The list is saved only when the manager is not already saving or expanding, to avoid two
		// writes to the same file.
		if (playlistExpandable) {
			if (!Audio592199_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistFile();
			}
		}
		// Stops the cache check, which reads this activity's fields from a background thread.
		if (null != cacheSyncTask) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A bind still pending, or one whose service disconnected, is released too.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// The blink ends with the binding; the reconnect in onStart starts it again while paused.
		stopTimeBlink();
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (null != audioServiceReceiver) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (null != ringtoneReceiver) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (null != playlistManagerReceiver) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping the cached views makes refreshPlaybackUi look them up again; a null titleView
		// also lets it replace the title with the service's now-playing text.
		titleView = null;
		seekBar = null;
		// The refresh spinner is collapsed on stop; a running expansion expands it again through
		// onCreate or startPlaylistExpand.
		collapseRefreshAction();
	}

	@Override
	public void onDestroy() {
		// Cancels a running metadata lookup so its callback does not post dialogs for a destroyed
		// screen.
		if (null != metadataTask) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being kept across a configuration change; onPause clears the
		// flag.
		configChangePending = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);

		// Keys match those read in onCreate. A pending lookup item is saved so the recreated
		// screen resumes it with dialog 3.
		if (null != pendingItem) {
			savedState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedState.putString("LastBad7Html", lastBadHtml);
		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the info dialog is showing; otherwise no value
		// is stored and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (null != scrollView) {
				trackInfoScrollY = scrollView.getScrollY();
				savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedState.putString("TrackInfoTitle", trackInfoTitle);
		savedState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedState.putString("TrackInfoArtist", trackInfoArtist);
		savedState.putString("TrackInfoYear", trackInfoYear);
		savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedState.putString("TrackInfoDescription", trackInfoDescription);
		savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	private void startPlaylistExpand() {
		// Requests a fresh expansion of the resource arrays, saved afterwards to
		// Audio592199_playlist.json; the result returns as PLAYLIST_EXPANDED or an ERROR
		// broadcast.
		Intent intent = new Intent("com.nortaLin.Audio592199.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio592199_PlaylistManager.class);

		// The playlist manager picks up the template playlist from a static slot
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio592199/playlist_0";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = this.getClass().getName();

		// The template must be in the static slot before startService, since the manager reads it
		// from there.
		Audio592199_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.nortaLin.PlaylistManager.extra.FILES_RES_ID", R.array.Audio592199_track_files);
		intent.putExtra("com.nortaLin.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio592199_track_titles);
		intent.putExtra("com.nortaLin.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio592199_track_descriptions);
		intent.putExtra("com.nortaLin.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio592199_track_types);
		intent.putExtra("com.nortaLin.PlaylistManager.extra.FILENAME", "Audio592199_playlist.json");
		intent.putExtra("com.nortaLin.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner runs until PLAYLIST_EXPANDED or an expansion error collapses it.
		expandRefreshAction();
	}

	private void bindPlaylistAdapter() {
		if (null == recyclerView) {
			return;
		}
		// The adapter is created once; later calls only swap the playlist so the list keeps its
		// view state.
		if (null == recyclerView.getAdapter()) {
			RecyclerView.Adapter adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio592199);
			recyclerView.setAdapter(adapter);
		} else {
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (null != adapter) {
				adapter.setPlaylist(playlist);
			}
		}
		// Scrolls to the row index saved in onPause.
		restoreListPosition();

		if (playlist != null && audioService != null) {
			// A requested track plays only if the service is stopped, or paused on a different
			// list. For example, with the service paused on this same list, the request is dropped
			// and the paused track stays.
			if (autoPlayTrack >= 0) {
				boolean same = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrack(autoPlayTrack);
				} else if (audioService.isPaused() && !same) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (pendingPlayFromStart) {
				boolean same = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrack(0);
				} else if (audioService.isPaused() && !same) {
					playTrack(0);
				}
			} else {
				// Neither auto-play nor play-from-start was requested, so nothing below applies.
				return;
			}
			pendingPlayFromStart = false;
		}
	}

	@Override
	public final void onPlaylistItemClick(int index) {
		// Negative indexes are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	private void playTrack(int index) {
		if (null != playlist) {
			// The list's current index moves first so the adapter and the service both see the
			// chosen track.
			playlist.setCurrentIndex(index);
		}

		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (null != adapter) {
			// The index is resolved through the adapter, so it must be a valid adapter position.
			item = adapter.getItem(index);
		}
		if (null != item) {
			// Nothing plays until the service is bound. The whole playlist is handed over and the
			// index rides on the play intent.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;
				audioService.setContinuePlayback(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.nortaLin.extra.TRACK_INDEX", index);
				startService(intent);
				// Forces refreshPlaybackUi to reset the title from the new track.
				titleView = null;
				// Binds again if the connection dropped; otherwise the controls are refreshed at
				// once.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	private SharedPreferences getActivityPrefs() {
		// One private preferences file holds the repeat and shuffle modes for this screen.
		return getSharedPreferences("com.nortaLin.AudioActivity", MODE_PRIVATE);
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The mode goes to the service, the local list, the icon and the stored preference, so all
		// four agree. commit writes synchronously before a message is shown.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getActivityPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showMessage(message);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// Choosing SHUFFLE reshuffles the local list at once; SEQUENTIAL only changes the
			// mode.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePl = audioService != null ? audioService.getPlaylist() : null;
		if (servicePl != null) {
			servicePl.shuffleMode = shuffleMode;
			// The service's list is shuffled only when its order differs from the local list. When
			// both are the same instance, as after onServiceConnected adopts it, it is not
			// shuffled twice.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePl.hasSameOrder(playlist) : true)) {
				servicePl.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getActivityPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showMessage(message);
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		// The stored preference wins. Only when no preference can be read does the mode come from
		// the playlist, then the service, then OFF.
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getActivityPrefs();
		// The stored value must be a RepeatMode constant name; valueOf throws otherwise. With
		// nothing stored it yields OFF.
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getActivityPrefs();
		// Same rule for shuffle: a missing value yields SEQUENTIAL, and an unknown name throws.
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	private void restoreListPosition() {
		// getPreferences uses this activity's own preferences file, not the shared "AudioActivity"
		// file.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (null != prefs) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (null != layoutManager) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
		if (null != layoutManager) {
			int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION means no row is fully visible, so position 0 is stored instead.
			listPosition = listPosition == RecyclerView.NO_POSITION ? 0 : listPosition;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (null != prefs) {
				SharedPreferences.Editor editor = prefs.edit();
				if (null != editor) {
					editor.putInt("listIndex", listPosition);
					// The player state and current index are stored alongside the scroll position.
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is pinned to the action bar as an icon.
		if (showShareItem) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needRefreshAction is set. A spinner requested before
		// the menu existed is started now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				expandRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeMenu != null) {
				// Any mode other than SEQUENTIAL checks the shuffle-on item.
				int shuffleModeItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem modeItem = shuffleModeMenu.findItem(shuffleModeItemId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if (repeatModeMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat modes other than ONE_TRACK and ALL_TRACKS check the off item.
				int repeatModeItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						repeatModeItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem modeItem = repeatModeMenu.findItem(repeatModeItemId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean wasHandled = false;
		switch (item.getItemId()) {
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat choices apply only once a playlist exists; without one the item goes to
				// the superclass.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					wasHandled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					wasHandled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					wasHandled = true;
				}
				break;
			case R.id.goto_current_track:
				// This action only shows a toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				wasHandled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before the list is rebuilt, so it can be restored
				// afterwards.
				saveListPosition();
				startPlaylistExpand();
				getEventName();
				getActivityTitleForAnalytics();
				wasHandled = true;
				break;
			case R.id.stop:
				if (null != audioService) {
					// Stop goes to the service as an intent; without a bound service nothing
					// happens, but the item still counts as handled.
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				wasHandled = true;
				break;
			case R.id.share:
				String shareString = "";
				// Share text comes from the service's loaded track (title plus URL for web items),
				// else from the list's current item, else from the app name.
				if (audioService != null && audioService.isTrackLoaded()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						shareString = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isWebUrl()) {
						if (shareString.length() > 0) {
							shareString += " ";
						}
						shareString += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem song = playlist.getCurrentItem();
					shareString = buildNowPlayingText(song);
				}
				if (shareString.length() == 0) {
					shareString = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
				startActivity(shareIntent);
				wasHandled = true;
				break;
		}
		return wasHandled ? true : super.onOptionsItemSelected(item);
	}

	private boolean isPlayingPlaylist() {
		// Central test used across this screen: true only when the bound service is playing a list
		// that matches this one.
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	@Override
	public final void buildContextMenu(ContextMenu menu, int position) {
		// Each entry's item id carries the row position and its group id selects the action: 6
		// info, 1 ringtone (only with a phone service), 2 notification, 3 alarm, 4 share.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (null != item) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position set by buildContextMenu; -1 is passed to the superclass.
		int pos = item.getItemId();
		if (pos != -1) {
			int groupId = item.getGroupId();
			if (groupId != 6) {
				boolean wasHandled = false;
				AudioItem audioItem;
				switch (groupId) {
					// Sound choices first need the system write-settings permission; without it
					// the settings screen is offered, and onActivityResult resumes this path.
					case 1:
						if (ringtoneEnabled) {
							if (canWriteSettings()) {
								saveWithPermission(1, pos);
							} else {
								requestWriteSettings(1, pos);
							}
						}
						break;
					case 2:
						if (notificationEnabled) {
							if (canWriteSettings()) {
								saveWithPermission(2, pos);
							} else {
								requestWriteSettings(2, pos);
							}
						}
						break;
					case 3:
						if (alarmEnabled) {
							if (canWriteSettings()) {
								saveWithPermission(3, pos);
							} else {
								requestWriteSettings(3, pos);
							}
						}
						break;
					case 4:
						if (shareEnabled) {
							Intent shareIntent = null;
							AudioItem shareItem = null;
							// Sharing needs both a playlist and an item at that position;
							// otherwise a toast explains which was missing.
							if (playlist != null) {
								shareItem = playlist.getItem(pos);
								if (null != shareItem) {
									String shareText = buildNowPlayingText(shareItem);
									if (shareText.length() == 0) {
										shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
									}
									shareIntent = new Intent(Intent.ACTION_SEND);
									shareIntent.setType("text/plain");
									shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (null != shareIntent) {
								startActivity(shareIntent);
							}
						}
						break;
					case 11:
						if (playlist != null) {
							audioItem = playlist.getItem(pos);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								// Two request codes from RequestCodes.next keep the play and
								// playlist-load PendingIntents distinct, since PendingIntents with
								// equal intents and request codes would be treated as the same.
								int requestCode = RequestCodes.next();
								Playlist localPlaylist = playlist;
								String title = audioItem.title;
								// The play intent carries everything needed to start the track
								// after the download, including a PendingIntent that reloads the
								// playlist file first.
								Intent trackPlayIntent = new Intent("com.nortaLin.audio.action.PLAY", null, this, AudioService.class);
								trackPlayIntent.putExtra("com.nortaLin.extra.TRACK_INDEX", pos);
								trackPlayIntent.putExtra("com.nortaLin.extra.PLAYER_TYPE", 0);
								if (localPlaylist != null) {
									trackPlayIntent.putExtra("com.nortaLin.extra.PLAYLIST_ID", localPlaylist.id);
								}
								trackPlayIntent.putExtra("com.nortaLin.extra.PLAYLIST_MANAGER_PREFIX", Audio592199_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									trackPlayIntent.putExtra("com.nortaLin.extra.TITLE", title);
								}
								Intent plmIntent = Audio592199_PlaylistManager.createLoadIntent(this, "Audio592199_playlist.json");
								trackPlayIntent.putExtra(
										"com.nortaLin.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, RequestCodes.next(), plmIntent, 0));
								PendingIntent pendIntent = PendingIntent.getService(this, requestCode, trackPlayIntent, 0);
								if (pendIntent != null) {
									// With the cache service bound, the download starts directly;
									// otherwise a DOWNLOAD intent with AUTOPLAY true starts the
									// service.
									if (audioCacheService != null) {
										audioCacheService.downloadFile(audioItem.uri, false, true, pendIntent);
									} else {
										Intent cacheIntent = new Intent("com.nortaLin.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										cacheIntent.putExtra("com.nortaLin.extra.FROM_URI", audioItem.uri);
										cacheIntent.putExtra("com.nortaLin.extra.AUTOPLAY", true);
										cacheIntent.putExtra("com.nortaLin.extra.AUTOPLAY_INTENT", pendIntent);
										startService(cacheIntent);
									}
									getEventName();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
						break;
					case 12:
						if (playlist != null) {
							audioItem = playlist.getItem(pos);
							// Queues a download without autoplay; live streams and items that are
							// not downloadable are skipped.
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.queueDownload(audioItem.uri);
								} else {
									Intent queueIntent = new Intent("com.nortaLin.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									queueIntent.putExtra("com.nortaLin.extra.FROM_URI", audioItem.uri);
									queueIntent.putExtra("com.nortaLin.extra.AUTOPLAY", false);
									startService(queueIntent);
								}
							}
						}
						break;
					case 13:
						// Cancelling a download needs the bound cache service; otherwise nothing
						// happens.
						if (playlist != null && null != audioCacheService) {
							audioItem = playlist.getItem(pos);
							if (audioItem != null) {
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
						break;
					case 14:
						playTrack(pos);
						getEventName();
						getActivityTitleForAnalytics();
						break;
					case 15:
						playTrack(pos);
						getEventName();
						getActivityTitleForAnalytics();
						break;
					case 16:
						// Pause and stop (16, 17) act only when the row is the current track of
						// the list the service is playing.
						if (audioService != null && playlist != null
								&& playlist.matches(audioService.getPlaylist())
								&& playlist.isCurrentIndex(pos)) {
							audioService.errorCount = 0;
							audioService.setContinuePlayback(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
						break;
					case 17:
						if (audioService != null && playlist != null
								&& playlist.matches(audioService.getPlaylist())
								&& playlist.isCurrentIndex(pos)) {
							audioService.errorCount = 0;
							audioService.setContinuePlayback(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
						break;
					case 18:
						if (audioService != null && playlist != null) {
							// For the current track this seeks to the start and resets the cached
							// size; for another row it only resets the size, and only with a bound
							// cache service.
							if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
								audioService.errorCount = 0;
								audioService.setContinuePlayback(false);
								audioService.seekTo(0);
								if (audioCacheService != null) {
									audioCacheService.setItemSize(playlist.getItemUri(pos), 0);
								}
								wasHandled = true;
							} else if (audioCacheService != null) {
								audioCacheService.setItemSize(playlist.getItemUri(pos), 0);
								wasHandled = true;
							}
							if (wasHandled) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;
					case 19:
						if (playlist != null) {
							audioItem = playlist.getItem(pos);
							if (audioItem != null) {
								// The cached file is deleted directly when bound, or through a
								// DELETE intent to the cache service otherwise.
								if (audioCacheService != null) {
									audioCacheService.deleteCachedFile(audioItem.uri);
								} else {
									Intent deleteIntent = new Intent("com.nortaLin.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									deleteIntent.putExtra("com.nortaLin.extra.FROM_URI", audioItem.uri);
									startService(deleteIntent);
								}
							}
						}
						break;
					default:
						return super.onContextItemSelected(item);
				}
			} else if (playlist != null) {
				// Group 6 stores the item and opens dialog 3, whose preparation starts the lookup.
				AudioItem infoItem = playlist.getItem(pos);
				if (null != infoItem) {
					pendingItem = infoItem;
					showDialog(3);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	private void saveWithPermission(int soundType, int pos) {
		// The sound type and row are stored first, since the rationale dialog and the permission
		// result both continue later from these fields.
		pendingPermissionCode = soundType;
		pendingPermissionArg = pos;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the sound type, which lets
								// onRequestPermissionsResult map the answer back to ringtone,
								// notification or alarm.
								ActivityCompat.requestPermissions(Audio592199.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								// Fall-through;
							default:
								pendingPermissionCode = -1;
								pendingPermissionArg = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingPermissionCode = -1;
						pendingPermissionArg = -1;
					}
				};
				showPermissionDialog(message, okListener, cancelListener);
			} else {
				// No rationale needed, so the system prompt is shown at once with the sound type
				// as request code.
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, soundType);
			}
		} else {
			// Permission already granted: the sound is set now and the pending request is cleared.
			switch (soundType) {
				case 1:
					setAsSound(pos, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(pos, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(pos, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionCode = -1;
			pendingPermissionArg = -1;
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons; the negative button clears the pending request, as
		// does cancelling the dialog.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// An empty result array, as when the prompt is interrupted, counts as denied.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared for every request code once the answer is in.
		pendingPermissionCode = -1;
		pendingPermissionArg = -1;
	}

	private void requestWriteSettings(int soundType, int pos) {
		pendingPermissionCode = soundType;
		pendingPermissionArg = pos;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				switch (whichButton) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Opens the system write-settings screen for this package; request code 50
						// routes the return to onActivityResult.
						intent.setData(Uri.parse("package:" + getPackageName()));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						// Fall-through
					default:
						pendingPermissionCode = -1;
						pendingPermissionArg = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingPermissionCode = -1;
				pendingPermissionArg = -1;
			}
		};
		showPermissionDialog(message, listener, cancelListener);
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Before Android M, write-settings access is granted with the install, so the check always
		// passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	void loadTrackInfo(final AudioItem item, final LoadedPlaylist result) {
		// Clears the lookup state right away; the dialog change is posted to the handler, since
		// callers may be lookup callbacks.
		metadataTask = null;
		pendingItem = null;
		if (null == handler) {
			return;
		}

		handler.post(new Runnable() {
			public final void run() {
				removeDialog(3);
				StringBuilder s;
				String separator;
				// A null or empty result shows only the item's title, with no stream statistics
				// section.
				if (null == result || result == LoadedPlaylist.empty()) {
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				} else {
					separator = System.getProperty("line.separator");
					// A non-empty song title is added under the item title after a blank line, for
					// example "Show" then two separators then "Song".
					if (result.getSongTitle().length() > 0) {
						s = new StringBuilder();
						s.append(item.title);
						s.append(separator);
						s.append(separator);
						s.append(result.getSongTitle());
						trackInfoTitle = s.toString();
					} else {
						trackInfoTitle = item.title;
					}
					s = new StringBuilder();
					// Nonzero status shows the online text; the four lines after it report
					// listeners and bitrate.
					s.append(getString(result.status != 0 ?
							R.string.metadata_status_online : R.string.metadata_status_offline));
					s.append(separator);
					s.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
					s.append(separator);
					s.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
					s.append(separator);
					s.append(getString(R.string.metadata_max_listeners, result.maxListeners));
					s.append(separator);
					s.append(getString(R.string.metadata_bitrate, result.bitrate));
					trackInfoShoutcast = s.toString();
				}
				// Artist, album and year are cleared, so onPrepareDialog hides those sections.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				// Opens the info dialog; onPrepareDialog fills it from the fields just set.
				showDialog(2);
				isTrackInfoChanged(item.uri);
			}
		});
	}

	// True when the URL differs from the one whose lookup failed last.
	private boolean isTrackInfoChanged(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Managed dialogs are built once here and reused; onPrepareDialog refreshes them on every
		// show.
		switch (id) {
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll offset.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Both closing paths clear showingTrackInfo, so the dialog is not reopened
						// after recreation.
						showingTrackInfo = false;

					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;

					}
				}).create();
				break;
			case 3:
				ProgressDialog loadingDialog = new ProgressDialog(this);
				loadingDialog.setMessage(getString(R.string.getting_track_info));
				loadingDialog.setIndeterminate(true);
				loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops a running lookup and clears its item, so no result
						// dialog follows.
						if (null != metadataTask) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = loadingDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Runs only for a dialog meant to be showing. Each section below is shown with its
				// text when non-empty and hidden, with its heading and divider, when empty.
				if (showingTrackInfo && null != trackInfoView) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						// An empty title is replaced by the no-title text, not hidden like the
						// other sections.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						} else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistHeadingText = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineText = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingText != null) {
							artistHeadingText.setVisibility(View.VISIBLE);
						}
						if (artistLineText != null) {
							artistLineText.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingText != null) {
							artistHeadingText.setVisibility(View.GONE);
						}
						if (artistLineText != null) {
							artistLineText.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					View albumHeadingText = trackInfoView.findViewById(R.id.album_heading);
					View albumLineText = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingText != null) {
							albumHeadingText.setVisibility(View.VISIBLE);
						}
						if (albumLineText != null) {
							albumLineText.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingText != null) {
							albumHeadingText.setVisibility(View.GONE);
						}
						if (albumLineText != null) {
							albumLineText.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					View yearHeadingText = trackInfoView.findViewById(R.id.year_heading);
					View yearLineText = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingText != null) {
							yearHeadingText.setVisibility(View.VISIBLE);
						}
						if (yearLineText != null) {
							yearLineText.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingText != null) {
							yearHeadingText.setVisibility(View.GONE);
						}
						if (yearLineText != null) {
							yearLineText.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastHeadingText = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineText = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingText != null) {
							shoutcastHeadingText.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineText != null) {
							shoutcastLineText.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingText != null) {
							shoutcastHeadingText.setVisibility(View.GONE);
						}
						if (shoutcastLineText != null) {
							shoutcastLineText.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionHeadingText = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineText = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingText != null) {
							descriptionHeadingText.setVisibility(View.VISIBLE);
						}
						if (descriptionLineText != null) {
							descriptionLineText.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// Restore the saved scroll position
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the dialog has laid out its
								// content; a scroll before layout would have nothing to move.
								scrollView.post(new Runnable() {
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeadingText != null) {
							descriptionHeadingText.setVisibility(View.GONE);
						}
						if (descriptionLineText != null) {
							descriptionLineText.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				// Each show of the loading dialog starts a new lookup for pendingItem.
				final AudioItem prepItem = pendingItem;
				if (prepItem != null) {
					if (prepItem.type.isLiveStream()) {
						// Look up the stream's metadata unless this URL failed last time
						if (isTrackInfoChanged(prepItem.uri)) {
							pendingItem = prepItem;
							StreamInfoTask task = new StreamInfoTask(new LoadedPlaylistListener() {
								@Override
								public void playlistLoadStarted(final String urlString) {
								}

								@Override
								public void playlistLoadFailed(final String urlString) {
									// Recorded before the title-only dialog is shown, so reopening
									// info for the same stream skips the lookup.
									lastBadHtml = urlString;
									loadTrackInfo(prepItem, LoadedPlaylist.empty());
								}

								@Override
								public void playlistLoaded(final String urlString, final LoadedPlaylist result) {
									loadTrackInfo(prepItem, result);
								}
							});
							metadataTask = task;
							task.execute(new String[]{ prepItem.uri });
						} else {
							loadTrackInfo(prepItem, LoadedPlaylist.empty());
						}
					} else {
						pendingItem = prepItem;
						LoadedPlaylistListener listener = new LoadedPlaylistListener() {
							@Override
							public void playlistLoadStarted(final String urlString) {
							}

							@Override
							public void playlistLoadFailed(final String urlString) {
								loadTrackInfo(prepItem, LoadedPlaylist.empty());
							}

							@Override
							public void playlistLoaded(final String urlString, final LoadedPlaylist result) {
								loadTrackInfo(prepItem, result);
							}
						};
						// A turned screen's list may still be loading; its arrival starts this load.
						if (prepItem.isAsset() && playlist == null) {
							return;
						}
						// Asset tracks are read from the APK assets; other items are looked up
						// remotely by URI.
						if (prepItem.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(new Audio592199TrackInfoLoadCallback(this, prepItem));
							metadataTask = task;
							try {
								String uri = prepItem.uri;
								String folder = playlist.folder;
								// The playlist folder, when set, prefixes the asset name; for
								// example folder "audio" and uri "a.mp3" give "audio/a.mp3".
								String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
								task.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
							} catch (IOException e) {
								e.printStackTrace();
								metadataTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										public final void run() {
											removeDialog(3);
											loadTrackInfo(prepItem, LoadedPlaylist.empty());
										}
									});
								}
							}
						} else {
							RemoteInfoTask task = new RemoteInfoTask(new Audio592199TrackInfoLoadCallback(this, prepItem));
							metadataTask = task;
							task.execute(new String[]{ prepItem.uri });
						}
					}
				} else if (handler != null) {
					handler.post(new Runnable() {
						public final void run() {
							removeDialog(3);
							Toast.makeText(Audio592199.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					});
				}
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		// 50 is the request code used by requestWriteSettings.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Once write-settings is granted, saveWithPermission continues with the storage
				// check; a denial drops the pending request.
				if (pendingPermissionCode != -1 && pendingPermissionArg != -1) {
					saveWithPermission(pendingPermissionCode, pendingPermissionArg);
				}
			} else {
				pendingPermissionCode = -1;
				pendingPermissionArg = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, resultIntent);
	}

	private boolean hasPhoneService() {
		boolean hasPhoneService = false;
		TelephonyManager telephonyService = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Without a TelephonyManager the device is treated as having phone service; otherwise any
		// phone type other than NONE counts.
		if (telephonyService != null) {
			if (telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
				hasPhoneService = true;
			}
		} else {
			hasPhoneService = true;
		}
		return hasPhoneService;
	}

	private void setAsSound(int pos, int type) {
		// Checks run in order: storage mounted, valid row, not a live stream, and phone service
		// for ringtones; each failure shows a toast and stops.
		if (!isStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;
		if (playlist != null) {
			if (playlist.isValidIndex(pos)) {
				item = playlist.getItem(pos);
			}
			if (null != item) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				// SetRingtoneService does the work, receiving the item, its folder and the
				// RingtoneManager type.
				Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
				setRingtoneIntent.putExtra("com.nortaLin.SetRingtoneService.AUDIO_ITEM", item);
				setRingtoneIntent.putExtra("com.nortaLin.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				setRingtoneIntent.putExtra("com.nortaLin.SetRingtoneService.RINGTONE_TYPE", type);
				startService(setRingtoneIntent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	private String getSoundTypeName(int type) {
		String typeName;
		switch (type) {
			// Only the three RingtoneManager types are accepted; any other value throws.
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return typeName;
	}

	private static boolean isStorageMounted() {
		// True only when external storage is mounted read-write.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private String buildNowPlayingText(AudioItem track) {
		String nowPlayingText = "";
		if (track != null) {
			String title = track.title;
			if (title != null && title.length() > 0) {
				String album = track.album;
				String artist = track.artist;
				String year = track.year;
				boolean haveAlbum = album != null ? album.length() > 0 : false;
				boolean haveArtist = artist != null ? artist.length() > 0 : false;
				boolean haveYear = year != null ? year.length() > 0 : false;
				// Details follow the title in parentheses in album, artist, year order, comma
				// separated; for example title "Song", album "Album", year "1999" give "Song
				// (Album, 1999)".
				if (haveAlbum || haveArtist || haveYear) {
					title += " (";
					if (haveAlbum) {
						title += album;
						if (haveArtist) {
							title += ", " + artist;
						}
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveArtist) {
						title += artist;
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveYear) {
						title += year;
					}
					title += ")";
				}
				nowPlayingText = title;
				// Web URL items also get their URI after a space.
				if (track.isWebUrl()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += track.uri;
				}
			} else {
				// Without a title, the URI alone is used; with neither, the text is empty.
				String uri = track.uri;
				if (uri != null && uri.length() > 0) {
					nowPlayingText = track.uri;
				}
			}
		}
		// The result is always wrapped in the listening-to string.
		return getString(R.string.listening_to, nowPlayingText);
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		Intent playIntent;
		switch (view.getId()) {
			case R.id.indicator_shuffle:
				// Shuffle toggles between the two modes with a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
				// toast for each.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
				break;
			case R.id.next:
				// When the service is playing this list it advances; otherwise only the local
				// list's index moves and the rows are redrawn.
				if (isPlayingPlaylist()) {
					playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(playIntent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.prev:
				if (isPlayingPlaylist()) {
					playIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(playIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.stop:
				if (null != audioService) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.pause:
				if (null != audioService) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.play:
				if (null != audioService) {
					// Play hands the whole list to the service and starts it at the list's current
					// index, or at 0 when there is no list.
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.nortaLin.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.nortaLin.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
		}
	}

	private void expandRefreshAction() {
		// Before the menu exists, the request is remembered and onCreateOptionsMenu starts the
		// spinner.
		if (null != refreshMenuItem) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void collapseRefreshAction() {
		if (null != refreshMenuItem) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Also cancels any remembered request, so a later menu build does not start the spinner.
		startProgressWhenReady = false;
	}

	private void refreshPlaybackUi() {
		// The seek bar is looked up on every call, since onStop clears the cached reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		// When this list is not the one playing, every control is reset to the no-track state and
		// the method stops.
		if (audioService == null || !isPlayingPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			setPlayPauseVisible(false);
			setElapsedTime("0:00");
			setTotalTime("0:00");
			setTitleText(getString(R.string.no_track));
			stopTimeBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}
		seekBar.setEnabled(true);
		if (audioService.isTrackLoaded()) {
			// The seek range is the track duration, so seek bar progress and the service position
			// share the same units.
			seekBar.setMax(audioService.getDuration());

			// The title is replaced only when the view is not cached yet, no status is set, or the
			// no-track text is shown; a title or error already on screen stays.
			if (titleView == null
					|| statusText == null
					|| statusText.equals(getString(R.string.no_track))) {
				setTitleText(audioService.getNowPlayingText());
			}

			int pos = audioService.getPosition();
			if (pos != -1) {
				seekBar.setProgress(pos);
				String timeElapsed = TimeFormat.format(pos);
				setElapsedTime(timeElapsed);
			} else {
				seekBar.setProgress(0);
				setElapsedTime("0:00");
			}
			int dur = audioService.getDuration();
			String timeTotal;
			if (dur != -1) {
				timeTotal = TimeFormat.format(dur);
				setTotalTime(timeTotal);
			} else {
				setTotalTime("0:00");
			}
			// Starts the once-a-second ticker only while playing.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressTicker, 1000);
			}
		} else {
			seekBar.setProgress(0);
		}
		seekBar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener() {

					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onProgressChanged(SeekBar seekBar, int progress, 
							boolean fromUser) {
						// Only user drags are handled, so setProgress calls from the ticker do not
						// seek; the seek also requires that this list is still the one playing.
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setElapsedTime(TimeFormat.format(progress));
						}
					}
				});
		// Play and pause visibility follow the service's playing flag.
		setPlayPauseVisible(audioService.isPlaying());
	}

	private void loadPlaylistFile(long age) {
		// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when the file is
		// missing or older than the given age.
		Intent intent = new Intent("com.nortaLin.Audio592199.PlaylistManager.action.LOAD", null, this, Audio592199_PlaylistManager.class);
		intent.putExtra("com.nortaLin.PlaylistManager.extra.FILENAME", "Audio592199_playlist.json");
		intent.putExtra("com.nortaLin.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
		startService(intent);
	}

	private void savePlaylistFile() {
		Intent intent = new Intent("com.nortaLin.Audio592199.PlaylistManager.action.SAVE", null, this, Audio592199_PlaylistManager.class);
		intent.putExtra("com.nortaLin.PlaylistManager.extra.FILENAME", "Audio592199_playlist.json");
		// The list must be in the static slot before startService, since the manager reads it from
		// there.
		Audio592199_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hands a newly loaded playlist to the service, keeping the current track position
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Needs both a service and a new list; otherwise the service is left untouched.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePl = audioService.getPlaylist();
			if (servicePl != null) {
				Playlist.prepare();
				// When the service's list differs from this screen's current list, the new list is
				// used only if it matches the service's; otherwise the method returns without
				// handing anything over.
				if (!servicePl.isEqual(playlist)) {
					if (!servicePl.matches(newPlaylist)) {
						return;
					}
					int atPosition = servicePl.getCurrentIndex();
					// The service's current index is kept if it still points at the service's
					// current item. Otherwise the item is looked up in the new list, first as an
					// item, then by URI, and -1 if not found.
					if (atPosition == -1 || !AudioItem.areSame(servicePl.getItem(atPosition), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							atPosition = newPlaylist.indexOf(currentItem);
							if (atPosition == -1) {
								atPosition = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							atPosition = -1;
						}
					}
					// An index that is invalid in the new list leaves its current index unchanged.
					if (newPlaylist.isValidIndex(atPosition)) {
						newPlaylist.setCurrentIndex(atPosition);
					}
				}
				// The new list takes the service's player state whenever the service already had a
				// list.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	private void setPlayPauseVisible(boolean isPlaying) {
		// The pause button shows only while playing this screen's own list; otherwise the play
		// button shows.
		if (isPlaying && isPlayingPlaylist()) {
			isPlaying = true;
		} else {
			isPlaying = false;
		}
		if (null == playButton) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (null == pauseButton) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			// SHUFFLE keeps the current drawable in the normal color; every other mode shows the
			// plain shuffle icon in the inactive color.
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			// ONE_TRACK shows the repeat-one icon, ALL_TRACKS the plain repeat icon, both in the
			// normal color; OFF and any other mode use the inactive color.
			switch (repeatMode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int repeatColor = ThemeUtils.getColor(this, R.attr.colorPrimary);
					view.setColorFilter(repeatColor);
					view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showMessage(String message) {
		// Empty messages are skipped; the first real one creates the reused toast.
		if (message == null || message.length() == 0) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	private void setTotalTime(String timeTotal) {
		// The view is looked up lazily and cached; the text is dropped while no such view exists.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeTotal);
		}
	}

	private void setElapsedTime(String timeElapsed) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeElapsed);
		}
	}

	private void setTitleText(String title) {
		// statusText is set even when the view is missing, so it is still saved with the instance
		// state and compared later.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void startTimeBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void stopTimeBlink() {
		// Runs only once the time view is known. It leaves the view visible, since a stopped blink
		// could otherwise freeze on its hidden phase.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * These three static helpers let code holding an Audio592199 reference clear the lookup task,
	 * reset the info scroll offset, or drop the pending item.
	 */
	static void clearShowTask(Audio592199 a) {
		a.metadataTask = null;
	}

	static void resetTrackInfoScroll(Audio592199 a) {
		a.trackInfoScrollY = 0;
	}

	static void clearPendingItem(Audio592199 a) {
		a.pendingItem = null;
	}
}
