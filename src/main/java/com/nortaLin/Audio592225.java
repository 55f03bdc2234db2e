/*
 * Shows one playlist of audio tracks in a list with transport controls, and drives playback
 * through a bound playback service, file caching through a bound cache service, and loading,
 * expanding and saving of the playlist through a separate playlist manager service. onCreate
 * builds a fixed playlist from resource arrays or asks the manager to load one; onStart binds both
 * services and registers three local broadcast receivers, and onStop saves an expandable list,
 * unbinds the services and unregisters the receivers. The playlist, audioService and
 * audioCacheService fields are shared by nearly every method and may be null, so callers check
 * them before use. Track info flows from the long-press menu through pendingTrackItem, the
 * progress dialog 3, a background loader and loadTrackInfo into dialog 2, while setting a ringtone
 * walks through a settings permission, a storage permission and then a ringtone service.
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
import android.content.res.AssetManager;
import android.content.res.Resources;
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

/**
 * Handles clicks on the control buttons itself and also serves as the adapter's row-click and
 * long-press listener; refreshList passes this one instance to TrackListAdapter for all three
 * roles, together with the playlist.
 */
public class Audio592225 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.AdapterClickListener, TrackListAdapter.AdapterContextListener {

    /**
     * Shared by every instance because it is static; isParentReachable hands it this activity and
     * the "material" key to decide whether up-navigation to a parent activity is possible.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        // The parent class names come from the activity_000_classes string array resource, not
        // from code, so changing the parent chain means editing that resource.
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio592225_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /** Customize our Event Name for this activity */
    private static String getEventName() {
        // Lowercases the fixed type text, so the result is always "audio_event"; it does not
        // depend on the activity title.
        return "Audio".toLowerCase() + "_event";
    }

    // Toolbar / Theme
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Holds the app-name string resource id; -1 means not yet resolved, and onCreate resolves it
     * once so the share fallback text can name the app.
     */
    int appNameResId = -1; // -1 is Unknown/Invalid
    private int toolbarColor;
    /**
     * Together these remember which sound action (MENU_RINGTONE, MENU_NOTIFICATION or MENU_ALARM)
     * and which row wait for a permission; -1 in either means nothing is pending, and the grant,
     * refusal and cancel paths reset both to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Replaced in onStart from PodcastPreferences, so this STREAM value only holds until the first
     * start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Also mirrors whatever setTrackTitle last showed; it is compared with the no_track string to
     * decide whether a real track title is on screen.
     */
    private String statusText; // For saving state between onDestroy and onCreate

    // Now Playing Track Info view
    private View trackInfoView;
    /**
     * The trackInfo strings and scroll offset are the content of the track-info dialog (id 2);
     * they live in fields and go through the saved state bundle so onPrepareDialog can refill the
     * dialog after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track-info load is waiting or running; it is saved as a parcelable, and its
     * presence after recreation makes onCreate ask for a playlist load with no age allowance.
     */
    AudioItem pendingTrackItem;
    /**
     * True from loadTrackInfo until the dialog's OK button or cancel clears it; onPrepareDialog
     * fills the dialog views only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * The background loader currently fetching track info, or null; the progress dialog's cancel
     * listener and onDestroy cancel it.
     */
    ShowTask trackInfoTask;
    /**
     * Volatile so a write from another thread is seen by the UI thread; isTrackInfoChanged
     * compares a stream URL against it, and it is saved under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * Starting tints for the controls; applyToolbarColors overwrites both once theme or palette
     * colors are known, and the shuffle and repeat icons use primary for an active mode and
     * secondary for an inactive one.
     */
    private int primaryColor = 0xDFFFFFFF; // Near-opaque white
    private int secondaryColor = 0xDFFFFFFF; // Near-opaque white

    /**
     * Each receiver is created and registered in onStart and unregistered and set back to null in
     * onStop, so non-null means currently registered.
     */
    private BroadcastReceiver audioServiceReceiver;
    private BroadcastReceiver setRingtoneReceiver;
    private BroadcastReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Null until a fixed list is built in onCreate or the playlist manager broadcasts a loaded or
     * expanded list, so every reader checks it first.
     */
    private Playlist playlist;
    private TrackInfoTask cacheMonitor;
    /**
     * Started when the cache service connects and cancelled in onStop, so one sync runs per
     * binding.
     */
    private Audio592225.CacheSyncTask cacheTask;
    /**
     * True when the track resource arrays need expanding by the playlist manager; it decides
     * whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;

    /**
     * serviceBound turns true in onServiceConnected and false on disconnect; serviceBinding is set
     * as soon as a bind is requested, so onStart does not bind a second time while the first is
     * still pending. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Holds the result of bindService, so a failed bind stays false and the next onStart tries
     * again.
     */
    private boolean cacheServiceBound;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * All four menu flags start true; each is checked both when the long-press menu is built and
     * again when its item is handled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * autoPlayIndex is the track asked for by the "AutoPlayTrack" extra and is reset to -1 once
     * used; autoPlayPending asks for track 0 instead. Both are consumed by refreshList or by the
     * player connection, whichever finds the service and playlist ready first.
     */
    private boolean autoPlayPending;
    private int autoPlayIndex = -1;

