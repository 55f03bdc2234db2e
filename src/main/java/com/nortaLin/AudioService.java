package com.nortaLin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The one player of all four screens. It is started with the actions below and bound for its
 * getters; it plays the tracks of the playlist it is given with a MediaPlayer and tells the
 * screens what it does with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

	/** Broadcast by name in the STATE extra; the screens read it back with valueOf. */
	public enum State {
		Preparing, Playing, Paused, Stopped
	}

	static final String ACTION_START = "com.nortaLin.audio.action.START";
	static final String ACTION_PLAY = "com.nortaLin.audio.action.PLAY";
	static final String ACTION_PAUSE = "com.nortaLin.audio.action.PAUSE";
	static final String ACTION_STOP = "com.nortaLin.audio.action.STOP";
	static final String ACTION_NEXT = "com.nortaLin.audio.action.NEXT";
	static final String ACTION_PREVIOUS = "com.nortaLin.audio.action.PREVIOUS";

	static final String EXTRA_PLAYER_TYPE = "com.nortaLin.extra.PLAYER_TYPE";
	static final String EXTRA_TRACK_INDEX = "com.nortaLin.extra.TRACK_INDEX";
	static final String EXTRA_PLAYLIST_ID = "com.nortaLin.extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.nortaLin.extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_STATE = "com.nortaLin.extra.STATE";
	static final String EXTRA_SEEK_POSITION = "com.nortaLin.extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = "com.nortaLin.extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = "com.nortaLin.extra.ERROR_MESSAGE";

	static final String BROADCAST_STATE_CHANGED = "com.nortaLin.broadcast.STATE_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.nortaLin.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = "com.nortaLin.broadcast.POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = "com.nortaLin.broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = "com.nortaLin.broadcast.ERROR";

	private static final String CHANNEL_ID = "audio_playback";
	private static final int NOTIFICATION_ID = 1;
	/** The download cache that the screens select (AudioCacheService.changeCache). */
	private static final String CACHE_FILE_NAME = "audio_cache.dat";

	/** The running service, for the playlist managers, which call in from their worker threads. */
	private static volatile AudioService running;

	/** Failed tracks since the last one that played; the screens reset it before they play. */
	public int errorCount;

	private Handler handler;
	private Playlist playlist;
	private MediaPlayer player;
	private boolean prepared;
	private State state = State.Stopped;
	private AudioItem currentItem;
	/** The downloaded file that plays for a web track, or null when it plays from the web. */
	private String cachedFile;
	private String nowPlayingText = "";
	/** A PLAY of the paused track resumes it instead of starting it again. */
	private boolean continuePlayback;
	/** The playlist a PLAY is waiting for, and the track to play from it. */
	private String pendingPlaylistId;
	private int pendingIndex;

	/** A playlist manager has loaded a saved playlist. */
	static void onPlaylistLoaded(Playlist playlist) {
		handOver(playlist);
	}

	/** A playlist manager has built a playlist from its screen's arrays. */
	static void onPlaylistExpanded(Playlist playlist) {
		handOver(playlist);
	}

	private static void handOver(final Playlist loaded) {
		final AudioService service = running;
		if (service == null || loaded == null) {
			return;
		}
		service.handler.post(new Runnable() {
			public void run() {
				service.playLoaded(loaded);
			}
		});
	}

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
		running = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			play(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				playCurrentOrStop();
			}
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				playlist.previous();
				playCurrentOrStop();
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (running == this) {
			running = null;
		}
		releasePlayer();
		stopForeground(true);
		super.onDestroy();
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** The track that plays keeps playing; the next PLAY or step uses this list. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setContinuePlayback(boolean continuePlayback) {
		this.continuePlayback = continuePlayback;
	}

	public State getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	/** Playing from a web URL rather than from a bundled asset or a downloaded file. */
	public boolean isStreaming() {
		return isPlaying() && currentItem != null && currentItem.isWebUrl() && cachedFile == null;
	}

	/** A track is prepared, so it has a position and a duration. */
	public boolean isTrackLoaded() {
		return prepared;
	}

	/** The track being played, paused or prepared (or last stopped), or null before any. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/** Milliseconds into the track, or -1 while no track is loaded. */
	public int getPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** Length of the track in milliseconds, or -1 while no track is loaded. */
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	/** Seeks a loaded track; POSITION_CHANGED follows once the player has got there. */
	public void seekTo(int ms) {
		if (prepared) {
			player.seekTo(ms);
		}
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * PLAY names a track of the playlist the service holds. When it names another playlist by id,
	 * the service asks that playlist's manager to load it and plays once the manager hands it over.
	 */
	private void play(Intent intent) {
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			if (loadIntent != null) {
				pendingPlaylistId = playlistId;
				pendingIndex = index;
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					pendingPlaylistId = null;
				}
			}
			return;
		}
		play(index);
	}

	private void playLoaded(Playlist loaded) {
		if (running != this || pendingPlaylistId == null || !pendingPlaylistId.equals(loaded.id)) {
			return;
		}
		pendingPlaylistId = null;
		playlist = loaded;
		errorCount = 0;
		continuePlayback = false;
		play(pendingIndex);
	}

	/** An index of -1 (no current track) starts the first track of the play order. */
	private void play(int index) {
		if (playlist != null && index == -1) {
			playlist.setCurrentIndex(-1);
			playlist.next(Playlist.AdvanceReason.MANUAL);
			index = playlist.getCurrentIndex();
		}
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		if (state == State.Paused && continuePlayback && playlist.isCurrentIndex(index)
				&& AudioItem.areSame(currentItem, playlist.getItem(index))) {
			player.start();
			setState(State.Playing);
			return;
		}
		playlist.setCurrentIndex(index);
		prepareCurrent();
	}

	private void pause() {
		if (state == State.Playing) {
			player.pause();
			continuePlayback = true;
			setState(State.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		setState(State.Stopped);
		stopSelf();
	}

	private void playCurrentOrStop() {
		if (playlist.getCurrentItem() != null) {
			prepareCurrent();
		} else {
			stop();
		}
	}

	/**
	 * Opens the playlist's current track in a new player and prepares it asynchronously: a web
	 * track that the download cache holds opens from its file.
	 */
	private void prepareCurrent() {
		releasePlayer();
		cachedFile = null;
		currentItem = playlist.getCurrentItem();
		nowPlayingText = currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
		setState(State.Preparing);
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		try {
			if (currentItem.isAsset()) {
				AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
				try {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					fd.close();
				}
			} else {
				cachedFile = cachedFilePath(currentItem.uri);
				player.setDataSource(cachedFile != null ? cachedFile : currentItem.uri);
			}
			player.prepareAsync();
		} catch (IOException e) {
			trackFailed();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		errorCount = 0;
		continuePlayback = false;
		mp.start();
		setState(State.Playing);
	}

	/** Repeat ONE_TRACK plays the track again; otherwise the playlist steps on, or ends. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK) {
			prepareCurrent();
		} else {
			playlist.next(Playlist.AdvanceReason.MANUAL);
			playCurrentOrStop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		trackFailed();
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition()));
	}

	/** Reports the track and skips to the next one, until every track of the list has failed. */
	private void trackFailed() {
		errorCount++;
		broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
				getString(R.string.audio_error_cannot_play, nowPlayingText)));
		if (errorCount >= playlist.size()) {
			stop();
		} else {
			playlist.next(Playlist.AdvanceReason.MANUAL);
			playCurrentOrStop();
		}
	}

	/** The existing file of a downloaded track in the screens' download cache, or null. */
	private static String cachedFilePath(String uri) {
		AudioCacheMap cache = AudioCacheService.findCacheMap(CACHE_FILE_NAME);
		String path = cache != null && cache.isCached(uri) ? cache.getFilePath(uri) : "";
		return path.length() > 0 && new File(path).exists() ? path : null;
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
	}

	private void setState(State newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		if (newState == State.Playing) {
			startForeground(NOTIFICATION_ID, buildNotification());
		} else if (newState != State.Preparing) {
			stopForeground(true);
		}
		broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
				.putExtra(EXTRA_PLAYER_TYPE, PodcastPreferences.getPlayerType(this).ordinal()));
	}

	private Notification buildNotification() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
		return new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(nowPlayingText)
				.setOngoing(true)
				.build();
	}

	private void broadcast(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
