/*
 * Runs as an Android service that keeps an in-memory AudioCacheMap of audio items keyed by source
 * URI, and drives four worker services: FileDownloader fetches files, AudioCacheSaver and
 * AudioCacheLoader write and read the map under a named cache file, and AudioCacheUpdater records
 * a download in a cache file other than the current one. Requests arrive as start commands or as
 * direct calls through the binder. The four workers reply by local broadcast, and the inner
 * receivers handle those replies by updating item status, the pending-download set and the
 * in-flight file names, then send AudioCache broadcasts on to listeners. A static registry shares
 * maps by cache file name. Change and save timestamps decide whether a save is due, and a counter
 * of active downloads keeps the service in the foreground until the last one ends, when changed
 * state is saved.
 */
package com.nortaLin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements TrackInfoTask {

  /**
   * Static, so it is shared by every instance in the process and maps outlive a destroyed service.
   * It is keyed by cache file name and created lazily by registerCacheMap as a ConcurrentHashMap.
   * startSaver registers the map here before starting the saver, whose intent carries only the
   * file name.
   */
  private static Map<String, AudioCacheMap> cacheRegistry = null;

  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  /**
   * Name of the cache file the active map belongs to; empty until selectCache sets it. It is the
   * fallback name for SAVE_CACHE and LOAD_CACHE, and it is sent with each download so replies can
   * be matched to the cache that asked.
   */
  private String currentFileName = "";
  /**
   * Name of the save in flight, or empty when none is. startSaver will not start a second save for
   * the same name, and the saver receiver acts only on replies that carry this name.
   */
  private String savingFileName;
  /**
   * Name of the load in flight, or empty when none is. It is used the same way by startLoader and
   * the loader receiver.
   */
  private String loadingFileName;
  /**
   * When non-empty, a load for this name starts once the running save ends, whether it was SAVED,
   * CANCELLED or ERROR. startLoader clears it when it starts that same name.
   */
  private String pendingFileName = "";
  /**
   * URIs handed to the downloader whose reply has not yet been handled. It is null rather than
   * empty when there are none. A second downloadFile call for a URI in this set returns true
   * without queueing or counting again.
   */
  private Set<String> pendingDownloads;
  /**
   * When non-null, receives each status change after the STATUS_CHANGE broadcast has been sent.
   */
  private TrackInfoTask.StatusListener externalStatusListener;
  private AudioCacheMap cacheMap;
  LocalBroadcastManager localBroadcastManager;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * isSaveNeeded compares lastChangeTime with lastSaveTime, which markSaved sets from
   * saveStartTime. For example, a save starts at 2000 and finishes at 2600, and an item changes at
   * 2500: lastSaveTime becomes 2000, and 2500 > 2000 keeps a save due.
   */
  private long lastChangeTime;
  private long lastSaveTime;
  private long saveStartTime;
  /**
   * Counts downloads that hold the foreground notification. showForegroundNotification raises it,
   * and finishDownload lowers it, clamped at zero.
   */
  private int activeDownloads;

  @Override
  public void onCreate() {
    super.onCreate();

    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    // From API 26, notifications must be posted to an existing channel. This creates
    // "audio_cache", the id used by getNotificationBuilder, at low importance, hidden on the lock
    // screen, with no badge, lights or vibration.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }

    // A new instance starts with no map. The EMPTY sentinel is also replaced, so the service
    // always holds a real map of the default size that reports file deletions to deleteCallback.
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
      cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
    }

    // Hooking the status listener makes each item status change mark the cache as changed and be
    // broadcast.
    cacheMap.statusListener = internalStatusListener;

    // Each receiver is registered only with the LocalBroadcastManager, so it hears only broadcasts
    // sent inside this process. Each filter adds the DEFAULT category, matching the category the
    // senders set. onDestroy unregisters each receiver and sets it back to null.
    if (downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.nortaLin.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.nortaLin.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.nortaLin.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.nortaLin.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.nortaLin.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        localBroadcastManager.registerReceiver(downloaderReceiver, filter);
      }
    }

    if (saverReceiver == null) {
      IntentFilter filter = new IntentFilter("com.nortaLin.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.nortaLin.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.nortaLin.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        localBroadcastManager.registerReceiver(saverReceiver, filter);
        // No save is in flight when the service is created.
        savingFileName = "";
      }
    }

    if (loaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.nortaLin.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.nortaLin.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.nortaLin.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.nortaLin.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        localBroadcastManager.registerReceiver(loaderReceiver, filter);
        loadingFileName = "";
      }
    }

    if (updaterReceiver == null) {
      IntentFilter filter = new IntentFilter("com.nortaLin.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.nortaLin.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.nortaLin.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        localBroadcastManager.registerReceiver(updaterReceiver, filter);
      }
    }
  }

  /**
   * Dispatches on the action; START and SET_ITEM do nothing beyond starting the service.
   * START_NOT_STICKY means Android will not recreate the service on its own after killing it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    if (action.equals("com.nortaLin.AudioCache.action.START")) {

    } else if (action.equals("com.nortaLin.AudioCache.action.SAVE_CACHE")) {
      String fileName = intent.getStringExtra("com.nortaLin.extra.FILENAME");
      // A missing or empty FILENAME falls back to the current cache name. If both are empty,
      // startSaver's guard turns the request into a no-op.
      if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
        fileName = currentFileName;
      }
      // With ONLY_IF_CHANGED set, the save is skipped unless an item changed after the last
      // completed save started.
      boolean onlyIfChanged = intent.getBooleanExtra("com.nortaLin.extra.ONLY_IF_CHANGED", false);
      if (!onlyIfChanged || isSaveNeeded()) {
        saveCacheFile(fileName);
      }
    } else if (action.equals("com.nortaLin.AudioCache.action.LOAD_CACHE")) {
      String fileName = intent.getStringExtra("com.nortaLin.extra.FILENAME");
      if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
        fileName = currentFileName;
      }
      // startLoader ignores the request if a load for the same name is already running.
      startLoader(fileName);
    } else if (action.equals("com.nortaLin.AudioCache.action.SET_ITEM")) {

    } else if (action.equals("com.nortaLin.AudioCache.action.DOWNLOAD")) {
      String fromURI = intent.getStringExtra("com.nortaLin.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.nortaLin.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.nortaLin.extra.AUTOPLAY", false);
      // The optional PendingIntent is sent once the file is ready, whether it was already cached
      // or has just been downloaded.
      PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.nortaLin.extra.AUTOPLAY_INTENT");
      downloadFile(fromURI, overwrite, autoplay, autoplayIntent);
    } else if (action.equals("com.nortaLin.AudioCache.action.DELETE")) {
      String fromURI = intent.getStringExtra("com.nortaLin.extra.FROM_URI");
      // The boolean result is dropped here; the outcome reaches listeners through the DELETED or
      // ERROR broadcasts.
      deleteCachedFile(fromURI);
    }
    return START_NOT_STICKY;
  }

  /**
   * Each call raises activeDownloads, and each must be matched by exactly one finishDownload.
   * Otherwise the foreground notification outlives the downloads or is removed while one is still
   * running. All calls use the same notification id, so repeated calls update a single
   * notification.
   */
  private void showForegroundNotification(Notification notification) {
    activeDownloads++;
    startForeground(R.id.audio_download_notification, notification);
  }

  /**
   * Called from onDestroy and when the last download finishes; it saves under the current name
   * only when isSaveNeeded says so.
   */
  private void saveIfChanged() {
    if (isSaveNeeded()) {
      startSaver(currentFileName, cacheMap);
    }
  }

  private void saveCacheFile(String fileName) {
    startSaver(fileName, cacheMap);
  }

  /**
   * Starts a save only when there is a non-empty name and a map, and no save for that same name is
   * already running. The start time is recorded here, not on completion, so that markSaved treats
   * changes made during the save as unsaved. The saver is started with startForegroundService.
   */
  private void startSaver(String fileName, AudioCacheMap m) {
    if (fileName != null && fileName.length() > 0 && m != null && !fileName.equals(savingFileName)) {
      Intent intent = new Intent(this, AudioCacheSaver.class);
      registerCacheMap(fileName, m);
      intent.putExtra("com.nortaLin.extra.FILENAME", fileName);
      savingFileName = fileName;
      saveStartTime = System.currentTimeMillis();
      ContextCompat.startForegroundService(this, intent);
    }
  }

  /**
   * Starts AudioCacheLoader for the name with a plain startService. The reply comes back to
   * AudioCacheLoaderReceiver.
   */
  final void startLoader(String fileName) {
    // Same guard for loads. loadingFileName is cleared on CANCELLED, FILE_NOT_FOUND, ERROR and
    // LOADED.
    if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.nortaLin.extra.FILENAME", fileName);
      loadingFileName = fileName;
      startService(intent);
      if (fileName.equals(pendingFileName)) {
        pendingFileName = "";
      }
    }
  }

  /**
   * An empty or null name is ignored. A null map removes the entry for that name; otherwise the
   * map replaces any map already stored under it.
   */
  public static void registerCacheMap(String fileName, AudioCacheMap m) {
    if (fileName != null && fileName.length() > 0) {
      if (cacheRegistry == null) {
        cacheRegistry = new ConcurrentHashMap<>();
      }
      if (cacheRegistry != null) {
        if (m != null) {
          cacheRegistry.put(fileName, m);
        } else {
          cacheRegistry.remove(fileName);
        }
      }
    }
  }

  /**
   * Returns null for a null or empty name, or before anything has been registered.
   */
  public static AudioCacheMap findCacheMap(String fileName) {
    return (fileName != null && fileName.length() > 0 && cacheRegistry != null) ? cacheRegistry.get(fileName) : null;
  }

  /**
   * Asks the loader to read another cache file with MERGE_AND_DELETE set; the LOADED reply is
   * finished by finishMergeAndDelete. fileName must be non-null. Nothing is started for an empty
   * name, the current name, or a name already recorded as not found in preferences.
   */
  public final void mergeAndDeleteCache(String fileName) {
    if (fileName.length() > 0 && !isFileNotFound(this, fileName) && !fileName.equals(currentFileName)) {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.nortaLin.extra.FILENAME", fileName);
      intent.putExtra("com.nortaLin.extra.MERGE_AND_DELETE", true);
      startService(intent);
    }
  }

  /**
   * The current map is registered again under its name before the save, so it can still be found
   * by name after changeCache switches to another map.
   */
  private void saveCurrentCache() {
    registerCacheMap(currentFileName, cacheMap);
    saveCacheFile(currentFileName);
  }

  /**
   * If no map is registered under the name, a new empty map becomes current, is registered, and a
   * load is started. Its LOADED reply calls this method again, and that call finds the registered
   * map. If a map is registered, it is reused with this service's listeners attached. When load is
   * true and it differs from the current map, merge is called on it with the outgoing map before
   * the switch.
   */
  private void selectCache(String fileName, boolean load) {
    AudioCacheMap m = findCacheMap(fileName);
    if (m == null) {
      m = new AudioCacheMap(defaultCacheSize(), deleteCallback);
      m.statusListener = internalStatusListener;
      cacheMap = m;
      registerCacheMap(fileName, m);
      startLoader(fileName);
    } else {
      m.deleteListener = deleteCallback;
      m.statusListener = internalStatusListener;
      if (load && cacheMap != null && m != cacheMap ) {
        m.merge(cacheMap);
      }
      cacheMap = m;
    }
    currentFileName = fileName;
  }

  /**
   * fileName must be non-null. Cases: the same name as now does nothing. With a current name set,
   * the current map is saved first, then the new one is selected without merge. With a map but no
   * current name, selectCache(name, true) calls merge on a registered map with the current map.
   * For example, current "a" and changeCache("b") save "a" and then select "b" with load false.
   */
  public final void changeCache(String fileName) {
    if (fileName.length() > 0) {
      if (cacheMap != null) {
        if (fileName.equals(currentFileName)) {
          return;
        } else if (currentFileName != null && currentFileName.length() > 0) {
          saveCurrentCache();
        } else {
          selectCache(fileName, true);
          return;
        }
      }
      selectCache(fileName, false);
    }
  }

  /**
   * Both times start at zero, so no save is due until the first change.
   */
  private boolean isSaveNeeded() {
    return lastChangeTime > lastSaveTime;
  }

  /**
   * ArraySet ignores duplicates, so the DOWNLOADING reply adding the URI again has no effect.
   */
  private void addPendingDownload(String fromURI) {
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<>();
    }
    pendingDownloads.add(fromURI);
  }

  final boolean isPendingDownload(String fromURI) {
    return (pendingDownloads != null && fromURI != null && pendingDownloads.contains(fromURI));
  }

  /**
   * Queues the URI with no overwrite, no autoplay and no autoplay intent.
   */
  public final boolean queueDownload(String fromURI) {
    return downloadFile(fromURI, false, false, null);
  }

  /**
   * Built once and reused, so PROGRESS replies only change the text and the progress bar. It posts
   * to the "audio_cache" channel created in onCreate.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {

      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
              .setContentTitle(getString(R.string.status_downloading)).setCategory(Notification.CATEGORY_SERVICE)
              .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("")
              .setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
    }
    return notificationBuilder;
  }

  public final boolean downloadFile(String fromURI, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

    // A URI that is already pending returns true before the counter is raised, so no
    // finishDownload is owed.
    if (isPendingDownload(fromURI)) {
      return true;
    }

    // The counter is raised before any checks. Each path below either calls finishDownload itself
    // or leaves the URI pending, and the downloader or updater reply for that URI then calls it.
    showForegroundNotification(getNotificationBuilder().setContentText("").build());

    if (cacheMap != null && fromURI != null && fromURI.length() > 0) {
      // A cached item whose file is still on disk is reported as READY and ALREADY_IN_CACHE, and
      // no download starts. If the file is gone from disk, the code falls through and downloads it
      // again.
      if (!overwrite && cacheMap.isCached(fromURI)) {
        String toPath = cacheMap.getFilePath(fromURI);
        File f = new File(toPath);
        if (f.exists()) {
          cacheMap.setStatus(fromURI, CacheItem.Status.READY);
          broadcastAlreadyInCache(fromURI, toPath);
          if (autoplay) {
            sendAutoplay(autoplayIntent);
          }
          finishDownload();
          return true;
        }
      }
      // With caching disabled nothing is queued, and the method returns false after ending the
      // counted download.
      if (CacheSettings.isCacheEnabled()) {
        cacheMap.setStatus(fromURI, CacheItem.Status.QUEUED);
        File directory = new File(cacheMap.getDirectory());
        // mkdirs creates the cache directory and any missing parents.
        directory.mkdirs();
        // The new path is stored in the map, and the stored value is read back for TO_PATH.
        String toPath = cacheMap.createFilePath(fromURI);
        cacheMap.setFilePath(fromURI, toPath);
        Intent fileDownloaderIntent = new Intent(this, FileDownloader.class);
        fileDownloaderIntent.putExtra("com.nortaLin.extra.FROM_URI", fromURI);
        fileDownloaderIntent.putExtra("com.nortaLin.extra.TO_PATH", cacheMap.getFilePath(fromURI));
        fileDownloaderIntent.putExtra("com.nortaLin.extra.ACCEPT_HEADER", "audio/*");
        fileDownloaderIntent.putExtra("com.nortaLin.extra.AUTOPLAY", autoplay);
        // The reply echoes this name, which lets FileDownloaderReceiver tell whether the download
        // belongs to the current cache, even after changeCache has switched away.
        fileDownloaderIntent.putExtra("com.nortaLin.extra.AUDIO_CACHE_FILENAME", currentFileName);
        fileDownloaderIntent.putExtra("com.nortaLin.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
          fileDownloaderIntent.putExtra("com.nortaLin.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        fileDownloaderIntent.putExtra("com.nortaLin.extra.OVERWRITE", false);
        ArrayList<String> mimeTypes = new ArrayList<>();
        mimeTypes.add("text/html");
        fileDownloaderIntent.putStringArrayListExtra("com.nortaLin.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
        startService(fileDownloaderIntent);
        // Marked pending only after the downloader has been started, so repeated requests for the
        // URI return early.
        addPendingDownload(fromURI);
        return true;
      }
    }
    // Nothing was queued, so the download counted above ends here.
    finishDownload();
    return false;
  }

  /** Plays the downloaded track through the screen's autoplay intent, when it gave one. */
  private static void sendAutoplay(PendingIntent autoplayIntent) {
    if (autoplayIntent != null) {
      try {
        autoplayIntent.send();
      } catch (PendingIntent.CanceledException exc) {
        // do nothing
      }
    }
  }

  /**
   * Only QUEUED or DOWNLOADING items are cancelled; the request goes to the downloader as a CANCEL
   * action. The downloader's CANCELLED reply sets the status and ends the counted download.
   */
  public final void cancelDownload(String fromURI) {
    if (cacheMap != null && fromURI != null && fromURI.length() > 0) {
      CacheItem.Status status = cacheMap.getStatus(fromURI);
      if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
        Intent fileDownloaderIntent = new Intent("com.nortaLin.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        fileDownloaderIntent.putExtra("com.nortaLin.extra.FROM_URI", fromURI);
        fileDownloaderIntent.putExtra("com.nortaLin.extra.TIMESTAMP", System.currentTimeMillis());
        fileDownloaderIntent.putExtra("com.nortaLin.extra.AUDIO_CACHE_FILENAME", currentFileName);
        startService(fileDownloaderIntent);
      }
    }
  }

  /**
   * Returns true whenever the cached item is found, even when it has no path or the asynchronous
   * delete later fails. Returns false when there is no map, the URI is empty, caching is disabled,
   * or the item is not cached. When the file is already missing, the item is reset to not
   * downloaded and READY without any broadcast.
   */
  public final boolean deleteCachedFile(final String fromURI) {
    if (cacheMap != null && fromURI != null && fromURI.length() > 0 && CacheSettings.isCacheEnabled()) {
      if (cacheMap.isCached(fromURI)) {
        final String filePath = cacheMap.getFilePath(fromURI);
        if (filePath != null && filePath.length() > 0) {
          File f = new File(filePath);
          if (f.exists()) {
            // FileDeleteTask deletes asynchronously. On success the item is reset and DELETED is
            // broadcast; on failure an ERROR with a message naming the path is broadcast.
            new FileDeleteTask(new FileDeleteTask.Listener() {
              @Override
              public void onFinished(boolean ok) {
                if (ok) {
                  cacheMap.setDownloaded(fromURI, false);
                  cacheMap.setStatus(fromURI, CacheItem.Status.READY);
                  broadcastDeleted(fromURI, filePath);
                } else {
                  broadcastErrorMessage(fromURI, getString(R.string.unable_to_delete_file, filePath));
                }
              }
            }).execute(filePath);
          } else {
            cacheMap.setDownloaded(fromURI, false);
            cacheMap.setStatus(fromURI, CacheItem.Status.READY);
          }
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Given to every map this service creates or adopts. It turns deletions reported by the map
   * itself into DELETED or ERROR broadcasts.
   */
  private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
    @Override
    public void onFileDeleted(String fromURI, String filePath, boolean ok) {
      if (ok) {
        broadcastDeleted(fromURI, filePath);
      } else {
        broadcastErrorMessage(fromURI, getString(R.string.unable_to_delete_file, filePath));
      }
    }
  };

  /**
   * This accessor and those below fall back to an empty value, false or a no-op when there is no
   * map. That is the case after onDestroy has cleared it.
   */
  public final String getCacheDirectory() {
    return (cacheMap != null) ? cacheMap.getDirectory() : "";
  }

  public final CacheItem getCacheItem(String fromURI) {
    return (cacheMap != null) ? cacheMap.getItem(fromURI) : CacheItem.empty();
  }

  public final boolean isTrackedItem(String fromURI) {
    return (cacheMap != null) ? cacheMap.hasItem(fromURI) : false;
  }

  public final boolean hasCachedItem(String fromURI) {
    return (cacheMap != null) ? cacheMap.isCached(fromURI) : false;
  }

  public final void setItemFlag(String fromURI, boolean flag) {
    if (cacheMap != null) {
      cacheMap.setDownloaded(fromURI, flag);
    }
  }

  public final void setItemSize(String fromURI, int fileSize) {
    if (cacheMap != null) {
      cacheMap.setSize(fromURI, fileSize);
    }
  }

  public final void setItemState(String fromURI, CacheItem.Status status) {
    if (cacheMap != null) {
      cacheMap.setStatus(fromURI, status);
    }
  }

  public final void setItemStateAndSize(String fromURI, int fileSize, CacheItem.Status status) {
    if (cacheMap != null) {
      cacheMap.setSizeAndStatus(fromURI, fileSize, status);
    }
  }

  public final String getItemFilePath(String fromURI) {
    return (cacheMap != null) ? cacheMap.getFilePath(fromURI) : "";
  }

  public final String getItemTempPath(String fromURI) {
    return (cacheMap != null) ? cacheMap.getTempPath(fromURI) : "";
  }

  /**
   * Each status change counts as a change for isSaveNeeded. It is broadcast as STATUS_CHANGE with
   * the status name in STATUS and the URI in FILE, then forwarded to the external listener.
   */
  private TrackInfoTask.StatusListener internalStatusListener = new TrackInfoTask.StatusListener() {
    @Override
    public void onStatusChanged(String fromURI, CacheItem.Status status) {
      markChanged();
      Intent intent = new Intent();
      intent.setAction("com.nortaLin.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.nortaLin.extra.STATUS", status.name());
      intent.putExtra("com.nortaLin.extra.FILE", fromURI);
      localBroadcastManager.sendBroadcast(intent);
      if (externalStatusListener != null) {
        externalStatusListener.onStatusChanged(fromURI, status);
      }
    }
  };

  /**
   * The receivers are removed first, so late worker replies no longer reach this instance.
   * saveIfChanged must run before cacheMap is cleared, because startSaver needs the map. The
   * listeners are detached because the map can live on in the static registry and would otherwise
   * call back into this destroyed service.
   */
  @Override
  public void onDestroy() {
    if (downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFileName = "";
    }
    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
    }
    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    saveIfChanged();
    if (cacheMap != null) {
      cacheMap.statusListener = null;
      cacheMap.deleteListener = null;
    }
    cacheMap = null;
    super.onDestroy();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  /**
   * A new binder wrapping this service is returned for each bind.
   */
  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<>(this);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true makes Android call onRebind, rather than onBind, when clients bind again
    // later.
    return true;
  }

  /**
   * Handles FileDownloader replies. A reply is acted on when its AUDIO_CACHE_FILENAME is the
   * current cache, or when the current map tracks the URI. finishDownload is called only for
   * downloads this instance counted: those for the current cache or still in pendingDownloads.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean forCurrentFile = false;
      String fileName = intent.getStringExtra("com.nortaLin.extra.AUDIO_CACHE_FILENAME");
      if (fileName != null && fileName.equals(currentFileName)) {
        forCurrentFile = true;
      }

      if ("com.nortaLin.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

        String fromURI = intent.getStringExtra("com.nortaLin.extra.FROM_URI");
        if (fromURI != null && fromURI.length() > 0 && (forCurrentFile || cacheMap.hasItem(fromURI))) {
          String toPath = intent.getStringExtra("com.nortaLin.extra.TO_PATH");
          cacheMap.setStatus(fromURI, CacheItem.Status.DOWNLOADING);
          // The URI is normally pending already from downloadFile, and the set ignores the
          // duplicate.
          addPendingDownload(fromURI);
          broadcastDownloading(fromURI, toPath);
        }

      } else if ("com.nortaLin.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

        String fromURI = intent.getStringExtra("com.nortaLin.extra.FROM_URI");
        if (fromURI != null && fromURI.length() > 0) {
          if (forCurrentFile || cacheMap.hasItem(fromURI)) {
            boolean done = false;
            String toPath = intent.getStringExtra("com.nortaLin.extra.TO_PATH");
            cacheMap.setDownloaded(fromURI, true);
            cacheMap.setStatus(fromURI, CacheItem.Status.DOWNLOADED);
            if (intent.getBooleanExtra("com.nortaLin.extra.AUTOPLAY", false)) {
              sendAutoplay((PendingIntent) intent.getParcelableExtra("com.nortaLin.extra.AUTOPLAY_INTENT"));
            }
            // Pending membership must be checked before removePendingDownload runs on the next
            // line; once the URI is removed, isPendingDownload would return false and the counted
            // download would never be finished.
            if (forCurrentFile || isPendingDownload(fromURI)) {
              done = true;
            }
            removePendingDownload(fromURI);
            broadcastDownloaded(fromURI, toPath);
            if (done) {
              finishDownload();
            }
          }
          // A download recorded under another cache file is handed to AudioCacheUpdater for that
          // file. startUpdater does nothing if the reply carried no cache name or no path.
          if (!forCurrentFile) {
            String toPath = intent.getStringExtra("com.nortaLin.extra.TO_PATH");
            startUpdater(fileName, fromURI, toPath, intent);
          }
        }

      } else if ("com.nortaLin.FileDownloader.broadcast.PROGRESS".equals(action)) {

        String fromURI = intent.getStringExtra("com.nortaLin.extra.FROM_URI");
        if (fromURI != null && fromURI.length() > 0 && (forCurrentFile || cacheMap.hasItem(fromURI))) {
          long progressBytes = intent.getLongExtra("com.nortaLin.extra.PROGRESS_BYTES", 0);
          long totalBytes = intent.getLongExtra("com.nortaLin.extra.TOTAL_BYTES", 0);
          String downloadName = "";
          String toPath = intent.getStringExtra("com.nortaLin.extra.TO_PATH");
          if (toPath != null) {
            // The notification shows only the last path segment, such as "song.mp3".
            downloadName = fileNameOf(toPath);
          }
          Notification note = getNotificationBuilder().setContentText(downloadName)
              .setProgress((int) totalBytes, (int) progressBytes, false).build();
          notificationManager.notify(R.id.audio_download_notification, note);
        }

      } else if ("com.nortaLin.FileDownloader.broadcast.CANCELLED".equals(action)) {

        String fromURI = intent.getStringExtra("com.nortaLin.extra.FROM_URI");
        if (fromURI != null && fromURI.length() > 0 && (forCurrentFile || cacheMap.hasItem(fromURI))) {
          // The item is marked CANCELLED for any matching reply, but the counter drops only for a
          // counted download.
          cacheMap.setStatus(fromURI, CacheItem.Status.CANCELLED);
          if (forCurrentFile || isPendingDownload(fromURI)) {
            removePendingDownload(fromURI);
            finishDownload();
          }
        }
      } else if ("com.nortaLin.FileDownloader.broadcast.ERROR".equals(action)) {

        String fromURI = intent.getStringExtra("com.nortaLin.extra.FROM_URI");
        if (fromURI != null && fromURI.length() > 0 && (forCurrentFile || cacheMap.hasItem(fromURI))) {
          cacheMap.setStatus(fromURI, CacheItem.Status.ERROR);
          // Any message text is sent on in the ERROR_MESSAGE extra, with the URI in FILE. Without
          // one, a plain error broadcast with an empty FILE is sent.
          String errorMessage = intent.getStringExtra("com.nortaLin.extra.ERROR_MESSAGE");
          if (errorMessage != null && errorMessage.length() > 0) {
            broadcastErrorMessage(fromURI, errorMessage);
          } else {
            broadcastError();
          }
          if (forCurrentFile || isPendingDownload(fromURI)) {
            removePendingDownload(fromURI);
            finishDownload();
          }
        }
      }
    }
  }

  /**
   * Handles AudioCacheLoader replies. Merge-and-delete loads never set loadingFileName, so their
   * replies are handled apart from ordinary loads and leave it untouched.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.nortaLin.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String fileName = intent.getStringExtra("com.nortaLin.extra.FILENAME");
        if (fileName != null && fileName.length() > 0) {
          if (intent.getBooleanExtra("com.nortaLin.extra.MERGE_AND_DELETE", false)) {
            // On success, another cache has been merged into the current one, so the change is
            // marked for saving and LOADED is broadcast under the merged file's name.
            if (finishMergeAndDelete(fileName)) {
              markChanged();
              broadcastLoaded(fileName);
            }
            return;
          }
          // A LOADED reply for a name that is no longer current is dropped; it only ends the load.
          if (fileName.equals(currentFileName)) {
            // load is true, so a registered map that differs from the current one gets merge
            // called with the current map before it becomes current.
            selectCache(fileName, true);
            if (fileName.equals(pendingFileName)) {
              pendingFileName = "";
            }
            markChanged();
            broadcastLoaded(fileName);
            loadingFileName = "";
          } else if (fileName.equals(loadingFileName)) {
            loadingFileName = "";
          }
        }
      } else if ("com.nortaLin.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String fileName = intent.getStringExtra("com.nortaLin.extra.FILENAME");
        if (fileName != null && fileName.equals(loadingFileName)) {
          broadcastCancelled(fileName);
          loadingFileName = "";
        }
      } else if ("com.nortaLin.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String fileName = intent.getStringExtra("com.nortaLin.extra.FILENAME");
        if (intent.getBooleanExtra("com.nortaLin.extra.MERGE_AND_DELETE", false)) {
          // The missing file is remembered in preferences, so mergeAndDeleteCache will not ask for
          // it again.
          markFileNotFound(AudioCacheService.this, fileName);
          return;
        }
        if (fileName != null && fileName.equals(loadingFileName)) {
          broadcastError();
          loadingFileName = "";
        }
      } else if ("com.nortaLin.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String fileName = intent.getStringExtra("com.nortaLin.extra.FILENAME");
        // A failed merge-and-delete load is dropped without any broadcast.
        if (intent.getBooleanExtra("com.nortaLin.extra.MERGE_AND_DELETE", false)) {
          return;
        }
        if (fileName != null && fileName.equals(loadingFileName)) {
          broadcastError();
          loadingFileName = "";
        }
      }
    }
  }

  /**
   * Handles AudioCacheSaver replies that match the save in flight. SAVED, CANCELLED and ERROR each
   * clear savingFileName and start a pending load. Only SAVED advances lastSaveTime, so after a
   * cancel or an error isSaveNeeded stays true and a later save can retry.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.nortaLin.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String fileName = intent.getStringExtra("com.nortaLin.extra.FILENAME");
        if (fileName != null && fileName.equals(savingFileName)) {
          markSaved();
          Intent savedIntent = new Intent();
          savedIntent.setAction("com.nortaLin.AudioCache.broadcast.SAVED");
          savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          savedIntent.putExtra("com.nortaLin.extra.FILENAME", fileName);
          localBroadcastManager.sendBroadcast(savedIntent);
          savingFileName = "";
          if (pendingFileName != null && pendingFileName.length() > 0) {
            startLoader(pendingFileName);
            pendingFileName = "";
          }
        }
      } else if ("com.nortaLin.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String fileName = intent.getStringExtra("com.nortaLin.extra.FILENAME");
        if (fileName != null && fileName.equals(savingFileName)) {
          broadcastCancelled(fileName);
          savingFileName = "";
          if (pendingFileName != null && pendingFileName.length() > 0) {
            startLoader(pendingFileName);
            pendingFileName = "";
          }
        }
      } else if ("com.nortaLin.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String fileName = intent.getStringExtra("com.nortaLin.extra.FILENAME");
        if (fileName != null && fileName.equals(savingFileName)) {
          broadcastError();
          savingFileName = "";
          if (pendingFileName != null && pendingFileName.length() > 0) {
            startLoader(pendingFileName);
            pendingFileName = "";
          }
        }
      }
    }
  }

  /**
   * Handles AudioCacheUpdater replies keyed by the KEY extra that startUpdater set. SAVED always
   * broadcasts DOWNLOADED and sends autoplay if requested. It calls finishDownload only for a
   * pending URI. CANCELLED and ERROR just end a pending download, with no broadcast.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.nortaLin.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String fromURI = intent.getStringExtra("com.nortaLin.extra.KEY");
        if (fromURI != null && fromURI.length() > 0) {
          String toPath = intent.getStringExtra("com.nortaLin.extra.PATH");
          if (intent.getBooleanExtra("com.nortaLin.extra.AUTOPLAY", false)) {
            sendAutoplay((PendingIntent) intent.getParcelableExtra("com.nortaLin.extra.AUTOPLAY_INTENT"));
          }
          if (isPendingDownload(fromURI)) {
            removePendingDownload(fromURI);
            broadcastDownloaded(fromURI, toPath);
            finishDownload();
          } else {
            broadcastDownloaded(fromURI, toPath);
          }
        }
      } else if ("com.nortaLin.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String fromURI = intent.getStringExtra("com.nortaLin.extra.KEY");
        if (fromURI != null && fromURI.length() > 0 && isPendingDownload(fromURI)) {
          removePendingDownload(fromURI);
          finishDownload();
        }
      } else if ("com.nortaLin.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String fromURI = intent.getStringExtra("com.nortaLin.extra.KEY");
        if (fromURI != null && fromURI.length() > 0 && isPendingDownload(fromURI)) {
          removePendingDownload(fromURI);
          finishDownload();
        }
      }
    }
  }

  /**
   * Each broadcast helper sends through the LocalBroadcastManager with the DEFAULT category, so
   * only receivers in this process see it.
   */
  final void broadcastDownloaded(String fromURI, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.nortaLin.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.nortaLin.extra.FROM_URI", fromURI);
    intent.putExtra("com.nortaLin.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(intent);
  }

  private void broadcastDownloading(String fromURI, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.nortaLin.AudioCache.broadcast.DOWNLOADING");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.nortaLin.extra.FROM_URI", fromURI);
    intent.putExtra("com.nortaLin.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(intent);
  }

  private void broadcastAlreadyInCache(String fromURI, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.nortaLin.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.nortaLin.extra.FROM_URI", fromURI);
    intent.putExtra("com.nortaLin.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastLoaded(String fileName) {
    Intent intent = new Intent();
    intent.setAction("com.nortaLin.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.nortaLin.extra.FILENAME", fileName);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastCancelled(String fileName) {
    Intent intent = new Intent();
    intent.setAction("com.nortaLin.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.nortaLin.extra.FILENAME", fileName);
    localBroadcastManager.sendBroadcast(intent);
  }


  final void broadcastDeleted(String fromURI, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.nortaLin.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.nortaLin.extra.FROM_URI", fromURI);
    intent.putExtra("com.nortaLin.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Sends an ERROR with FILE set to empty and no ERROR_MESSAGE, for failures that carry no text.
   */
  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.nortaLin.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.nortaLin.extra.FILE", "");
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Sends an ERROR with the URI in FILE and the message text in ERROR_MESSAGE.
   */
  final void broadcastErrorMessage(String fromURI, String errorMessage) {
    Intent intent = new Intent();
    intent.setAction("com.nortaLin.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.nortaLin.extra.ERROR_MESSAGE", errorMessage);
    intent.putExtra("com.nortaLin.extra.FILE", fromURI);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Records the name under the key "notfound_" plus the file name, in the private preferences file
   * "AudioCacheService". apply writes the value in the background.
   */
  private static void markFileNotFound(Context context, String fileName) {
    if (fileName != null && fileName.length() > 0) {
      SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (sp != null) {
        SharedPreferences.Editor editor = sp.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + fileName, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Returns false for a null or empty name, or when nothing has been recorded for it.
   */
  private static boolean isFileNotFound(Context context, String fileName) {
    boolean notFound = false;
    if (fileName != null && fileName.length() > 0) {
      SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (sp != null) {
        notFound = sp.getBoolean("notfound_" + fileName, false);
      }
    }
    return notFound;
  }

  private void markChanged() {
    // Wall-clock milliseconds, compared by isSaveNeeded with the start time of the last completed
    // save.
    lastChangeTime = System.currentTimeMillis();
  }

  private void markSaved() {
    // A change made while the save ran is later than its start, so it is saved again.
    lastSaveTime = saveStartTime;
  }

  /**
   * Example: the current cache is "a" and "b" has been merged. merge is called on the map
   * registered as "b" with the map for "a". That map becomes current and is registered under "a".
   * The "b" file in app storage is deleted asynchronously, marked not found, and dropped from the
   * registry. Returns false for the current name or when no map is registered under the name.
   */
  private boolean finishMergeAndDelete(String fileName) {
    if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
      AudioCacheMap m = findCacheMap(fileName);
      if (m != null) {
        if (m != null) {
          m.deleteListener = deleteCallback;
          m.statusListener = internalStatusListener;
          if (m != cacheMap && cacheMap != null) {
            m.merge(cacheMap);
          }
          cacheMap = m;
          registerCacheMap(currentFileName, cacheMap);
        }
        // getFileStreamPath resolves the name inside the app's private files directory.
        File f = getFileStreamPath(fileName);
        String filePath = f.getAbsolutePath();
        if (f.exists()) {
          new FileDeleteTask(new FileDeleteTask.Listener() {
            @Override
            public void onFinished(boolean ok) {
              // the result of removing the merged cache file is ignored
            }
          }).execute(filePath);
        }
        markFileNotFound(this, fileName);
        if (fileName != null && fileName.length() > 0 && cacheRegistry != null) {
          cacheRegistry.remove(fileName);
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Size argument passed to every new AudioCacheMap this service creates.
   */
  static int defaultCacheSize() {
    return 1024;
  }

  /**
   * The set is dropped once empty, so isPendingDownload then returns false through its null check.
   */
  private void removePendingDownload(String fromURI) {
    if (pendingDownloads != null) {
      pendingDownloads.remove(fromURI);
      if (pendingDownloads.isEmpty()) {
        pendingDownloads = null;
      }
    }
  }

  /**
   * Example: two downloads raise the count to 2. The first to finish leaves it at 1, so the
   * notification stays. The second brings it to 0, which saves any changes and removes the
   * notification with stopForeground(true). The clamp keeps an extra call from driving the count
   * below zero.
   */
  private void finishDownload() {
    activeDownloads--;
    if (activeDownloads <= 0) {
      activeDownloads = 0;
      saveIfChanged();
      stopForeground(true);
    }
  }

  /**
   * Does nothing unless the cache name, URI and path are all non-empty. The reply's extras are
   * copied first, so AUTOPLAY and AUTOPLAY_INTENT reach the updater; the updater receiver reads
   * them again from its SAVED reply. AUDIO_CACHE_FILENAME, KEY and PATH are then set on top of the
   * copied extras.
   */
  private void startUpdater(String fileName, String fromURI, String toPath, Intent intent) {
    if (fileName != null && !fileName.isEmpty() && fromURI != null && !fromURI.isEmpty() && toPath != null && !toPath.isEmpty()) {
      Intent updaterIntent = new Intent("com.nortaLin.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
      if (intent != null) {
        updaterIntent.putExtras(intent.getExtras());
      }
      updaterIntent.putExtra("com.nortaLin.extra.AUDIO_CACHE_FILENAME", fileName);
      updaterIntent.putExtra("com.nortaLin.extra.KEY", fromURI);
      updaterIntent.putExtra("com.nortaLin.extra.PATH", toPath);
      ContextCompat.startForegroundService(this, updaterIntent);
    }
  }

  /**
   * Returns the part after the last '/', or after the last '\\' if there is no '/'.
   * "/data/x/song.mp3" gives "song.mp3". A path with neither separator is returned whole, and null
   * gives an empty string.
   */
  private static String fileNameOf(String path) {
    if (path == null) {
      return "";
    }
    int index = path.lastIndexOf('/');
    if (index < 0) {
      index = path.lastIndexOf('\\');
    }
    if (index >= 0) {
      return path.substring(index + 1);
    }
    return path;
  }

}