    /**
     * These numbers are the long-press menu group ids, and the first three are also the request
     * codes for the storage permission, so onRequestPermissionsResult can switch on them directly;
     * they must stay distinct from each other and from the code 50 used for the settings screen.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_CACHE_PLAY_NOW = 11;
    private static final int MENU_QUEUE = 12;
    private static final int MENU_CANCEL_QUEUED = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_RESUME = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESTART = 18;
    private static final int MENU_REMOVE = 19;

    /**
     * Set when the framework asks for a retained configuration object and cleared again in
     * onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Only non-null when onCreateOptionsMenu kept the refresh item, which happens only while
     * needRefreshAction is true.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was asked for before the menu item existed;
     * onCreateOptionsMenu starts it then, and the flag is saved across recreation.
     */
    private boolean startProgressPending;
    /**
     * Decides whether the refresh menu item is kept; it is set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained first because onStart registers all three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio592225_activity_title);

        // The control bar is inflated into the layout from its stub here, before any button
        // lookups.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(ViewStub.NO_ID); // Do not remember id of Inflated view, always read it directly each time
            View inflatedView = musicControls.inflate();
            // If inflation yields no view, the stub is hidden so it takes no space.
            if (inflatedView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Set up click listeners for all the buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // The other buttons are not kept; their clicks all arrive at onClick, which tells them
        // apart by view id.
        ImageButton btn;
        btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // The layout must contain this recycler: the next lines and later methods such as
        // playTrack use it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance; the -1 sentinel marks it unset.
        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        // Becomes true when the saved state held an item whose track info was still loading,
        // which, like an open info dialog, makes the playlist load below use a maximum age of 0
        // instead of 24 hours.
        boolean gettingTrackInfo = false;
        // The keys read here must match those written in onSaveInstanceState; a missing key leaves
        // the field null, false or 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once so the control bar does not show an empty title
            // before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check if we should auto-play a particular track when loading this Activity
        Intent intent = getIntent();
        if (intent != null) {
            // Only a fresh launch reads the extra; a recreated activity gets -1, so turning the
            // screen does not replay. For example, a launch with AutoPlayTrack 2 sets 2, but the
            // same intent after a rotation sets -1.
            autoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared here so only an explicit AutoPlayTrack index can start playback on creation.
        autoPlayPending = false;

        // Restore or Expand the Playlist
        if (!Audio592225_PlaylistManager.isLoadingOrExpanding(this)) {
            // When the manager is idle, an expandable list is requested from it with a maximum age
            // of 86,400,000 ms (24 hours), or 0 ms when track info was open or loading; the answer
            // arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
            playlistExpandable = Playlist.isExpandable(this,
                                            R.array.Audio592225_track_types,
                                            R.array.Audio592225_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
            }
            else { // Static playlist, it's already expanded
                // A fixed list is built directly from the four resource arrays with the same id
                // string that expandPlaylist uses, takes the persisted shuffle and repeat modes,
                // and is shown at once by refreshList.
                Playlist.PlaylistExpander playlistExp = new Playlist.PlaylistExpander(this);
                playlistExp.id = "Audio592225/playlist_2";
                playlistExp = playlistExp.addTracks(this,
                        R.array.Audio592225_track_files,
                        R.array.Audio592225_track_titles,
                        R.array.Audio592225_track_descriptions,
                        R.array.Audio592225_track_types);
                playlistExp.loadMode = Playlist.LoadMode.AUTOMATIC; // Allow Caching
                playlistExp.shuffleMode = getShuffleMode(); // Shuffle the list (or not)
                playlistExp.repeatMode = getRepeatMode(); // Repeat the playlist (or not)
                playlistExp.activityClassName = getClass().getName(); // Set Owner
                playlist = playlistExp.build();
                refreshList();
            }
        }
        else { // Playlist Manager is active
            // While the manager is busy, the expandable flag is computed only on a fresh start;
            // after recreation the saved value restored above is kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio592225_track_types,
                        R.array.Audio592225_track_files);
            }
            // showRefreshItem only marks progress as pending here, because the options menu does
            // not exist yet.
            if (Audio592225_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Handle hardware 'volume' buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ad Banner
        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, ll);

        // Keep track of current orientation
        final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // lastRotation, declared further down, starts at -1 and stays so when no default display
        // is returned.
        final Display defaultDisplay = windowManager.getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }

        // The -1 asks for theme-based colors before any palette swatch is known;
        // onToolbarSwatchReady later calls it again with real colors.
        applyToolbarColors(-1); // Force update to Consolidated Toolbar Colors
    }


    // Tints the player controls with the given color, or with colors from toolbar_theme when it is -1
    private void applyToolbarColors(int dominantColor) {
        // Example of the -1 path: with a toolbar theme present, its background color is read and
        // primaryColor becomes the contrast color for it; with no theme, primaryColor keeps its
        // previous value, initially the near-opaque white.
        if (dominantColor == -1) { // Unknown
            // Tint using toolbar theme for light/dark instead of app dominant color
            int toolbarTheme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                // Load color from theme instead of app dominant
                dominantColor = ThemeUtils.getBackgroundColor(this, toolbarTheme);
                primaryColor = ThemeUtils.getContrastColor(dominantColor);
            }
        }
        else {
            primaryColor = dominantColor;
        }

        // secondaryColor equals primaryColor unless a toolbar theme exists, in which case it is
        // derived from the theme background and the new primary color.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            dominantColor = ThemeUtils.getBackgroundColor(this, toolbarTheme);
            secondaryColor = ThemeUtils.getSecondaryColor(dominantColor, primaryColor);
        }

        // Play, pause, prev, next and the three text labels get primaryColor; the shuffle and
        // repeat indicators get secondaryColor here, and updateShuffleIcon or updateRepeatIcon
        // switch them to primaryColor when their mode is active.
        ImageView ib = (ImageView) findViewById(R.id.play);
        if (ib != null) {
            ib.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ib = (ImageView) findViewById(R.id.pause);
        if (ib != null) {
            ib.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        ib = (ImageView) findViewById(R.id.prev);
        if (ib != null) {
            ib.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ib = (ImageView) findViewById(R.id.next);
        if (ib != null) {
            ib.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ib = (ImageView) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ib = (ImageView) findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int darkVibrantColor, int vibrantColor) {
        // Toolbar (and below) tinting
        if (darkVibrantColor != -1) {
            // A darkVibrantColor of -1 means no swatch, and the control bar background is then
            // left as it is; vibrantColor is passed on even when -1, which makes
            // applyToolbarColors fall back to the theme.
            toolbarColor = darkVibrantColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(vibrantColor);
    }



    // Checks the cache state of each playlist item against the cache service and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads the playlist and both services
         * through it; cacheConnection sets it right after creating the task.
         */
        Audio592225 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updateList = false;

