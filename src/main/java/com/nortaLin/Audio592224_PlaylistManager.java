/*
 * Runs playlist loading, expansion and saving as queued jobs on an IntentService worker thread,
 * one intent at a time, and reports each outcome through local broadcasts. The static current
 * playlist is the hand-off between jobs: a successful load or expansion sets it, and expansion and
 * saving read it, so an expansion needs a load or setCurrentPlaylist first. Each status change is
 * kept both in a volatile field and in private shared preferences, so other components can poll it
 * through the static getStatus helpers. A cancel intent is acted on at once in onStartCommand on
 * the main thread by flagging the loader and expander the worker is using. The worker checks those
 * flags after its blocking call returns.
 */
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

public class Audio592224_PlaylistManager extends IntentService {

    /** HANDY TIDBIT: this class can only deal with one playlist at a time. */
    private static Playlist currentPlaylist;

    /**
     * Read on the main thread by onDestroy while the worker thread writes it, hence volatile; it
     * stays UNKNOWN until the first job sets it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced on each expansion and kept afterwards, so a later cancel or onDestroy acts on the
     * most recent expander.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Replaced by each load and each save; onStartCommand and onDestroy cancel through its state
     * field.
     */
    private volatile Playlist.PlaylistLoader playlistStore;

    /**
     * Set only by a cancel intent and never cleared, so once set, every later load and expansion
     * handled by this service instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Set in onCreate, before any intent reaches onHandleIntent, so the broadcast helpers always
     * find it set.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio592224_PlaylistManager() {
        super("Audio592224_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the store is left alone so a save can complete; otherwise a store
        // that is still loading or saving is marked cancelled.
        if (    (status != PlaylistStatus.SAVING)
                && (playlistStore != null)
                && (playlistStore.isLoading() || playlistStore.isSaving()) ) {
            playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        // The expander is cancelled only if it is still running or pending.
        if (    (playlistExpander != null)
                && (playlistExpander.isRunning() || playlistExpander.isPending()) ) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Handled here on the main thread because onHandleIntent only sees an intent after the
        // current job ends; the intent still goes to super and later reaches onHandleIntent, which
        // ignores it.
        if (    (intent != null)
                && (ACTION_CANCEL.equals(intent.getAction())) ) {

            cancelled = true;

            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // Stopping the service leads to onDestroy, which repeats the cancellation on whatever
            // is still active.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the one-day default applies; a value of 0 or less
                // accepts a file of any age.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                final Playlist playlist;

                // A null or empty filename never reaches the loader; status becomes ERROR_LOADING,
                // and the error broadcast has no filename extra when the name is null.
                if ( (filename == null) || ("".equals(filename)) ) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {

                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked before the null result, so a cancelled load
                    // broadcasts ACTION_ERROR with CANCELLED_LOADING rather than
                    // ACTION_LOAD_FAILED.
                    if (    cancelled
                            || ((playlistStore != null) && playlistStore.isCancelled())
                            || ((playlistExpander != null) && playlistExpander.isCancelled()) ) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist == null) {

                        final Intent result = new Intent();
                        result.setAction(ACTION_LOAD_FAILED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries STALE, NOT_FOUND or ERROR_LOADING.
                        result.putExtra(EXTRA_STATUS, status.name());
                        result.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(result);

                    } else {

                        if (playlist != null) {

                            final Intent result = new Intent();
                            result.setAction(ACTION_LOAD_DONE);
                            result.addCategory(Intent.CATEGORY_DEFAULT);

                            // The loaded playlist becomes current before ACTION_LOAD_DONE is sent,
                            // so receivers can fetch it with getCurrentPlaylist.
                            setCurrentPlaylist(playlist);

                            result.putExtra(EXTRA_FILENAME, filename);
                            result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(result);
                        }
                    }

                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                final String filename;
                final boolean saveOnDone;

                Playlist playlist = null;
                Playlist unexpanded = getCurrentPlaylist();
                // The id is taken now so that error broadcasts after a failed or cancelled
                // expansion can still name the playlist.
                final String playlistId = (unexpanded == null) ? null : unexpanded.id;

                if (unexpanded == null) {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                } else {

                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final Resources resources;

                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs EXTRA_SAVE_ON_DONE set to true and a filename
                    // other than the empty string; without the extra it is off.
                    saveOnDone = ( (! "".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_ON_DONE, false) );

                    // A cancel that arrived before this point ends the job before any expander is
                    // built, and the error broadcast names the playlist by id.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpanded.id);
                        return;

                    } else if (    (unexpanded == null)
                                || ((resources = getResources()) == null) ) {

                        // No resources: reported as an expansion error below.

                    } else {
                        // The expander starts from the unexpanded playlist's id and title and is
                        // then given its description, version, category and extras, so the
                        // expanded playlist keeps them.
                        playlistExpander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.title);

                        if (playlistExpander != null) {
                            // The four arrays come from the resource ids in the intent and are
                            // passed to expand in the order files, titles, descriptions, track
                            // types.
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            playlistExpander.description = unexpanded.description;
                            playlistExpander.version = unexpanded.version;
                            playlistExpander.category = unexpanded.category;
                            playlistExpander.extras = unexpanded.extras;

                            playlist = playlistExpander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                        }
                    }

                    // Cancellation is checked first, so a playlist built by a cancelled expander
                    // is dropped and never made current.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (playlist == null) {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);

                    } else {

                        setStatus(PlaylistStatus.EXPANDED);
                        // Notified with the expanded playlist, before the current playlist is
                        // replaced.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {

                            final Intent result = new Intent();
                            result.setAction(ACTION_EXPAND_DONE);
                            result.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the unexpanded one as current before
                            // ACTION_EXPAND_DONE goes out.
                            setCurrentPlaylist(playlist);

                            result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(result);
                        }

                        if (saveOnDone) {
                            // The save runs on the same worker thread straight after the
                            // expansion, moves status from EXPANDED to SAVING and then SAVED or
                            // ERROR_SAVING, and sends its own broadcast.
                            savePlaylist(playlist, filename);
                        }
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {

                // Cancelling is handled in onStartCommand().

            }
        }
    }

    /**
     * Returns null when the load is cancelled, has failed, is stale, is not found or hits an
     * IOException. Each of these sets a status, ERROR_LOADING for hasFailed().
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;

        // A fresh loader for each load, stored in the field so a cancel on the main thread can
        // reach it while load blocks.
        playlistStore = new Playlist.PlaylistLoader();

        if (playlistStore != null) {

            try {
                // The time is read before the load, so the load's own duration does not count
                // towards the age.
                final long currentTimeMillis = System.currentTimeMillis();
                playlistStore.load(this, filename);

                // A cancelled load sets no status here, leaving LOADING for onHandleIntent to
                // replace with CANCELLED_LOADING.
                if ( (playlistStore.isCancelled()) || (playlistStore.hasFailed()) ) {
                    // Cancelled or failed: no playlist to return.
                    if (playlistStore.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }

                } else {
                    final long age = currentTimeMillis - playlistStore.timestamp;

                    // Worked example: with maxAgeMillis 500 and a timestamp 1000 ms before the
                    // read time, age is 1000, which exceeds 500, so STALE; a timestamp after the
                    // read time gives a negative age, which is also STALE.
                    if ( (maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)) ) {

                        setStatus(PlaylistStatus.STALE);

                    } else {

                        playlist = playlistStore.createPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent makes it
                        // current and broadcasts ACTION_LOAD_DONE.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }

            } catch (final FileNotFoundException fileNotFound) {

                // FileNotFoundException is a subclass of IOException and is caught first, so a
                // missing file reports NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (final IOException ex) {

                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);

            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean done;

        // A null playlist or a null or empty filename skips the store and ends with ERROR_SAVING
        // and an error broadcast.
        if (    (playlist == null)
                || (filename == null)
                || ("".equals(filename)) ) {

            done = false;

        } else {
            // SAVING is set again here because this method is also reached from the expand path,
            // where status was EXPANDED.
            setStatus(PlaylistStatus.SAVING);

            // The store is built around the playlist and kept in the field; onDestroy leaves it
            // running while status is SAVING, but a cancel intent still marks it cancelled.
            playlistStore = new Playlist.PlaylistLoader(playlist);

            if (playlistStore == null) {
                return;
            }

            try {
                playlistStore.save(this, filename);
                done = true;

            } catch (final IOException ex) {
                ex.printStackTrace();
                done = false;
            }
        }

        if (done) {

            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);

        } else {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        }
    }

    /**
     * broadcastError reads this field, so callers set the status before broadcasting an error.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(SHAREDPREFS_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(SHAREDPREFS_PLAYLISTMANAGER, Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the caller goes on
                // to broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Reads the stored status, not the field, so it works from any component with a context and
     * still returns the last status after the service has stopped; it gives UNKNOWN when nothing
     * was stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = contextWrapper.getSharedPreferences(SHAREDPREFS_PLAYLISTMANAGER, Context.MODE_PRIVATE);

        if (    (prefs != null)
                && (prefs.contains(SHAREDPREFS_STATUS)) ) {

            status = PlaylistStatus.valueOf(
                                prefs.getString(
                                    SHAREDPREFS_STATUS,
                                    PlaylistStatus.UNKNOWN.name() ) );
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        // These helpers see only the last stored status, so isLoadingOrExpanding turns false as
        // soon as a job sets any result or error status.
        return ( (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) );
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return ( (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING) );
    }

    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio592224_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // The max age of 0 turns the staleness check off, unlike the one-day default used when the
        // extra is missing.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();

        intent.setAction(ACTION_SAVE_DONE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Null arguments are left out of the intent, so receivers must allow for a missing filename or
     * playlist id; the status extra is always present.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();

        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every action and broadcast name above starts with this prefix, so other classes can use it
     * to build filters for them.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static final String PACKAGE = "com.nortaLin.Audio592224";
    static final String ACTION_PREFIX = PACKAGE + ".PlaylistManager.";

    static final String ACTION_LOAD =         ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND =       ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE =         ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL =       ACTION_PREFIX + "action.CANCEL";
    
    static final String ACTION_LOAD_DONE =   ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String ACTION_LOAD_FAILED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_EXPAND_DONE =    ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_SAVE_DONE = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR =       ACTION_PREFIX + "broadcast.ERROR";
    
    static final String EXTRA_FILENAME =          "com.nortaLin.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.nortaLin.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS =            "com.nortaLin.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID =       "com.nortaLin.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID =        "com.nortaLin.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =       "com.nortaLin.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.nortaLin.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =  "com.nortaLin.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_ON_DONE =      "com.nortaLin.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the preference file that holds the status under SHAREDPREFS_STATUS; putStatus and
     * getStatus both open it.
     */
    static final String SHAREDPREFS_PLAYLISTMANAGER = PACKAGE + ".PlaylistManager";
    static final String SHAREDPREFS_STATUS =          "STATUS";

    static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;  // 86400 seconds is one day.
}
