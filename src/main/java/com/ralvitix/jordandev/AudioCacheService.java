/*
 * Runs an Android service that holds the audio cache map in use and drives separate worker
 * services that download, save, load and update cache files, then turns their local broadcasts
 * into its own AudioCache broadcasts. Public methods and onStartCommand actions start work by
 * sending intents, and four inner receivers registered in onCreate take the results and update
 * shared state: currentCache and currentFileName, the saving and loading names that match results
 * to requests, the pendingDownloads set and the activeDownloads count that keeps the service in
 * the foreground. Each download started by downloadFile raises the count and each matched result
 * lowers it; at zero the cache is saved if lastUpdateTime is newer than lastSaveTime, and the
 * foreground notification is removed. Maps are also kept in a static registry keyed by cache file
 * name. onCreate must run before any broadcast is sent, because it sets the broadcast manager and
 * attaches the status listener.
 */
package com.ralvitix.jordandev;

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

/**
 * The CacheController methods below delegate to currentCache and return a neutral default ("" ,
 * false or CacheItem.empty()) when there is no current map, which is the case after onDestroy.
 */
public class AudioCacheService extends Service
    implements CacheController
{
    /**
     * Handles AudioCacheLoader results. A LOADED result changes currentCache only for a merge
     * request or for the current file name; CANCELLED, FILE_NOT_FOUND and ERROR are relayed only
     * when their file name equals loadingFileName, so a result for a load that is no longer in
     * flight is dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean loaded = "com.ralvitix.jordandev.AudioCacheLoader.broadcast.LOADED".equals(action);
            // Assigned only in the ERROR branch, where it is compared with loadingFileName.
            String errorFileName = null;
            if (loaded)
            {
                String fileName = intent.getStringExtra("com.ralvitix.jordandev.extra.FILENAME");
                if (fileName != null && fileName.length() > 0)
                {
                    // With MERGE_AND_DELETE the loaded file is folded into the cache in use and
                    // then removed, instead of replacing the current cache.
                    if (intent.getBooleanExtra("com.ralvitix.jordandev.extra.MERGE_AND_DELETE", false))
                    {
                        // Merge the loaded cache with the current one, then drop the loaded cache file
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName))
                        {
                            // The loaded map is looked up in the static registry by its file name;
                            // if nothing is registered under it, the merge is skipped and the
                            // method ends at the final return.
                            AudioCacheMap loadedCache = AudioCacheService.findCache(fileName);
                            if (loadedCache != null)
                            {
                                // Rebinding both listeners makes deletes and status changes on the
                                // adopted map report through this service, like a map chosen by
                                // selectCache.
                                loadedCache.deleteListener = deleteCallback;
                                loadedCache.statusListener = statusCallback;
                                // The loaded map absorbs the entries of the current one and then
                                // becomes current. The merge is skipped when both are the same
                                // object or there is no current map, so an entry is never merged
                                // into itself.
                                if (loadedCache != currentCache && currentCache != null)
                                    loadedCache.merge(currentCache);
                                currentCache = loadedCache;
                                // The merged map is registered under currentFileName, not under
                                // the loaded name, so findCache(currentFileName) returns it; the
                                // loaded name's entry is removed from the registry a few steps
                                // later.
                                AudioCacheService.registerCache(currentFileName, currentCache);
                                File file = getFileStreamPath(fileName);
                                String absolutePath = file.getAbsolutePath();
                                // The loaded file is deleted in the background, and the delete
                                // result is ignored, so a failed delete sends no broadcast.
                                if (file.exists())
                                    (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean deleted)
                                        {
                                        }
                                    })).execute(absolutePath);
                                // Writes "notfound_" plus the loaded name as true into the
                                // service's preferences, the same flag a FILE_NOT_FOUND result for
                                // a merge request writes.
                                AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && caches != null)
                                    caches.remove(fileName);
                                // Moving lastUpdateTime past lastSaveTime marks the merged map as
                                // unsaved, so the next saveIfChanged writes it; for example
                                // lastSaveTime 1000 and lastUpdateTime 2000 gives 2000 > 1000,
                                // true.
                                lastUpdateTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                                return;
                            }
                        }
                    } else
                    if (fileName.equals(currentFileName))
                    {
                        // loadingFileName still equals fileName here, so if selectCache finds no
                        // registered map and calls loadCache, that call returns at once instead of
                        // starting a second load of the same file.
                        selectCache(fileName, true);
                        if (fileName.equals(pendingFileName))
                            pendingFileName = "";
                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // loadingFileName is cleared here once the load is handled, and below for a
                        // load of a file that is not current, so it can be loaded again.
                        loadingFileName = "";
                        return;
                    } else
                    if (fileName.equals(loadingFileName))
                        loadingFileName = "";
                }
                // Any other LOADED result, such as one with an empty name or for a file that is
                // neither current nor loading, is ignored here.
                return;
            } else
            {
                // A load cancel is relayed with its file name and frees loadingFileName so the
                // same file can be requested again.
                if ("com.ralvitix.jordandev.AudioCacheLoader.broadcast.CANCELLED".equals(action))
                {
                    String fileName = intent.getStringExtra("com.ralvitix.jordandev.extra.FILENAME");
                    if (fileName != null && fileName.equals(loadingFileName))
                    {
                        broadcastCancelled(fileName);
                        loadingFileName = "";
                        return;
                    }
                } else
                {
                    // For a merge request a missing file is only flagged in preferences and
                    // nothing is broadcast; for an ordinary load that is in flight it is relayed
                    // as a generic error with an empty FILE.
                    if ("com.ralvitix.jordandev.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
                    {
                        String fileName = intent.getStringExtra("com.ralvitix.jordandev.extra.FILENAME");
                        if (intent.getBooleanExtra("com.ralvitix.jordandev.extra.MERGE_AND_DELETE", false))
                        {
                            AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                            return;
                        } else
                        {
                            if (fileName != null && fileName.equals(loadingFileName))
                            {
                                broadcastError();
                                loadingFileName = "";
                                return;
                            }
                        }
                    } else
                    {
                        // Errors of merge requests are dropped without a broadcast; an error for
                        // the load in flight is relayed as a generic error and frees
                        // loadingFileName.
                        if ("com.ralvitix.jordandev.AudioCacheLoader.broadcast.ERROR".equals(action))
                        {
                            errorFileName = intent.getStringExtra("com.ralvitix.jordandev.extra.FILENAME");
                            if (!intent.getBooleanExtra("com.ralvitix.jordandev.extra.MERGE_AND_DELETE", false) && errorFileName != null && errorFileName.equals(loadingFileName))
                            {
                                broadcastError();
                                loadingFileName = "";
                                return;
                            }
                        }
                    }
                }
            }
        }

        public AudioCacheLoaderReceiver()
        {
            super();
        }
    }

    /**
     * Handles AudioCacheSaver results. Each of the three outcomes counts only when its file name
     * equals savingFileName, and each clears savingFileName, because startSaving refuses a save of
     * the name held there; each then starts any load that is waiting in pendingFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean saved = "com.ralvitix.jordandev.AudioCacheSaver.broadcast.SAVED".equals(action);
            String fileName = null;
            if (saved)
            {
                fileName = intent.getStringExtra("com.ralvitix.jordandev.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))
                {
                    // lastSaveTime is the time the save started, echoed back by the saver, so a
                    // change made while it ran still counts as unsaved in hasUnsavedChanges().
                    lastSaveTime = intent.getLongExtra("com.ralvitix.jordandev.extra.TIMESTAMP", 0L);
                    // The save result is relayed to listeners under this service's own SAVED
                    // action with the same file name.
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.ralvitix.jordandev.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.ralvitix.jordandev.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(broadcast);
                    savingFileName = "";
                    // A load held in pendingFileName starts only after the save of the same
                    // service finishes, so a load does not overlap a save; the name is cleared
                    // once started.
                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else
            if ("com.ralvitix.jordandev.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                fileName = intent.getStringExtra("com.ralvitix.jordandev.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))
                {
                    // A save cancel is relayed with the file name; lastSaveTime is left as it was,
                    // so the changes stay marked as unsaved.
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else
            if ("com.ralvitix.jordandev.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                fileName = intent.getStringExtra("com.ralvitix.jordandev.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))
                {
                    // A failed save is relayed as a generic error with an empty FILE, and
                    // lastSaveTime is not moved.
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }

        public AudioCacheSaverReceiver()
        {
            super();
        }

    }

    /**
     * Handles results of AudioCacheUpdater, which records a finished download into a cache file
     * other than the current one; the download is handed to it by FileDownloaderReceiver. KEY
     * holds the downloaded URI and PATH the saved file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ralvitix.jordandev.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.ralvitix.jordandev.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.ralvitix.jordandev.extra.PATH");
                    // The autoplay PendingIntent travels along with the download extras; send
                    // throws CanceledException when that PendingIntent has been cancelled, and
                    // that case is ignored so the bookkeeping below still runs.
                    if (intent.getBooleanExtra("com.ralvitix.jordandev.extra.AUTOPLAY", false))
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.ralvitix.jordandev.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ignored) { }
                    }
                    // Only a key still in pendingDownloads lowers activeDownloads; for any other
                    // key the result is just relayed as DOWNLOADED.
                    if (isPendingDownload(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            // The set is set to null when it empties, so isPendingDownload answers
                            // false without a lookup and addPendingDownload creates a new set next
                            // time.
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        // Clamped at zero, then the cache is saved if changed and the foreground
                        // notification removed. For example two started downloads give 2; the
                        // first result leaves 1 and nothing happens, the second reaches 0 and
                        // triggers the save.
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else
                    {
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }
            // An updater cancel is not relayed; it only releases the pending download and the
            // count.
            if ("com.ralvitix.jordandev.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.ralvitix.jordandev.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
            // An updater error is not relayed either; like a cancel it only releases the pending
            // download and the count.
            if ("com.ralvitix.jordandev.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.ralvitix.jordandev.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }

        public AudioCacheUpdaterReceiver()
        {
            super();
        }

    }

    /**
     * Handles FileDownloader broadcasts. isCurrentCache is true when the download was tagged with
     * the current cache file name; a download tagged with another file is still handled here when
     * the current map holds its URI, and a finished one of those is also forwarded to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.ralvitix.jordandev.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache = false;
            if (cacheFileName != null)
                isCurrentCache = cacheFileName.equals(currentFileName);
            if ("com.ralvitix.jordandev.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String uri = intent.getStringExtra("com.ralvitix.jordandev.extra.FROM_URI");
                // A download that has begun sets the item to DOWNLOADING and is relayed with its
                // target path. Adding it to the set has no effect if downloadFile already added
                // it, and activeDownloads is not raised here.
                if (uri != null && uri.length() > 0 && (isCurrentCache || currentCache.contains(uri)))
                {
                    String toPath = intent.getStringExtra("com.ralvitix.jordandev.extra.TO_PATH");
                    currentCache.setStatus(uri, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(uri);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.ralvitix.jordandev.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.ralvitix.jordandev.extra.FROM_URI", uri);
                    broadcast.putExtra("com.ralvitix.jordandev.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            // This is a separate if rather than an else if, but the actions differ, so at most one
            // of the two branches runs for one broadcast.
            if ("com.ralvitix.jordandev.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String uri = intent.getStringExtra("com.ralvitix.jordandev.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    if (isCurrentCache || currentCache.contains(uri))
                    {
                        String toPath = intent.getStringExtra("com.ralvitix.jordandev.extra.TO_PATH");
                        // The item is marked updated and DOWNLOADED; the autoplay PendingIntent,
                        // if any, is sent before the relay.
                        currentCache.setUpdated(uri, true);
                        currentCache.setStatus(uri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.ralvitix.jordandev.extra.AUTOPLAY", false))
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ralvitix.jordandev.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ignored) { }
                        }
                        // wasActive is read before the URI leaves pendingDownloads, since after
                        // the removal isPendingDownload would always answer false and the count
                        // would not be lowered.
                        boolean wasActive;
                        if (isCurrentCache || isPendingDownload(uri))
                            wasActive = true;
                        else
                            wasActive = false;
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        // The DOWNLOADED relay goes out before the count is lowered, so listeners
                        // hear of the file before a possible save and foreground stop.
                        broadcastDownloaded(uri, toPath);
                        if (wasActive)
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // The download belongs to another cache file, so let the updater record it there
                    if (!isCurrentCache)
                    {
                        // This branch also runs after the one above when the current map holds the
                        // URI but the download was tagged with another cache file, so that file is
                        // updated as well.
                        String toPath = intent.getStringExtra("com.ralvitix.jordandev.extra.TO_PATH");
                        if (cacheFileName != null && cacheFileName.length() > 0 && uri != null && uri.length() > 0 && toPath != null && toPath.length() > 0)
                        {
                            // All downloader extras are copied into the updater intent, then the
                            // cache name, KEY and PATH are set explicitly; the updater's outcome
                            // returns through AudioCacheUpdaterReceiver.
                            Intent updateIntent = new Intent("com.ralvitix.jordandev.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.ralvitix.jordandev.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updateIntent.putExtra("com.ralvitix.jordandev.extra.KEY", uri);
                            updateIntent.putExtra("com.ralvitix.jordandev.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                            return;
                        }
                    }
                }
            } else
            {
                // Progress only updates the foreground notification; the cache map and the
                // broadcasts are left untouched.
                if ("com.ralvitix.jordandev.FileDownloader.broadcast.PROGRESS".equals(action))
                {
                    String uri = intent.getStringExtra("com.ralvitix.jordandev.extra.FROM_URI");
                    if (uri != null && uri.length() > 0 && (isCurrentCache || currentCache.contains(uri)))
                    {
                        long progressBytes = intent.getLongExtra("com.ralvitix.jordandev.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.ralvitix.jordandev.extra.TOTAL_BYTES", 0L);
                        String toPath = intent.getStringExtra("com.ralvitix.jordandev.extra.TO_PATH");
                        String displayName = "";
                        // Only the part after the last separator is shown, trying '/' first and
                        // then '\\'. For example "/data/audio/song.mp3" shows "song.mp3",
                        // "C:\\x\\b.mp3" shows "b.mp3", and a path with no separator is shown
                        // whole.
                        if (toPath != null)
                        {
                            // Show only the file name part of the target path
                            int index = toPath.lastIndexOf('/');
                            if (index < 0)
                                index = toPath.lastIndexOf('\\');
                            if (index >= 0)
                                displayName = toPath.substring(index + 1);
                            else
                                displayName = toPath;
                        }
                        // The shared builder keeps its title, icon and flags, and notifying under
                        // the same id as startForeground replaces the foreground notification
                        // rather than adding a new one.
                        Notification notification = getNotificationBuilder().setContentText(displayName).setProgress((int)totalBytes, (int)progressBytes, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                        return;
                    }
                } else
                {
                    // A cancel sets the item to CANCELLED and is not relayed by this service; it
                    // lowers the count only for a current or pending download.
                    if ("com.ralvitix.jordandev.FileDownloader.broadcast.CANCELLED".equals(action))
                    {
                        String uri = intent.getStringExtra("com.ralvitix.jordandev.extra.FROM_URI");
                        if (uri != null && uri.length() > 0 && (isCurrentCache || currentCache.contains(uri)))
                        {
                            currentCache.setStatus(uri, CacheItem.Status.CANCELLED);
                            boolean wasActive;
                            if (isCurrentCache || isPendingDownload(uri))
                                wasActive = true;
                            else
                                wasActive = false;
                            if (wasActive)
                            {
                                if (pendingDownloads != null)
                                {
                                    pendingDownloads.remove(uri);
                                    if (pendingDownloads.isEmpty())
                                        pendingDownloads = null;
                                }
                                activeDownloads--;
                                if (activeDownloads <= 0)
                                {
                                    activeDownloads = 0;
                                    saveIfChanged();
                                    stopForeground(true);
                                }
                            }
                        }
                        return;
                    }
                    // An error with a message is relayed with that message and the URI in FILE;
                    // without a message a generic error with an empty FILE is sent instead.
                    if ("com.ralvitix.jordandev.FileDownloader.broadcast.ERROR".equals(action))
                    {
                        String uri = intent.getStringExtra("com.ralvitix.jordandev.extra.FROM_URI");
                        if (uri != null && uri.length() > 0 && (isCurrentCache || currentCache.contains(uri)))
                        {
                            currentCache.setStatus(uri, CacheItem.Status.ERROR);
                            String errorMessage = intent.getStringExtra("com.ralvitix.jordandev.extra.ERROR_MESSAGE");
                            if (errorMessage != null && errorMessage.length() > 0)
                            {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.ralvitix.jordandev.AudioCache.broadcast.ERROR");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcast.putExtra("com.ralvitix.jordandev.extra.ERROR_MESSAGE", errorMessage);
                                broadcast.putExtra("com.ralvitix.jordandev.extra.FILE", uri);
                                broadcastManager.sendBroadcast(broadcast);
                            } else
                            {
                                broadcastError();
                            }
                            boolean wasActive;
                            if (isCurrentCache || isPendingDownload(uri))
                                wasActive = true;
                            else
                                wasActive = false;
                            if (wasActive)
                            {
                                if (pendingDownloads != null)
                                {
                                    pendingDownloads.remove(uri);
                                    if (pendingDownloads.isEmpty())
                                        pendingDownloads = null;
                                }
                                activeDownloads--;
                                if (activeDownloads <= 0)
                                {
                                    activeDownloads = 0;
                                    saveIfChanged();
                                    stopForeground(true);
                                }
                            }
                        }
                    }
                }
            }
        }

        public FileDownloaderReceiver()
        {
            super();
        }

    }


    /**
     * Set in onCreate; every broadcast helper and statusCallback use it, so none of them may run
     * before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Called after the STATUS_CHANGE broadcast when it is not null.
     */
    private CacheController.StatusListener listener;
    /**
     * Name of the cache file currentCache belongs to; "" until selectCache runs. Downloads are
     * tagged with it, and results are matched against it.
     */
    String currentFileName = "";
    /**
     * File name of the save in flight, "" when none; it is null until onCreate registers the saver
     * receiver.
     */
    private String savingFileName;
    /**
     * File name of the load in flight, "" when none; loadCache refuses a second load of this name,
     * and the loader receiver relays results only for it.
     */
    private String loadingFileName;
    /**
     * File name of a load waiting for the running save to end; "" means none. A save result starts
     * it through loadCache.
     */
    private String pendingFileName = "";

    private AudioCacheUpdaterReceiver updaterReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Attached to each map that becomes current; a delete reported by the map is relayed as
     * DELETED, or as an error message that names the path.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String uri, String path, boolean deleted)
        {
            if (deleted)
            {
                broadcastDeleted(uri, path);
                return;
            } else
            {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                return;
            }
        }

    };
    /**
     * Map in use; package-private so the inner receivers can replace it. It is null after
     * onDestroy, and the public methods check for that.
     */
    AudioCacheMap currentCache;
    /**
     * Created in the constructor, after the first map, so that map only gets it in onCreate.
     */
    private CacheController.StatusListener statusCallback;
    /**
     * Static, so it outlives a service instance; created lazily as a ConcurrentHashMap and keyed
     * by cache file name through registerCache and findCache.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * URIs whose download this service is waiting on; null rather than empty when there are none.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    /**
     * Created once by getNotificationBuilder and reused, so progress updates keep the same title
     * and flags.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads started by downloadFile that have not reported a result; never below
     * zero.
     */
    private int activeDownloads;
    /**
     * Start time of the last save that finished, as echoed back by the saver; 0 until then.
     */
    private long lastSaveTime;
    /**
     * Time of the last change to the cache; 0 at first, so a fresh service has no unsaved changes
     * until a status change or a merge.
     */
    private long lastUpdateTime;

    /**
     * Runs before onCreate, so it only builds objects and uses no Context; the map created here
     * gets its status listener in onCreate.
     */
    public AudioCacheService()
    {
        currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        statusCallback = new CacheController.StatusListener() {
            @Override
            public final void onStatusChanged(String uri, CacheItem.Status status)
            {
                // Each status change reported through this callback marks the cache as changed, so
                // the next saveIfChanged writes it.
                lastUpdateTime = System.currentTimeMillis();
                Intent intent = new Intent();
                intent.setAction("com.ralvitix.jordandev.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.ralvitix.jordandev.extra.STATUS", status.name());
                intent.putExtra("com.ralvitix.jordandev.extra.FILE", uri);
                broadcastManager.sendBroadcast(intent);
                if (listener != null)
                    listener.onStatusChanged(uri, status);
            }

        };
    }

    /**
     * Like the other broadcast helpers, this builds a local intent with CATEGORY_DEFAULT, the
     * category that the filters in onCreate also add.
     */
    final void broadcastDownloaded(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.ralvitix.jordandev.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralvitix.jordandev.extra.FROM_URI", uri);
        intent.putExtra("com.ralvitix.jordandev.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by downloadFile when the URI is already cached and its file exists, instead of starting
     * a download.
     */
    private void broadcastAlreadyInCache(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.ralvitix.jordandev.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralvitix.jordandev.extra.FROM_URI", uri);
        intent.putExtra("com.ralvitix.jordandev.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.ralvitix.jordandev.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralvitix.jordandev.extra.FROM_URI", uri);
        intent.putExtra("com.ralvitix.jordandev.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action as broadcastErrorMessage but carries an empty FILE and no
     * ERROR_MESSAGE.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.ralvitix.jordandev.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralvitix.jordandev.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.ralvitix.jordandev.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralvitix.jordandev.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.ralvitix.jordandev.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.ralvitix.jordandev.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralvitix.jordandev.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.ralvitix.jordandev.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralvitix.jordandev.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Passed as the first argument to each new AudioCacheMap built by this service.
     */
    static int defaultCacheSize()
    {
        return 1024;
    }

    private void showForegroundNotification(Notification notification)
    {
        // Called once for each download that is started, so each result lowers the count once.
        // The notification id is the same each time, so one notification is replaced rather than
        // stacked.
        activeDownloads = 1 + activeDownloads;
        // Uses the same notification id that PROGRESS updates later notify under.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty name does nothing; a null cache removes the name's entry, and any other
     * cache replaces it.
     */
    public static void registerCache(String fileName, AudioCacheMap cache)
    {
        if (fileName != null && fileName.length() > 0)
        {
            if (caches == null)
                caches = new ConcurrentHashMap<>();
            if (caches != null)
            {
                if (cache != null)
                {
                    caches.put(fileName, cache);
                    return;
                }
                caches.remove(fileName);
            }
        }
    }

    /**
     * Writes "notfound_" plus the name as true into the "AudioCacheService" preferences; apply
     * returns without waiting for the write to reach disk. A null or empty name is ignored.
     */
    private static void markNotFound(Context context, String fileName)
    {
        if (fileName != null && fileName.length() > 0)
        {
            SharedPreferences sharedpreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedpreferences != null)
            {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Does nothing for an empty name, a null map or a name already being saved. The intent carries
     * only the name and the start time, so the map is registered under that name first.
     */
    private void startSaving(String fileName, AudioCacheMap cache)
    {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerCache(fileName, cache);
            intent.putExtra("com.ralvitix.jordandev.extra.FILENAME", fileName);
            // This start time comes back in the SAVED result and becomes lastSaveTime, so changes
            // made during the save stay unsaved.
            intent.putExtra("com.ralvitix.jordandev.extra.TIMESTAMP", System.currentTimeMillis());
            // Set before the saver starts, so a repeated request for the same name is refused
            // until a result clears it.
            savingFileName = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or for an
     * unknown name.
     */
    public static AudioCacheMap findCache(String fileName)
    {
        if (fileName != null && fileName.length() > 0 && caches != null)
            return caches.get(fileName);
        else
            return null;
    }

    // True when the cache changed after it was last saved
    private boolean hasUnsavedChanges()
    {
        return lastUpdateTime > lastSaveTime;
    }

    /**
     * The "audio_cache" channel is created in onCreate on Android O and newer; the builder is
     * ongoing, alerts only once and shows no time.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
            notificationBuilder = (new NotificationCompat.Builder(getApplicationContext(), "audio_cache")).setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * The set gets one entry per URI, so adding a URI that is already there changes nothing.
     */
    private void addPendingDownload(String uri)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(uri);
    }

    /**
     * Always saves currentCache, so saving under another name also registers the current map under
     * that name.
     */
    final void saveCache(String fileName)
    {
        startSaving(fileName, currentCache);
    }

    /**
     * The item setters change nothing when there is no current map.
     */
    public final void setItemProgress(String uri, int progress)
    {
        if (currentCache != null)
            currentCache.setProgress(uri, progress);
    }

    public final void setItemProgressAndState(String uri, int progress, CacheItem.Status status)
    {
        if (currentCache != null)
            currentCache.setProgressAndStatus(uri, progress, status);
    }

    public final void setItemState(String uri, CacheItem.Status status)
    {
        if (currentCache != null)
            currentCache.setStatus(uri, status);
    }

    /**
     * If no map is registered under the name, an empty one is created, registered and filled by
     * starting a load; otherwise the registered map is adopted and, when merge is true, takes in
     * the entries of the current map. currentFileName is set in both cases.
     */
    final void selectCache(String fileName, boolean merge)
    {
        AudioCacheMap cache = AudioCacheService.findCache(fileName);
        if (cache == null)
        {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            currentCache.statusListener = statusCallback;
            AudioCacheService.registerCache(fileName, currentCache);
            loadCache(fileName);
        } else
        {
            cache.deleteListener = deleteCallback;
            cache.statusListener = statusCallback;
            if (merge && currentCache != null && cache != currentCache)
                cache.merge(currentCache);
            currentCache = cache;
        }
        currentFileName = fileName;
    }

    /**
     * Returns true when the URI is already pending, already cached with an existing file, or its
     * download was started; false for a null or empty URI, no current map, or no network.
     */
    public final boolean downloadFile(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        if (isPendingDownload(uri))
            return true;
        if (currentCache != null && uri != null && uri.length() > 0)
        {
            // With overwrite the cache check is skipped and the file is downloaded again; without
            // it a cached entry whose file still exists ends the call.
            if (!overwrite && currentCache.isCached(uri))
            {
                String cachedPath = currentCache.getPath(uri);
                // A cached entry whose file is gone falls through to a fresh download.
                if ((new File(cachedPath)).exists())
                {
                    currentCache.setStatus(uri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(uri, cachedPath);
                    return true;
                }
            }
            if (NetworkChecker.isAvailable())
            {
                // The item is QUEUED and the cache directory created before the target name is
                // chosen and stored, so getPath then yields the download's target path.
                currentCache.setStatus(uri, CacheItem.Status.QUEUED);
                (new File(currentCache.getDirectory())).mkdirs();
                String fileName = currentCache.createFileName(uri);
                currentCache.setFileName(uri, fileName);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.ralvitix.jordandev.extra.FROM_URI", uri);
                intent.putExtra("com.ralvitix.jordandev.extra.TO_PATH", currentCache.getPath(uri));
                intent.putExtra("com.ralvitix.jordandev.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.ralvitix.jordandev.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.ralvitix.jordandev.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.ralvitix.jordandev.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.ralvitix.jordandev.extra.AUTOPLAY_INTENT", autoplayIntent);
                // The overwrite argument only decides whether the cache check above runs; the
                // downloader is always sent false.
                intent.putExtra("com.ralvitix.jordandev.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.ralvitix.jordandev.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                // The count is raised once here for each started download, matching the single
                // decrement each download result makes.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(intent);
                // Added after starting; the DOWNLOADING broadcast adds the same URI again without
                // effect.
                addPendingDownload(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * Ignores a null or empty name and a name already loading. loadingFileName is set before the
     * loader starts, so its results match it in the loader receiver.
     */
    final void loadCache(String fileName)
    {
        if (fileName == null || fileName.length() <= 0 || fileName.equals(loadingFileName))
        {
            return;
        } else
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.ralvitix.jordandev.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(pendingFileName))
                pendingFileName = "";
            return;
        }
    }

    /**
     * False for a null URI or when no downloads are pending.
     */
    final boolean isPendingDownload(String uri)
    {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Same as downloadFile without overwrite, autoplay or an autoplay intent.
     */
    public final boolean queueDownload(String uri)
    {
        return downloadFile(uri, false, false, null);
    }

    /**
     * Returns false when there is no map, no URI or no cached entry, and true otherwise, even
     * before the background delete ends or when the path is empty and nothing changes. A delete
     * result arrives later as DELETED or as an error message.
     */
    public final boolean deleteCachedFile(String uri)
    {
        if (currentCache == null || uri == null || uri.length() <= 0 || !currentCache.isCached(uri))
            return false;
        String path = currentCache.getPath(uri);
        if (path != null && path.length() > 0)
        {
            if ((new File(path)).exists())
                (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public final void onComplete(boolean deleted)
                    {
                        if (deleted)
                        {
                            // After a successful delete the entry is kept but marked not updated
                            // and READY, then DELETED is broadcast with its old path.
                            currentCache.setUpdated(uri, false);
                            currentCache.setStatus(uri, CacheItem.Status.READY);
                            broadcastDeleted(uri, path);
                            return;
                        } else
                        {
                            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            return;
                        }
                    }

                })).execute(path);
            else
            {
                // When the file is already missing, the entry is reset at once and no broadcast is
                // sent.
                currentCache.setUpdated(uri, false);
                currentCache.setStatus(uri, CacheItem.Status.READY);
            }
        }
        return true;
    }

    /**
     * CacheItem.empty() stands in for an item when there is no current map.
     */
    public final CacheItem getItem(String uri)
    {
        if (currentCache != null)
            return currentCache.getItem(uri);
        else
            return CacheItem.empty();
    }

    public final String getCachePath()
    {
        if (currentCache != null)
            return currentCache.getDirectory();
        else
            return "";
    }

    public final boolean hasItem(String uri)
    {
        if (currentCache != null)
            return currentCache.contains(uri);
        else
            return false;
    }

    public final boolean isCached(String uri)
    {
        if (currentCache != null)
            return currentCache.isCached(uri);
        else
            return false;
    }

    public final String getItemPath(String uri)
    {
        if (currentCache != null)
            return currentCache.getPath(uri);
        else
            return "";
    }

    public final String getItemFileName(String uri)
    {
        if (currentCache != null)
            return currentCache.getFileName(uri);
        else
            return "";
    }

    public final void setItemUpdated(String uri, boolean updated)
    {
        if (currentCache != null)
            currentCache.setUpdated(uri, updated);
    }

    /**
     * Each bind gets a new ServiceBinder that wraps this service.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    /**
     * The broadcast manager is set first, because the receivers and every broadcast depend on it.
     * Each receiver is registered only if its field is null, and the saving and loading names
     * change from null to "" once their receivers are registered.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Low importance has no sound, and secret visibility hides it on the lock screen.
            NotificationChannel notificationchannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationchannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationchannel.setShowBadge(false);
            notificationchannel.enableLights(false);
            notificationchannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationchannel);
        }
        // A missing map or the shared AudioCacheMap.EMPTY is replaced by a new map, so status
        // changes go to a map of this service's own.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        // The map built in the constructor has no status listener, so it is attached here.
        currentCache.statusListener = statusCallback;
        if (downloaderReceiver == null)
        {
            IntentFilter downloaderFilter = new IntentFilter("com.ralvitix.jordandev.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.ralvitix.jordandev.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.ralvitix.jordandev.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.ralvitix.jordandev.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.ralvitix.jordandev.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }
        if (saverReceiver == null)
        {
            IntentFilter saverFilter = new IntentFilter("com.ralvitix.jordandev.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.ralvitix.jordandev.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.ralvitix.jordandev.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null)
        {
            IntentFilter loaderFilter = new IntentFilter("com.ralvitix.jordandev.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.ralvitix.jordandev.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.ralvitix.jordandev.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.ralvitix.jordandev.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null)
        {
            IntentFilter updaterFilter = new IntentFilter("com.ralvitix.jordandev.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.ralvitix.jordandev.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.ralvitix.jordandev.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are removed before the final save, so no late result changes the state while
        // the service shuts down.
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save starts while currentCache is still set; startSaving registers the map in the
        // static registry, so the saver can still reach it after this instance is gone.
        saveIfChanged();
        if (currentCache != null)
        {
            // Listeners are detached so a map kept in the registry no longer calls back into this
            // destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    /**
     * Starts a save of the current map under currentFileName only when lastUpdateTime is newer
     * than lastSaveTime.
     */
    private void saveIfChanged()
    {
        if (hasUnsavedChanges())
        {
            startSaving(currentFileName, currentCache);
        }
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // START needs no extra work, since onCreate has already set up the receivers. SET_ITEM is
        // matched but has no effect, and unknown actions are ignored.
        String action = intent.getAction();
        if (action.equals("com.ralvitix.jordandev.AudioCache.action.START"))
            ;
        else
        if (action.equals("com.ralvitix.jordandev.AudioCache.action.SAVE_CACHE"))
        {
            String fileName = intent.getStringExtra("com.ralvitix.jordandev.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFileName, as it does for
            // LOAD_CACHE.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            // With ONLY_IF_CHANGED the save runs only when the cache is newer than its last save;
            // for example lastUpdateTime 500 and lastSaveTime 800 skips it, while without the flag
            // it always runs.
            if (!intent.getBooleanExtra("com.ralvitix.jordandev.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
                saveCache(fileName);
        } else
        if (action.equals("com.ralvitix.jordandev.AudioCache.action.LOAD_CACHE"))
        {
            String fileName = intent.getStringExtra("com.ralvitix.jordandev.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            loadCache(fileName);
        } else
        if (!action.equals("com.ralvitix.jordandev.AudioCache.action.SET_ITEM"))
        {
            if (action.equals("com.ralvitix.jordandev.AudioCache.action.DOWNLOAD"))
            {
                String uri = intent.getStringExtra("com.ralvitix.jordandev.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.ralvitix.jordandev.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.ralvitix.jordandev.extra.AUTOPLAY", false);
                // The autoplay PendingIntent is forwarded to the downloader; it is sent back and
                // fired once the file is downloaded.
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.ralvitix.jordandev.extra.AUTOPLAY_INTENT");
                downloadFile(uri, overwrite, autoplay, autoplayIntent);
            } else
            if (action.equals("com.ralvitix.jordandev.AudioCache.action.DELETE"))
                deleteCachedFile(intent.getStringExtra("com.ralvitix.jordandev.extra.FROM_URI"));
        }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }
}