            // Check the cache against the current playlist
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                // With the playback service present both file backing and playing state are
                // reconciled; without it only file backing is checked, in the branch further down.
                if (activity.audioService != null) {
                    // When the service is not on this playlist, an empty placeholder item stands
                    // in for the current item, so matching is done against a real object rather
                    // than null.
                    boolean playingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = null;
                    if (playingPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }

                    AudioItem playlistItem;
                    String playlistPath;
                    boolean itemIsCurrent;
                    boolean itemFileExists;
                    int playlistSize = activity.playlist.size();
                    // The loop condition also checks isCancelled, so cancelling the task in onStop
                    // stops it between items.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            playlistPath = playlistItem.uri;
                            itemIsCurrent = playlistItem.matches(currentItem);
                            if (activity.audioCacheService.isTrackedItem(playlistPath)) {
                                // Check each tracked item to be sure its file exists, clear associated playlist item if not
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(playlistPath);
                                // A starred item keeps its star only if caching is enabled and its
                                // file exists. Example: with caching disabled, itemFileExists
                                // stays false, the star is cleared and the list is marked for
                                // redraw.
                                if (cacheItem.cached) { // Starred
                                    itemFileExists = false;
                                    if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                                        itemFileExists = true;
                                    }
                                    if (!itemFileExists) {
                                        activity.audioCacheService.setItemFlag(playlistPath, false); // Unset star
                                        updateList = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                                    // A downloaded but unstarred item gains the star when its file
                                    // exists and drops back to NONE when it does not; the list is
                                    // marked for redraw in both cases.
                                    itemFileExists = false;
                                    if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                                        itemFileExists = true;
                                    }
                                    if (itemFileExists) {
                                        activity.audioCacheService.setItemFlag(playlistPath, true); // Set star
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(playlistPath, CacheItem.Status.NONE);
                                    }
                                    updateList = true;
                                }

                                // Uses the state of the cache entry fetched above. With
                                // auto-download on, QUEUED items are handed to the download queue
                                // again unless they cannot be downloaded or are live streams.
                                CacheItem.Status cacheState = cacheItem.state;
                                if (autoDownloadEnabled && cacheState == CacheItem.Status.QUEUED) {
                                    // Queue for download
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(playlistItem.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.Status.PLAYING || cacheState == CacheItem.Status.STREAMING) {
                                    // A row still marked PLAYING or STREAMING is set to STOPPED
                                    // unless it is the service's current item in this very
                                    // playlist.
                                    if (!playingPlaylist || !itemIsCurrent) {
                                        activity.audioCacheService.setItemState(playlistPath, CacheItem.Status.STOPPED);
                                        updateList = true;
                                    }
                                }
                            }

                            // Now check the playing state
                            if (playingPlaylist && itemIsCurrent) {
                                // The current item's state is taken from the service: playing and
                                // streaming gives STREAMING, playing otherwise gives PLAYING,
                                // paused gives PAUSED, and any other service state leaves the
                                // entry unchanged.
                                CacheItem.Status cacheState = null;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.Status.STREAMING;
                                        activity.audioCacheService.setItemState(playlistPath, cacheState);
                                        updateList = true;
                                    } else {
                                        cacheState = CacheItem.Status.PLAYING;
                                        activity.audioCacheService.setItemState(playlistPath, cacheState);
                                        updateList = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cacheState = CacheItem.Status.PAUSED;
                                    activity.audioCacheService.setItemState(playlistPath, cacheState);
                                    updateList = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Make sure each playlist item has a valid file backing it, if marked as Downloaded or Starred
                    AudioItem playlistItem;
                    // Without the playback service the same file checks run, but no play state is
                    // touched.
                    String playlistPath;
                    boolean itemFileExists;
                    int playlistSize = activity.playlist.size();
                    CacheItem cacheItem;
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            playlistPath = playlistItem.uri;
                            if (activity.audioCacheService.isTrackedItem(playlistPath)) {
                                // Check each tracked item to be sure its file exists, clear associated playlist item if not
                                cacheItem = activity.audioCacheService.getCacheItem(playlistPath);
                                if (cacheItem.cached) { // Starred
                                    itemFileExists = false;
                                    if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                                        itemFileExists = true;
                                    }
                                    if (!itemFileExists) {
                                        activity.audioCacheService.setItemFlag(playlistPath, false); // Unset star
                                    }
                                    else {
                                        // A starred item whose file exists needs no change, so
                                        // continue skips setting the redraw flag for it.
                                        continue;
                                    }

                                    updateList = true;
                                }
                                else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                                    itemFileExists = false;
                                    if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                                        itemFileExists = true;
                                    }
                                    if (itemFileExists) {
                                        activity.audioCacheService.setItemFlag(playlistPath, true); // Set star
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(playlistPath, CacheItem.Status.NONE);
                                    }

                                    updateList = true;
                                }
                            }
                        }
                    }
                }
            }

            // True if the list display needs refreshing
            return Boolean.valueOf(updateList);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread; a cancelled task or an unchanged cache skips the redraw, and
            // a missing recycler or adapter is tolerated.
            if (!this.isCancelled()) {
                boolean updateList = ((Boolean)result).booleanValue();
                if (updateList && activity.recyclerView != null) {
                    // Refresh the list display as needed
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    private static boolean enabled = true;

    private void expandPlaylist() {
        // Expand the Playlist
        Intent intent = new Intent("com.nortaLin.Audio592225.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio592225_PlaylistManager.class);
        // The shell playlist carries the id, load mode, modes and owner class, and is placed in
        // the manager's static slot before the service is started so the expansion has it to work
        // on.
        Playlist.PlaylistExpander playlist_expander = new Playlist.PlaylistExpander(this);
        playlist_expander.id = "Audio592225/playlist_2"; // Playlist Manager cached filename
        playlist_expander.loadMode = Playlist.LoadMode.AUTOMATIC; // Allow Caching
        playlist_expander.shuffleMode = getShuffleMode(); // Shuffle the list (or not)
        playlist_expander.repeatMode = getRepeatMode(); // Repeat the playlist (or not)
        playlist_expander.activityClassName = getClass().getName(); // Set Owner
        Playlist playlist = playlist_expander.build();
        Audio592225_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.nortaLin.PlaylistManager.extra.FILES_RES_ID", R.array.Audio592225_track_files);
        intent.putExtra("com.nortaLin.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio592225_track_titles);
        intent.putExtra("com.nortaLin.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio592225_track_descriptions);
        intent.putExtra("com.nortaLin.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio592225_track_types);
        // The file name matches the one used by loadPlaylist and savePlaylist, and
        // SAVE_AFTER_EXPANDING asks for the expanded list to be written to it.
        intent.putExtra("com.nortaLin.PlaylistManager.extra.FILENAME", "Audio592225_playlist.json");
        intent.putExtra("com.nortaLin.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Starts the refresh progress at once if the menu item exists, otherwise marks it pending.
        showRefreshItem();
    }

    /**
     * Points the list at the current playlist, restores the saved scroll row and then consumes any
     * auto-play request; it needs the recycler and returns early without one.
     */
    private void refreshList() {
        // Make sure a recyclerView is present
        if (recyclerView == null) {
            return;
        }

        // Just re-register a new instance of the Adapter with the new list of items
        TrackListAdapter adapter;
        RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
        // The adapter is created only on the first call; later calls just swap in the new
        // playlist, so the same adapter and its listeners stay attached.
        if (rvAdapter == null) {
            adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio592225);
            recyclerView.setAdapter(adapter);
        }
        else {
            adapter = (TrackListAdapter) rvAdapter;
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore previous scroll position
        restoreListPosition();

        // Check if we should auto-play a particular track when loading this Activity
        if (playlist != null) {
            // With no service yet, any auto-play request stays stored and the player connection
            // handles it on connect.
            if (audioService != null) {
                // An explicit index plays only if the service is stopped, or paused on some other
                // playlist, so an ongoing session of this list is not interrupted. The index is
                // cleared either way, so it fires once. Example: service paused on this playlist
                // with autoPlayIndex 2 gives no playTrack and autoPlayIndex becomes -1.
                if (autoPlayIndex >= 0) {
                    boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) { // Stopped, or Paused but not for this playlist
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                }
                else {
                    // Without a pending request there is nothing to consume, so the method ends
                    // here.
                    if (!autoPlayPending) {
                        return;
                    }
                    boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                        playTrack(0);
                    }
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public final void onPlaylistItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored before any playback
        // call.
        if (position < 0) { // Ignore
            return;
        }
        playTrack(position);
        String eventName = getEventName();
        String activityName = getActivityTitleForAnalytics();
    }

    private void playTrack(int position) {
        // Mark current track position
        if (playlist != null) {
            // The index is marked first so the row shows as current even if no item or service is
            // available below.
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;

        // Reads the item through the adapter, so recyclerView must exist; a null item or a missing
        // service makes the call do nothing more.
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item != null) {
            if (audioService != null) {
                // The service gets this playlist before the play intent, so TRACK_INDEX is read
                // against the right list.
                audioService.setPlaylist(playlist);
                // Every explicit play resets errorCount and turns off continued playback.
                audioService.errorCount = 0;
                audioService.setContinuePlayback(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.nortaLin.extra.TRACK_INDEX", position);
                startService(intent);

                // Nulling the cached title view makes the next setTrackTitle look the view up
                // again.
                trackTitleView = null; // Clear cache so it refreshes
                // The same play intent doubles as the bind intent when not yet bound; once bound,
                // refreshControls updates the controls directly.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshControls();
                }
            }
        }
    }


    /**
     * Mode settings go to a named file shared by every instance, separate from the per-activity
     * file that getPreferences uses for the list position.
     */
    final private SharedPreferences getPrefs() {
        // Store settings in its own file
        final String settingsFilename = "com.nortaLin.AudioActivity";
        return getSharedPreferences(settingsFilename, MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service, the local playlist and the icon, then persists it
     * with a synchronous commit so getRepeatMode reads it back at once. A null or empty message
     * shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String toastMsg) {

        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }

        if (playlist != null) {
            playlist.repeatMode = repeat;
        }

        updateRepeatIcon(repeat);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Switching to SHUFFLE reshuffles the local playlist immediately; switching to SEQUENTIAL only
     * changes the mode field here. The service's own playlist then gets the same mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String toastMsg) {

        if (playlist != null) {
            playlist.shuffleMode = playlistMode;

            // see if we need to calculate now
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }

        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = playlistMode;

            // Shuffle the service playlist unless its order could be copied from this playlist
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !svcPlaylist.hasSameOrder(playlist))) {
                // The service list is reshuffled only when there is no local playlist or the two
                // orders differ, as checked by hasSameOrder.
                svcPlaylist.shuffle();
            }
        }

        updateShuffleIcon(playlistMode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {

            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Persisted value first; the playlist, the service and OFF are fallbacks used only when
     * loadRepeatMode returns null, which happens only if getPrefs gives null, because stored reads
     * default to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode repeat = loadRepeatMode();

        if (repeat == null) {
            // If the Playlist has a known repeat mode, use that
            if (playlist != null) {
                repeat = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            }
            else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }

        return repeat;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: persisted value, then playlist, then service, and finally
        // SEQUENTIAL.
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            // If the Playlist has a known shuffle mode, use that
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            // Enum.valueOf throws IllegalArgumentException if the stored string is not a constant
            // name, so only names written by setRepeatMode belong under "REPEAT_MODE".
            mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())); // Off
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            // Reads the name written by setShuffleMode under "PLAYLIST_MODE"; a missing key yields
            // SEQUENTIAL.
            mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    private void restoreListPosition() {

        // Uses the activity's own preferences file; with no stored value the list scrolls to row
        // 0.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row along with the playlist's player state and current index;
     * nothing is written when there is no layout manager.
     */
    private void saveListPosition() {
        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, for example during a fling or on an empty
            // list. Row 0 is stored then.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * -1 until onCreate reads the display rotation.
     */
    private int lastRotation = -1;

    @Override
    public void onStart() {
        super.onStart();

        // Used to determine which type of player to use
        playerType = PodcastPreferences.getPlayerType(this);

        // playerType is re-read on every start just above, so a change made elsewhere applies when
        // the activity returns. The bind happens only when neither bound nor already binding.
        if (!serviceBound && !serviceBinding) {
            // We need to start the service as well to be sure it is running for pausing between activities
            serviceBinding = true;
            // The service is bound with a START action and player type 0; binding with
            // BIND_AUTO_CREATE also creates it if needed.
            Intent intent = new Intent("com.nortaLin.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.nortaLin.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // Example: if bindService returns false, the flag stays false and the next onStart
            // tries again.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // If receivers are not already defined, especially after an orientation change, create them
        if (audioServiceReceiver == null) {
            // The null checks around each receiver prevent a second registration if onStart runs
            // again before onStop has cleared them.
            IntentFilter intentFilter = new IntentFilter("com.nortaLin.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.nortaLin.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.nortaLin.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.nortaLin.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.nortaLin.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio592225.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.nortaLin.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.nortaLin.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio592225.SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // These actions carry this activity's own manager prefix, so only this playlist's
            // events arrive here.
            IntentFilter intentFilter = new IntentFilter("com.nortaLin.Audio592225.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.nortaLin.Audio592225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.nortaLin.Audio592225.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.nortaLin.Audio592225.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.nortaLin.Audio592225.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio592225.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Called before the service connects, this first shows the stopped, no-track state; the
        // player connection calls it again once connected.
        refreshControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reload expandable playlist on return to the activity
        if (playlistExpandable) {
            // Only expandable lists are refreshed: an EXPANDED status re-expands and saves, a
            // SAVED status reloads the saved file if it is under 24 hours (86,400,000 ms) old, and
            // any other status leaves the list alone.
            AdManager.refresh();
            final PlaylistStatus status = Audio592225_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist(); // Expand the playlist again and save the results
            }
            else if (status == PlaylistStatus.SAVED) {
                long loadStaleMillis = 24 * 60 * 60 * 1000; // 24 Hours
                loadPlaylist(loadStaleMillis); // Load the previously-saved version if it is less than 24 hours old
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
        // losing input focus, make sure user can go back to same location
        saveListPosition();
        // Saving the row on each pause keeps restoreListPosition current for the next time the
        // list is shown.
        retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner container is looked up again instead of kept, as the layout may have been
        // replaced since onCreate.
        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout); // Need new reference
        AdManager.loadBanner(this, ll);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the Playlist as-is
        if (playlistExpandable && !Audio592225_PlaylistManager.isSavingOrExpanding(this)) {
            // The list is saved only when it is expandable and the manager is not already saving
            // or expanding, so two writes to the same file are not started together.
            savePlaylist();
        }

        if (cacheTask != null) {
            // Cancelling stops the sync loop between items and keeps onPostExecute from redrawing.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding here, keep service running as long as activity is resumed
        if (serviceBound || serviceBinding) {
            // Both flags are reset so the next onStart binds again. A bind still pending, or one
            // whose service disconnected, is released too.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The blink ends with the binding; the reconnect in onStart starts it again while paused.
        stopTimeBlink();
        if (cacheServiceBound) {
            // The cache binding is released on every stop too; onStart binds it again, and the new
            // connection runs a new CacheSyncTask.
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            // Each receiver is set to null after unregistering, which is what lets onStart
            // register a fresh one.
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next setTrackTitle and refreshControls look them up
        // again.
        trackTitleView = null; // Clear cache so it refreshes
        seekBar = null; // Progress bar is reloaded too
        // Collapses the refresh progress and clears the pending flag.
        stopRefreshItem();
    }

    @Override
    public void onDestroy() {
        // A still-running track-info loader is cancelled, and pendingTrackItem is cleared, before
        // the activity goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        // Dropping the service reference keeps later callbacks in this instance from using it.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that the instance is being handed over for a configuration change; onPause clears
        // it again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save currently-loading track info position, if there is one
        if (pendingTrackItem != null) {
            // Written only when a load is pending; onCreate treats its presence as a load to
            // resume.
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        // The scroll offset is read from the live dialog view only while the dialog shows; when it
        // is closed no offset is saved, so it restores as 0.
        if (showingTrackInfo) {
            outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        else {
            outState.putBoolean("ShowingTrackInfo", false);
        }

        // Save track info values
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // statusText is saved as plain text so onCreate can show the title before the service
        // reconnects.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Toolbar support - See AndromoActivity
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        // When visible the share item is always shown in the toolbar with the share icon;
        // otherwise it is removed from the menu.
        if (shareMenuVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only while needRefreshAction is set, and its reference lets
        // showRefreshItem expand it; any progress requested before the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshItem();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Returns through the base class's three-argument variant.
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi;
        MenuItem checkedMI;
        SubMenu sm;

        // Shuffle
        mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            sm = mi.getSubMenu();
            if (sm != null) {
                checkedMI = null;
                // The switches mark the current mode; for shuffle any mode other than SEQUENTIAL
                // checks "on", and for repeat an unknown mode checks "off".
                switch (getShuffleMode()) {
                    case SEQUENTIAL:
                        checkedMI = sm.findItem(R.id.shuffle_mode_off);
                        break;
                    case SHUFFLE:
                    default:
                        checkedMI = sm.findItem(R.id.shuffle_mode_on);
                        break;
                }
                if (checkedMI != null) {
                    checkedMI.setChecked(true);
                }
            }
        }

        // Repeat
        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            sm = mi.getSubMenu();
            if (sm != null) {
                checkedMI = null;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedMI = sm.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        checkedMI = sm.findItem(R.id.repeat_mode_all);
                        break;
                    case OFF:
                    default:
                        checkedMI = sm.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (checkedMI != null) {
                    checkedMI.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Handles item selections
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            // Repeat choices take effect only with a playlist; without one they stay unconsumed
            // and go on to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            // Shuffle choices leave consumed false, so the base class handler also runs for them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                consumed = true;

                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                break;

            case R.id.refresh:
                consumed = true;

                // The scroll row is saved before expanding so the refreshed list can restore it.
                saveListPosition();
                expandPlaylist();

                String eventName = getEventName();
                String activityName = getActivityTitleForAnalytics();
                break;

            case R.id.share:
                consumed = true;
                String message = "";

                // The share text prefers what the service is playing: its now-playing text unless
                // empty or the no_track string, plus the URI for web items. Example: now-playing
                // text "X" on a web item gives the listening_to text for "X", a space and the URI.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.isWebUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += ai.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a loaded track, the playlist's current item is described instead, if
                    // one is selected.
                    message = describeTrack(playlist.getCurrentItem());
                }

                // An empty message falls back to the app's name.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId)); // If current song is empty, use App as default
                }

                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(sharingIntent);
                break;

            case R.id.goto_current_track:
                consumed = true;
                // The goto_current_track item only shows a message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * True only when both the service and the playlist exist and the service is working on a
     * playlist that matches this one; prev, next, the receivers and the controls all depend on it.
     */
    private boolean isPlayingPlaylist() {
        boolean playingPlaylist = false;
        if (audioService != null && playlist != null) {
            playingPlaylist = playlist.matches(audioService.getPlaylist());
        }

        return playingPlaylist;
    }

    // Handle Long-Click for Context Menu
    @Override
    public final void buildContextMenu(ContextMenu menu, int position) {
        // Each entry uses the action as group id and the row position as item id; an invalid
        // position adds nothing, so the menu stays empty.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item.
                menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices with phone service, as hasPhoneService reports.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean consumed = false;

        int index = -1;
        Intent intent = null;
        String eventName;
        String activityName;
        AudioItem selectedItem;
        Intent serviceIntent;

        // The item id carries the row position and the group id carries the action, as added in
        // buildContextMenu. The two must stay in that arrangement.
        index = item.getItemId();
        // An item id of -1 carries no row position, so such items go to the base class.
        if (index != -1) {
            switch (item.getGroupId()) {
                // For the three sound actions, the settings write check comes first: if it passes,
                // the storage permission step runs; otherwise the user is asked to grant it, and
                // onActivityResult resumes from there with the stored action and row.
                case MENU_RINGTONE:
                    consumed = true;
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestWritePermission(MENU_RINGTONE, index);
                        }
                        else { // Request WRITE_SETTINGS permission
                            requestSettingsPermission(MENU_RINGTONE, index);
                        }
                    }
                    break;
                case MENU_NOTIFICATION:
                    consumed = true;
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestWritePermission(MENU_NOTIFICATION, index);
                        }
                        else { // Request WRITE_SETTINGS permission
                            requestSettingsPermission(MENU_NOTIFICATION, index);
                        }
                    }
                    break;
                case MENU_ALARM:
                    consumed = true;
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestWritePermission(MENU_ALARM, index);
                        }
                        else { // Request WRITE_SETTINGS permission
                            requestSettingsPermission(MENU_ALARM, index);
                        }
                    }
                    break;
                case MENU_SHARE:
                    consumed = true;
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem ai = playlist.getItem(index);
                            if (ai != null) {
                                // The row's description is shared; an empty description falls back
                                // to naming the app.
                                String message = describeTrack(ai);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId)); // If current song is empty, use App as default
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case MENU_TRACK_INFO:
                    consumed = true;
                    if (playlist != null) {
                        selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            // The item is stored before showing the progress dialog, because
                            // onPrepareDialog for id 3 reads pendingTrackItem to start the load.
                            pendingTrackItem = selectedItem;
                            showDialog(3); // Track Info loading dialog
                        }
                    }
                    break;
                case MENU_CANCEL_QUEUED:
                    consumed = true;
                    // Cancelling a queued download needs the bound cache service; without it
                    // nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                case MENU_QUEUE:
                    consumed = true;
                    // Queue for download
                    if (playlist != null) {
                        selectedItem = playlist.getItem(index);
                        // Only downloadable, non-live items are queued; without a bound cache
                        // service the request is sent as a DOWNLOAD start intent with AUTOPLAY
                        // false.
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(selectedItem.uri);
                            }
                            else {
                                serviceIntent = new Intent("com.nortaLin.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.nortaLin.extra.FROM_URI", selectedItem.uri);
                                serviceIntent.putExtra("com.nortaLin.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                case MENU_CACHE_PLAY_NOW:
                    consumed = true;
                    if (playlist != null) {
                        selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            // Set it up to auto-play after being downloaded
                            int requestCode = RequestCodes.next();

                            // Two request codes are drawn from RequestCodes.next, one for the play
                            // PendingIntent and one for the nested playlist-load PendingIntent, so
                            // the system does not treat the two as the same pending intent.
                            Playlist currPl = playlist;
                            String itemTitle = selectedItem.title;
                            // Create a PendingIntent for the play operation
                            Intent pendingIntent = new Intent("com.nortaLin.audio.action.PLAY", null, this, AudioService.class);
                            // The play intent carries the row index, player type 0, the playlist
                            // id, the manager's action prefix, the title when non-empty, and a
                            // PendingIntent that reloads the saved playlist file, so the service
                            // can rebuild the list when the download finishes.
                            pendingIntent.putExtra("com.nortaLin.extra.TRACK_INDEX", index);
                            pendingIntent.putExtra("com.nortaLin.extra.PLAYER_TYPE", 0);
                            if (currPl != null) {
                                pendingIntent.putExtra("com.nortaLin.extra.PLAYLIST_ID", currPl.id); // Restore using ID
                            }
                            pendingIntent.putExtra("com.nortaLin.extra.PLAYLIST_MANAGER_PREFIX", Audio592225_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                pendingIntent.putExtra("com.nortaLin.extra.TITLE", itemTitle);
                            }
                            Intent loadPlaylist = Audio592225_PlaylistManager.createLoadIntent(this, "Audio592225_playlist.json");
                            pendingIntent.putExtra("com.nortaLin.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylist, 0));
                            PendingIntent pendingAutoPlayIntent = PendingIntent.getService(this, requestCode, pendingIntent, 0);
                            if (pendingAutoPlayIntent != null) {
                                // With the cache service bound the download is started directly
                                // with the auto-play intent; otherwise a DOWNLOAD start intent
                                // carries it with AUTOPLAY true.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(selectedItem.uri, false, true, pendingAutoPlayIntent);
                                } else {
                                    serviceIntent = new Intent("com.nortaLin.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.nortaLin.extra.FROM_URI", selectedItem.uri);
                                    serviceIntent.putExtra("com.nortaLin.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.nortaLin.extra.AUTOPLAY_INTENT", pendingAutoPlayIntent);
                                    startService(serviceIntent);
                                }

                                eventName = getEventName();
                                activityName = getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case MENU_REMOVE: // Remove from Cache
                    consumed = true;
                    if (playlist != null) {
                        selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            // Deletes the cached file through the bound service, or via a DELETE
                            // start intent when the service is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(selectedItem.uri);
                            } else {
                                serviceIntent = new Intent("com.nortaLin.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.nortaLin.extra.FROM_URI", selectedItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                // Play and resume both go through playTrack with the row index.
                case MENU_PLAY:
                    consumed = true;
                    playTrack(index);
                    eventName = getEventName();
                    activityName = getActivityTitleForAnalytics();
                    break;
                case MENU_RESUME:
                    consumed = true;
                    playTrack(index);
                    eventName = getEventName();
                    activityName = getActivityTitleForAnalytics();
                    break;
                case MENU_PAUSE:
                    consumed = true;
                    // Pause and stop act only when the service is on this playlist and the row is
                    // its current track; errorCount is reset and continued playback turned off
                    // first, as in playTrack.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.errorCount = 0;
                        audioService.setContinuePlayback(false);
                        Intent intent1 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent1);
                    }
                    break;
                case MENU_STOP:
                    consumed = true;
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.errorCount = 0;
                        audioService.setContinuePlayback(false);
                        Intent intent1 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent1);
                    }
                    break;
                case MENU_RESTART:
                    consumed = true;
                    // On the current row the service seeks to 0; on any row the cache entry's
                    // recorded size is set to 0 when the cache service is bound. The rows are
                    // redrawn only if something changed.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.errorCount = 0;
                            audioService.setContinuePlayback(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getItemUri(index), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        }
        else {
            return super.onContextItemSelected(item);
        }

        return consumed;

    }

    /**
     * Stores the action and row first, because the dialog callbacks and onRequestPermissionsResult
     * only see these fields.
     */
    private void requestWritePermission(int menuGroupId, int index) {
        permissionRequestCode = menuGroupId;
        permissionTrackIndex = index;

        // With the permission already granted, the action runs at once and the pending fields are
        // cleared; otherwise a request is made, with the menu group id as request code.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show a UI explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show a UI with OK/Cancel buttons explaining the request
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int response) {
                                switch (response) {
                                    // The request code is the stored menu group, so
                                    // onRequestPermissionsResult can map it back to the sound
                                    // type.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission.
                                        ActivityCompat.requestPermissions(Audio592225.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining, or any other button, clears the pending
                                        // action.
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });

            } else {
                // No explanation needed, so we can request the permission directly.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        menuGroupId);
            }
        } else {
            // Maps each menu group to its RingtoneManager type; any other group does nothing but
            // still clears the pending fields.
            switch (menuGroupId) {
                case MENU_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_NOTIFICATION:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_ALARM:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;

            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the button constant it
     * receives; the cancel listener covers back-press and outside taps.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        // Show a UI with OK/Cancel buttons
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Each sound code sets the matching ringtone type for the stored row only when the first
        // result is a grant; other codes go to the base class. The pending fields are cleared
        // after any result.
        switch (requestCode) {
            case MENU_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MENU_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MENU_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Stores the action and row, then asks the user to allow writing system settings; OK opens the
     * settings screen for this package with request code 50, and onActivityResult continues from
     * there.
     */
    private void requestSettingsPermission(int menuGroupId, int index) {
        permissionRequestCode = menuGroupId;
        permissionTrackIndex = index;

        // Show a UI with OK/Cancel buttons
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int response) {
                        switch (response) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Non-dangerous permission, but requires user intervention to set
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package is named as a fixed string rather than read from the
                                // context, so it must match the application id.
                                intent.setData(Uri.parse("package:" + "com.nortaLin"));
                                startActivityForResult(intent, 50);
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });

    }

    /**
     * Before VERSION_CODES.M writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * May be called from a background loader, so it clears the task and pending fields right away
     * and posts the dialog work to the UI-thread handler.
     */
    void loadTrackInfo(final AudioItem item, final LoadedPlaylist info) {
        // Clearing both first also stops the playlist receivers from starting this load again.
        trackInfoTask = null;
        pendingTrackItem = null;

        // Update track info
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismiss progress dialog
                    removeDialog(3);

                    // LoadedPlaylist.empty() is matched by reference, and it means no metadata was
                    // read.
                    if (info != null && info != LoadedPlaylist.empty()) {
                        // Example: item title "A" and song title "B" give "A", two line
                        // separators, then "B"; an empty song title leaves just "A".
                        String eol = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // A status of 0 reads as offline, and any other value as online. The
                        // five lines are joined by line separators, with none after the bitrate.
                        trackInfoShoutcast = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + eol;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + eol;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else { // Unaccessible, no metadata available
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared, so onPrepareDialog hides those
                    // sections; the description comes from the playlist item and the scroll starts
                    // at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Showing dialog 2 runs onPrepareDialog, which fills the view from the fields
                    // set above.
                    showDialog(2);

                    isTrackInfoChanged(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null URL that differs from lastBadHtml. Example: null gives false; "a"
     * against lastBadHtml "b" gives true; "a" against "a" gives false.
     */
    private boolean isTrackInfoChanged(String url) {
        boolean changed = false;
        if (url != null && !url.equals(lastBadHtml)) {
            changed = true;
        }
        return changed;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its fields and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                // An indeterminate progress dialog; cancelling it stops a running loader and
                // removes the dialog so the next showDialog(3) builds it anew. With no loader
                // running, cancel only dismisses it.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3); // Dismiss progress dialog
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Updates the data shown in a dialog each time it is displayed
        if (id == 2) {
            // Each field's heading, divider line and text are shown together when the field is
            // non-empty and hidden with GONE otherwise, so empty sections take no space.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv;
                boolean showField;
                int vis;
                TextView titleValue = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleValue != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleValue.setText(trackInfoTitle);
                    }
                    else {
                        // A missing or empty title shows the track_has_no_title string instead.
                        titleValue.setText(getString(R.string.track_has_no_title));
                    }
                }
                showField = (trackInfoArtist != null && trackInfoArtist.length() > 0);
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (showField) {
                    if (artistHeading != null) {
                        vis = View.VISIBLE;
                        artistHeading.setVisibility(vis);
                    }
                    if (artistLine != null) {
                        vis = View.VISIBLE;
                        artistLine.setVisibility(vis);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        vis = View.VISIBLE;
                        tv.setVisibility(vis);
                    }
                }
                else {
                    if (artistHeading != null) {
                        vis = View.GONE;
                        artistHeading.setVisibility(vis);
                    }
                    if (artistLine != null) {
                        vis = View.GONE;
                        artistLine.setVisibility(vis);
                    }
                    if (tv != null) {
                        vis = View.GONE;
                        tv.setVisibility(vis);
                    }
                }
                showField = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (showField) {
                    if (albumHeading != null) {
                        vis = View.VISIBLE;
                        albumHeading.setVisibility(vis);
                    }
                    if (albumLine != null) {
                        vis = View.VISIBLE;
                        albumLine.setVisibility(vis);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        vis = View.VISIBLE;
                        tv.setVisibility(vis);
                    }
                }
                else {
                    if (albumHeading != null) {
                        vis = View.GONE;
                        albumHeading.setVisibility(vis);
                    }
                    if (albumLine != null) {
                        vis = View.GONE;
                        albumLine.setVisibility(vis);
                    }
                    if (tv != null) {
                        vis = View.GONE;
                        tv.setVisibility(vis);
                    }
                }
                showField = (trackInfoYear != null && trackInfoYear.length() > 0);
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (showField) {
                    if (yearHeading != null) {
                        vis = View.VISIBLE;
                        yearHeading.setVisibility(vis);
                    }
                    if (yearLine != null) {
                        vis = View.VISIBLE;
                        yearLine.setVisibility(vis);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        vis = View.VISIBLE;
                        tv.setVisibility(vis);
                    }
                }
                else {
                    if (yearHeading != null) {
                        vis = View.GONE;
                        yearHeading.setVisibility(vis);
                    }
                    if (yearLine != null) {
                        vis = View.GONE;
                        yearLine.setVisibility(vis);
                    }
                    if (tv != null) {
                        vis = View.GONE;
                        tv.setVisibility(vis);
                    }
                }
                showField = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (showField) {
                    if (shoutcastHeading != null) {
                        vis = View.VISIBLE;
                        shoutcastHeading.setVisibility(vis);
                    }
                    if (shoutcastLine != null) {
                        vis = View.VISIBLE;
                        shoutcastLine.setVisibility(vis);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        vis = View.VISIBLE;
                        tv.setVisibility(vis);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        vis = View.GONE;
                        shoutcastHeading.setVisibility(vis);
                    }
                    if (shoutcastLine != null) {
                        vis = View.GONE;
                        shoutcastLine.setVisibility(vis);
                    }
                    if (tv != null) {
                        vis = View.GONE;
                        tv.setVisibility(vis);
                    }
                }
                showField = (trackInfoDescription != null && trackInfoDescription.length() > 0);
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (showField) {
                    if (descriptionHeading != null) {
                        vis = View.VISIBLE;
                        descriptionHeading.setVisibility(vis);
                    }
                    if (descriptionLine != null) {
                        vis = View.VISIBLE;
                        descriptionLine.setVisibility(vis);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        vis = View.VISIBLE;
                        tv.setVisibility(vis);

                        // Position the scroll view after we've laid out the text
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out; it
                            // is restored only when a description is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        vis = View.GONE;
                        descriptionHeading.setVisibility(vis);
                    }
                    if (descriptionLine != null) {
                        vis = View.GONE;
                        descriptionLine.setVisibility(vis);
                    }
                    if (tv != null) {
                        vis = View.GONE;
                        tv.setVisibility(vis);
                    }
                }
            }
        }
        else if (id == 3) {
            // Load the track info of the selected item
            final AudioItem item = pendingTrackItem;
            // Runs each time the progress dialog is shown and starts the loader for
            // pendingTrackItem; with no item it just dismisses the dialog.
            if (item != null) {
                // Live streams get stream metadata from StreamInfoTask, but only when
                // isTrackInfoChanged reports a new URL; otherwise the info dialog opens with no
                // metadata.
                if (item.type.isLiveStream()) { // ShoutCast Stream
                    if (isTrackInfoChanged(item.uri)) {
                        pendingTrackItem = item;

                        // Set up callbacks and start task
                        LoadedPlaylistListener callback = new LoadedPlaylistListener() {
                            @Override
                            public final void playlistLoaded(String urlString, LoadedPlaylist info) {
                                loadTrackInfo(item, info);
                            }

                            @Override
                            public final void onCancelled() {
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Dismiss progress dialog
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }

                            @Override
                            public final void onError(IOException exception) {
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Dismiss progress dialog
                                            removeDialog(3);
                                        }
                                    });
                                }
                                exception.printStackTrace();
                            }
                        };
                        // Each callback either ends in loadTrackInfo or clears the task and item
                        // and posts the dismiss, so the progress dialog closes on every outcome
                        // the loader reports.
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else {
                        loadTrackInfo(item, LoadedPlaylist.empty());
                    }
                }
                else {
                    pendingTrackItem = item;

                    // Set up callbacks and start task
                    LoadedPlaylistListener callback = new LoadedPlaylistListener() {
                        @Override
                        public final void playlistLoaded(String urlString, LoadedPlaylist info) {
                            loadTrackInfo(item, info);
                        }

                        @Override
                        public final void onCancelled() {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Dismiss progress dialog
                                        removeDialog(3);
                                    }
                                });
                            }
                        }

                        @Override
                        public final void onError(IOException exception) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Dismiss progress dialog
                                        removeDialog(3);
                                    }
                                });
                            }
                            exception.printStackTrace();
                        }
                    };

                    // A turned screen's list may still be loading; its arrival starts this load.
                    if (item.isAsset() && playlist == null) {
                        // Example: after a rotation the list may not be loaded yet; the item stays
                        // pending, and the PLAYLIST_LOADED or PLAYLIST_EXPANDED handler calls
                        // showDialog(3) again once the list arrives.
                        return;
                    }
                    // A bundled asset is opened by file descriptor. Other paths are handed to the
                    // remote loader as strings.
                    if (item.isAsset()) { // AssetFileDescriptor

                        // Create the task
                        AssetInfoTask task = new AssetInfoTask(new Audio592225TrackInfoLoadCallback(this, item));
                        trackInfoTask = task;

                        try {
                            AssetManager assets = getAssets();

                            // Get the filename
                            String filename = item.uri; // Relative filename
                            // Example: folder "audio" and URI "a.mp3" open "audio/a.mp3"; an empty
                            // or null folder leaves the URI as is.
                            String assetsFolder = playlist.folder;
                            if (assetsFolder != null && !"".equals(assetsFolder)) {
                                filename = assetsFolder + "/" + filename;
                            }

                            // Start the task
                            AssetFileDescriptor afd = assets.openFd(filename);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();

                            // If the asset cannot be opened, the task is dropped, the item cleared
                            // and the dialog dismissed, and the method returns.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Dismiss progress dialog
                                        removeDialog(3);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    else {
                        // Other paths are loaded remotely from the URI string, with the same
                        // callback type as assets.
                        RemoteInfoTask task = new RemoteInfoTask(new Audio592225TrackInfoLoadCallback(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else { // Dismiss progress dialog
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                // After the settings screen, a granted write permission resumes the stored action
                // at the storage permission step; otherwise the pending action is dropped. The
                // base class handler runs for every code.
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                        requestWritePermission(permissionRequestCode, permissionTrackIndex);
                    }
                }
                else {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;
            }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having phone service; only PHONE_TYPE_NONE returns
        // false. Example: a tablet reporting PHONE_TYPE_NONE gives false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setRingtone(int index, int ringtoneType) {
        // The checks run in order: external storage mounted, playlist present, valid row with an
        // item, not a live stream, and phone service, which only the ringtone type needs. Each
        // failure shows its own toast.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // SetRingtoneService receives the item, the playlist folder and the
                            // type; its outcome is broadcast back as RINGTONE_SET or ERROR to
                            // SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.nortaLin.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.nortaLin.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.nortaLin.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Only the three RingtoneManager types are named; any other value throws, and setRingtone
        // only passes those three.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private static boolean isStorageMounted() {
        // Compares with MEDIA_MOUNTED, so read-only or absent storage counts as not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Builds the share text for a track: title (details) and url when it has one
    private String describeTrack(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            // Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)"; title "T" with
            // only album "B" gives "T (B)"; no details leaves "T".
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // Web items get a space and their URI appended; others keep just the title.
                if (item.isWebUrl()) {
                    message = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else {
                    message = title;
                }
            }
            else {
                // With no title the URI alone is used, and with neither the message stays empty;
                // the result is always wrapped in the listening_to string.
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    message = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Play resumes at the playlist's current index, or index 0 when there is no
                // playlist, and needs a bound service.
                intent.putExtra("com.nortaLin.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.nortaLin.extra.PLAYER_TYPE", 0);
                startService(intent);
                String eventName = getEventName();
                String activityName = getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // When the service is on this playlist it moves to the previous track itself;
            // otherwise only the local selection moves and the rows are redrawn. Next works the
            // same way below.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its toast.
            switch (getRepeatMode()) {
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
        }
    }

    // Shows the refresh progress now, or once the menu item exists
    private void showRefreshItem() {
        // The pending flag is cleared when the item is expanded here, and set when the item is not
        // yet available so onCreateOptionsMenu can expand it later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
            return;
        }
        startProgressPending = true;
    }

    private void stopRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * False without a cache service or with an empty name; otherwise the service maps the cache
     * file name to a path and the file's existence decides.
     */
    private boolean hasCachedFile(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemFilePath(path)).exists();
    }

    private void resetProgress() {
        if (seekBar == null) {
            // The seek bar is looked up again when onStop has dropped it.
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    // Hands the playlist to the service, keeping the service's current track selected when it is the same playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both the service and the new list must be present. Callers assign the new list to the
        // playlist field first, so isEqual compares the service's list with the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepare();
                if (!svcPlaylist.isEqual(playlist)) {
                    // A different playlist on the service is left alone: the method returns
                    // without handing over the new list.
                    if (!svcPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int currentIndex = svcPlaylist.getCurrentIndex();
                    // The service's current index is kept if it still points at the service's
                    // current item; otherwise the item is searched in the new list by identity and
                    // then by URI. Example: index -1 while the service plays X, and X is at row 5
                    // of the new list, gives row 5.
                    if (currentIndex == -1 || !AudioItem.areSame(svcPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem svcItem = audioService.getCurrentItem();
                        if (svcItem != null) {
                            currentIndex = newPlaylist.indexOf(svcItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(svcItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex); // Select the new track
                    }
                }
                // The player state is copied so the new list shows the service's state.
                newPlaylist.playerState = audioService.getState();
            }
            // This is also reached when the service has no playlist yet. errorCount is reset here
            // as in every other hand-over to the service.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Receives RINGTONE_SET and ERROR from SetRingtoneService while the activity is started; both
     * branches leave the screen as it is.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.nortaLin.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.nortaLin.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's outcomes while started; a loaded or expanded result replaces
     * the activity's playlist with the manager's current one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.nortaLin.Audio592225.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced: true when the service has no playlist
                // or its playlist matches the old one. The modes are read first too, so the
                // persisted choices carry over to the new list.
                boolean playingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // Get the saved playlist from the Manager
                Playlist playlist = Audio592225_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    // The local variable above shadows the field, which is why the field is
                    // reached as Audio592225.this.playlist here.
                    Audio592225.this.playlist = playlist;
                    Audio592225.this.playlist.repeatMode = repeat;
                    Audio592225.this.playlist.shuffleMode = shuffle;

                    syncServicePlaylist(Audio592225.this.playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved back through the manager after it is shown.
                    savePlaylist();

                    // When the service was on the old list, it is handed the new one again, also
                    // in the case where syncServicePlaylist returned without doing so.
                    if (playingPlaylist) {
                        audioService.setPlaylist(Audio592225.this.playlist);
                        audioService.errorCount = 0;
                    }

                    // Update UI
                    refreshControls();

                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            // A paused session restarts the blinking time label.
                            if (audioService.getState() == AudioService.State.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                    // A track-info load that waited for this list starts now.
                    if (pendingTrackItem != null && trackInfoTask == null) {
                        // A track-info load deferred because the list was missing starts now,
                        // unless a loader is already running.
                        showDialog(3);
                    }
                }
            }
            else if ("com.nortaLin.Audio592225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the Playlist
                expandPlaylist();
            }
            else if ("com.nortaLin.Audio592225.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Mirror the logic of 'PLAYLIST_LOADED'
                boolean playingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // Get the expanded playlist from the Manager
                Playlist newPl = Audio592225_PlaylistManager.getCurrentPlaylist();
                if (newPl != null) {
                    Audio592225.this.playlist = newPl;
                    Audio592225.this.playlist.repeatMode = repeat;
                    Audio592225.this.playlist.shuffleMode = shuffle;

                    syncServicePlaylist(Audio592225.this.playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playingPlaylist) {
                        audioService.setPlaylist(Audio592225.this.playlist);
                        audioService.errorCount = 0;
                    }
                    // A track-info load that waited for this list starts now.
                    if (pendingTrackItem != null && trackInfoTask == null) {
                        showDialog(3);
                    }
                }

                stopRefreshItem();
            }
            else if ("com.nortaLin.Audio592225.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.nortaLin.Audio592225.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name must be a PlaylistStatus constant; only an expanding error
                // changes the screen, by stopping the refresh progress.
                String statusName = intent.getStringExtra("com.nortaLin.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshItem();
                            break;
                        default:
                            // Ignore
                            break;
                    }
                }
            }
        }
    }

    /**
     * Updates the controls from the playback service's broadcasts; every broadcast is ignored
     * while the service is not on this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            boolean keepUpdating = isPlayingPlaylist();

            if (!keepUpdating) {
                return;
            }

            if ("com.nortaLin.broadcast.STATE_CHANGED".equals(action)) {
                // Status Changed
                String state = intent.getStringExtra("com.nortaLin.extra.STATE");
                int restorePlayerType = intent.getIntExtra("com.nortaLin.extra.PLAYER_TYPE", 0);

                // Preparing shows the title and pause button with zero progress; Stopped resets
                // progress, shows play and clears a real title; Playing restarts position polling;
                // Paused shows play and starts the blinking time. Every state change then redraws
                // the rows.
                AudioService.State status = AudioService.State.valueOf(state);
                switch (status) {
                    case Preparing:
                        // Reset play controls until the first track starts playing
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // Clear position
                        resetProgress();
                        updatePlayButtons(false);
                        stopTimeBlink();

                        // The title is cleared only when it is a real track title, so the no_track
                        // text stays as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Clear out per-track info
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshControls(); // Restart refresh thread as needed
                        updatePlayButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.nortaLin.broadcast.POSITION_CHANGED".equals(action)) {
                // Position Changed
                if (seekBar != null) {
                    // The position uses the same units as the seek bar's maximum, which
                    // refreshControls sets from the service's duration.
                    int seekPos = intent.getIntExtra("com.nortaLin.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormat.format(seekPos));
                }
            } else if ("com.nortaLin.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String selectedText = intent.getStringExtra("com.nortaLin.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Example: while the service is stopped and a real
                // title is shown, new text yields an empty title instead.
                if (selectedText == null || selectedText.length() == 0) {
                    selectedText = getString(R.string.no_track);
                }
                else {
                    // Clear out per-track info if the service is currently stopped
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        selectedText = "";
                    }
                }
                setTrackTitle(selectedText);
            } else if ("com.nortaLin.broadcast.TRACK_CHANGED".equals(action)) {
                // Track Changed
            } else if ("com.nortaLin.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title slot, so statusText holds them and they survive
                // recreation.
                String errorMsg = intent.getStringExtra("com.nortaLin.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be a ServiceBinder; the service is read from its
            // serviceRef, and the checks below allow for that read giving null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            serviceBound = true;

            refreshControls();

            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    if (audioService.getState() == AudioService.State.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            // Copy current playlist if there is one
            if (playlist != null && audioService != null) {
                // A non-empty service list that matches this one replaces the local list, so both
                // share one object and the adapter shows it; an empty or missing service list gets
                // this one instead; a different non-empty list leaves both as they are.
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0)
                {
                    if (playlist.matches(svcPlaylist)) {
                        // Replace with service's playlist
                        playlist = svcPlaylist;

                        audioService.errorCount = 0;
                        audioService.setContinuePlayback(false);

                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setContinuePlayback(false);
                }

                // Auto-play request comes after the service is connected
                if (autoPlayIndex >= 0) {
                    // Auto-play is consumed here only if refreshList did not already do so; an
                    // explicit index wins over the pending track-0 request.
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1; // Reset so we don't replay next time
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Update icons to show current status
            updateShuffleIcon(getShuffleMode());
            // Both icons are redrawn from getShuffleMode and getRepeatMode now that the service
            // can also supply the modes.
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            // changeCache and mergeAndDeleteCache with the activity's own cache file run before
            // the sync task starts, so the sync reads the cache as those calls leave it.
            audioCacheService.changeCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio592225_cache.dat");
            // A new task is created per connection; onStop cancels it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio592225.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheMonitor = null;
        }
    };

    /**
     * Each tick flips the current time label between visible and invisible; it is started only for
     * a paused session of this playlist.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Make the Current Time Label either appear or disappear
            if (currentTimeView != null) {
                if (timeBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    private boolean timeBlinkOn = false;

    /**
     * Only stops when the label view is known; after stopping, the label is forced visible so it
     * is not left hidden mid-blink.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE); // Make sure it is visible again
            }
        }
    }

    /**
     * Created with the looper of the thread constructing the activity, the main thread, so posted
     * runnables run where views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second; it schedules itself again only while playing, so pausing or
     * stopping ends the loop. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            // Refresh the current progress
            AudioService svc = audioService;
            if (svc != null) {
                if (seekBar != null) {
                    int pos = svc.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (svc.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }};

    /**
     * Re-reads the seek bar on each call and returns if the layout has none.
     */
    private void refreshControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // Called by onStart, the service connection and playback state changes
        AudioService svc = audioService;
        // With the service on this playlist, the bar follows the loaded track: max from the
        // duration, title when none or no_track is shown, position and total time with -1 shown as
        // 0:00, and polling while playing.
        if (svc != null && isPlayingPlaylist()) {
            seekBar.setEnabled(true);

            if (svc.isTrackLoaded()) {
                seekBar.setMax(svc.getDuration());

                // Set the track title if not already set
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(svc.getNowPlayingText());
                }

                // Set the current position
                int seekPos = svc.getPosition();
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormat.format(seekPos));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                // Set the total time
                int duration = svc.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormat.format(duration));
                }
                else {
                    setTotalTime("0:00");
                }

                // Keep refreshing position if media is playing
                if (svc.isPlaying()) {
                    seekBar.postDelayed(progressRunnable,1000);
                }
            }
            else {
                // Clear position
                seekBar.setProgress(0);
            }

            // Only user drags seek, and only when the service plays this playlist; the label
            // follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Set the current position
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormat.format(progress));
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Make sure this gets called when the state of playing changes
            updatePlayButtons(svc.isPlaying());
        }
        else {
            // Otherwise everything is reset to the idle look with no_track, and all rows are
            // redrawn since none is playing any more.
            seekBar.setEnabled(false);
            // Clear position
            seekBar.setProgress(0);

            updatePlayButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");

            setTrackTitle(getString(R.string.no_track));

            stopTimeBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                // Mark all views for row update
                adapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * The parameter is passed as the maximum age of the saved file; the manager answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter leading to expandPlaylist.
     */
    private void loadPlaylist(long minLoadedAge) {
        // Load the Playlist
        Intent intent = new Intent("com.nortaLin.Audio592225.PlaylistManager.action.LOAD", null, this, Audio592225_PlaylistManager.class);
        intent.putExtra("com.nortaLin.PlaylistManager.extra.FILENAME", "Audio592225_playlist.json");
        intent.putExtra("com.nortaLin.PlaylistManager.extra.MAX_AGE_MILLISECS", minLoadedAge);
        startService(intent);
    }

    /**
     * The manager's static slot is set to this playlist before the SAVE intent starts, and the
     * same file name is used as for loading.
     */
    private void savePlaylist() {
        // Save the Playlist
        Intent intent = new Intent("com.nortaLin.Audio592225.PlaylistManager.action.SAVE", null, this, Audio592225_PlaylistManager.class);
        intent.putExtra("com.nortaLin.PlaylistManager.extra.FILENAME", "Audio592225_playlist.json");
        Audio592225_PlaylistManager.setCurrentPlaylist(playlist); // Set the playlist to save
        startService(intent);
    }

    private void updatePlayButtons(final boolean playing) {
        // The pause button shows only when playing and the service is on this playlist; in every
        // other case play shows. Example: playing true but the service on another list gives the
        // play button.
        boolean playingPlaylist = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SHUFFLE keeps the current drawable and only switches to primaryColor; SEQUENTIAL and
            // anything else set the shuffle drawable with secondaryColor.
            switch (shuffleMode) { // Map to icons
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeat) {
        // Update UI
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // ONE_TRACK uses the repeat-one drawable, the others the plain repeat drawable; OFF
            // and unknown modes use secondaryColor, ONE_TRACK and ALL_TRACKS primaryColor.
            switch (repeat) { // Map to icons
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The second setColorFilter call below replaces this one, so the icon ends
                    // tinted with primaryColor.
                    indicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // One Toast is created lazily and reused; each call sets new text and shows it again,
            // and null or empty text shows nothing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    // At the time the label is updated, we load the label if it is null
    private void setTotalTime(String normalizedTime) {
        // Labels are looked up on first use and kept afterwards.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(normalizedTime);
        }
    }

    private void setCurrentTime(String normalizedTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(normalizedTime);
        }
    }

    private void setTrackTitle(String normalizedText) {
        // statusText is set even when the view is missing, so the text is still saved in
        // onSaveInstanceState.
        statusText = normalizedText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(normalizedText);
        }
    }


    /**
     * These static helpers let other classes in the package reset the track-info fields of a given
     * activity.
     */
    static void clearShowTask(Audio592225 a) {
        a.trackInfoTask = null;
    }

    static void resetTrackInfoScroll(Audio592225 a) {
        a.trackInfoScrollY = 0;
    }

    static void clearPendingItem(Audio592225 a) {
        a.pendingTrackItem = null;
    }
}
