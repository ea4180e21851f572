/*
 * Runs a service that owns the in-memory audio cache map for one cache file, the current one, and
 * coordinates downloading, loading and saving through other services. Requests arrive as start
 * commands or direct calls: startDownload queues FileDownloader, loadCache starts
 * AudioCacheLoader, and save starts AudioCacheSaver. Four local-broadcast receivers, registered in
 * onCreate and unregistered in onDestroy, take those services' results, update currentCache, and
 * re-announce them under AudioCache actions. A load that is requested while a save runs waits in
 * pendingFile until the saver reports back. Each queued download raises activeDownloads and keeps
 * the service in the foreground; when the last one ends, a save runs if anything changed and the
 * foreground notification is removed.
 */
package dralelio.kids;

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

import dralelio.kids.CacheItem.CacheStatus;
import dralelio.kids.DeleteTask.DeleteTaskListener;

/**
 * Implements CacheHandle by forwarding each accessor to currentCache, and returns defaults while
 * currentCache is null. The rest of the class is the service lifecycle, the broadcast handling and
 * the static registry of maps keyed by cache filename.
 */
public class AudioCacheService extends Service implements CacheHandle {

    /**
     * Receives FileDownloader broadcasts for any cache file and keeps currentCache,
     * downloadingFiles and activeDownloads in step with them. A broadcast is handled as the
     * current cache's when the cache filename it carries equals currentFile, or when its URI is
     * already an item in currentCache.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("dralelio.kids.extra.AUDIO_CACHE_FILENAME");

            // The filename is the one startDownload put into the request, so a download queued
            // before currentFile changed no longer counts as current. A null filename gives false.
            boolean isCurrentFile = filename != null && filename.equals(currentFile);

            // activeDownloads is not raised here, because startDownload already raised it when it
            // queued the download. The URI is added to the set again, which has no effect on a set
            // that already holds it. Listeners then get the same data under the AudioCache action.
            if ("dralelio.kids.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("dralelio.kids.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentCache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("dralelio.kids.extra.TO_PATH");
                        currentCache.setStatus(fromUri, CacheStatus.DOWNLOADING);
                        addDownloading(fromUri);

                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("dralelio.kids.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("dralelio.kids.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("dralelio.kids.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if ("dralelio.kids.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("dralelio.kids.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean inCache = isCurrentFile || currentCache.hasItem(fromUri);
                    if (inCache) {
                        String toPath = intent.getStringExtra("dralelio.kids.extra.TO_PATH");
                        currentCache.setCacheFlag(fromUri, true);
                        currentCache.setStatus(fromUri, CacheStatus.DOWNLOADED);
                        // The autoplay PendingIntent is sent only after the file is on disk. A
                        // cancelled PendingIntent is ignored, so the rest of the completion still
                        // runs.
                        if (intent.getBooleanExtra("dralelio.kids.extra.AUTOPLAY", false)) {
                            PendingIntent pi = intent.getParcelableExtra("dralelio.kids.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                    /* Ignore any exceptions */
                                }
                            }
                        }

                        // This must be computed before the URI is removed from downloadingFiles,
                        // because isDownloading would return false afterwards.
                        boolean manageForeground = isCurrentFile || isDownloading(fromUri);
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(fromUri);
                            // Dropping the set when it becomes empty keeps downloadingFiles either
                            // null or non-empty. addDownloading and isDownloading both handle
                            // null.
                            if (downloadingFiles.isEmpty()) downloadingFiles = null;
                        }
                        broadcastDownloaded(fromUri, toPath);

                        // Example: two queued downloads give activeDownloads 2. The first
                        // DOWNLOADED takes it to 1 and the service stays in the foreground; the
                        // second takes it to 0, which starts a save if anything changed and
                        // removes the notification. Clamping at 0 stops extra end broadcasts from
                        // driving the count negative.
                        if (manageForeground) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // The download belongs to another cache file, so let the updater store it there
                    if (!isCurrentFile) {
                        // This branch runs whether or not the URI was handled above, so a URI that
                        // is also in currentCache is still forwarded when the downloader was given
                        // a different cache filename.
                        String filePath = intent.getStringExtra("dralelio.kids.extra.TO_PATH");
                        if (filename != null && filename.length() > 0
                                && fromUri != null && fromUri.length() > 0
                                && filePath != null && filePath.length() > 0) {
                            // The updater gets every original extra, including the autoplay ones,
                            // plus the filename, KEY and PATH. Its SAVED, CANCELLED and ERROR
                            // answers come back to AudioCacheUpdaterReceiver.
                            Intent iUpdate = new Intent("dralelio.kids.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                iUpdate.putExtras(intent.getExtras());
                            }
                            iUpdate.putExtra("dralelio.kids.extra.AUDIO_CACHE_FILENAME", filename);
                            iUpdate.putExtra("dralelio.kids.extra.KEY", fromUri);
                            iUpdate.putExtra("dralelio.kids.extra.PATH", filePath);
                            // On Android O and later this uses startForegroundService, which
                            // requires the started service to call startForeground soon after it
                            // starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, iUpdate);
                        }
                    }
                }
            }

            // Progress only refreshes the notification. It changes neither the map nor the
            // counters.
            if ("dralelio.kids.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("dralelio.kids.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentCache.hasItem(fromUri)) {
                        long bytesDownloaded = intent.getLongExtra("dralelio.kids.extra.PROGRESS_BYTES", 0);
                        long bytesTotal = intent.getLongExtra("dralelio.kids.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("dralelio.kids.extra.TO_PATH");
                        String toFilename = "";
                        // Strips the directory from the path. For example, "/a/b/c.mp3" becomes
                        // "c.mp3". A backslash is tried only when there is no slash. A path with
                        // no separator is kept whole, and a null path gives empty text.
                        if (toPath != null) {
                            toFilename = toPath;
                            int index = toPath.lastIndexOf('/');
                            if (index < 0) index = toPath.lastIndexOf('\\');
                            if (index >= 0) {
                                toFilename = toPath.substring(index + 1);
                            }
                        }

                        // This reuses the single shared builder. Missing extras give a total of 0
                        // and a count of 0. Because the notification id is the one passed to
                        // startForeground, the foreground notification is updated in place.
                        NotificationCompat.Builder builder = getNotificationBuilder()
                                .setContentText(toFilename)
                                .setProgress((int)bytesTotal, (int)bytesDownloaded, false);
                        Notification notification = builder.build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // Unlike DOWNLOADED, the URI is removed from downloadingFiles only when the foreground
            // count is also lowered. No AudioCache broadcast is sent here apart from whatever the
            // status change produces.
            if ("dralelio.kids.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("dralelio.kids.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean inCache = isCurrentFile || currentCache.hasItem(fromUri);
                    if (inCache) {
                        currentCache.setStatus(fromUri, CacheStatus.CANCELLED);

                        boolean manageForeground = isCurrentFile || isDownloading(fromUri);
                        if (manageForeground) {
                            if (downloadingFiles != null) {
                                downloadingFiles.remove(fromUri);
                                if (downloadingFiles.isEmpty()) downloadingFiles = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // With a message, the ERROR broadcast carries that message in the FILE extra. Without
            // one, FILE is empty. The foreground bookkeeping then matches the CANCELLED branch.
            if ("dralelio.kids.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("dralelio.kids.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean inCache = isCurrentFile || currentCache.hasItem(fromUri);
                    if (inCache) {
                        currentCache.setStatus(fromUri, CacheStatus.ERROR);

                        String message = intent.getStringExtra("dralelio.kids.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("dralelio.kids.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("dralelio.kids.extra.FILE", message);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastEmptyError();
                        }

                        boolean manageForeground = isCurrentFile || isDownloading(fromUri);
                        if (manageForeground) {
                            if (downloadingFiles != null) {
                                downloadingFiles.remove(fromUri);
                                if (downloadingFiles.isEmpty()) downloadingFiles = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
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

    /**
     * Handles AudioCacheLoader results. There are two kinds: a plain load of the current file or of
     * the file now loading, which then becomes current, and a merge-and-delete load, where another
     * file's cache is folded into the current one and its file is removed.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Every non-merge result that concerns loadingFile clears it afterwards, so loadCache can
         * request that file again. Merge-and-delete results never touch loadingFile.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("dralelio.kids.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("dralelio.kids.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("dralelio.kids.extra.MERGE_AND_DELETE", false)) {
                        // Load cache just to merge it with the current, and then delete
                        boolean changed = false;

                        if (filename != null && filename.length() > 0
                                && !filename.equals(currentFile)) {
                            // The merge works only if the loaded map was registered under this
                            // filename, because getCache reads the static registry. When it was
                            // not, nothing changes and no LOADED broadcast is sent.
                            AudioCacheMap cache = getCache(filename);
                            if (cache != null) {
                                // Make sure the event handlers are set
                                cache.deleteCallback = deleteCallback;
                                cache.statusCallback = statusCallback;

                                // Merge current cache into new one
                                if (cache != currentCache && currentCache != null) {
                                    cache.mergeFrom(currentCache);
                                }
                                // The loaded map now holds both sets of entries and replaces
                                // currentCache. currentFile does not change, so the merged map is
                                // stored under the current name.
                                currentCache = cache;

                                // Register the merged cache under the current file name
                                registerCache(currentFile, currentCache);

                                // Delete the file
                                File cacheFile = getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. Deletion runs through DeleteTask, and its
                                // result is not used.
                                String cachePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    DeleteTask deleteTask = new DeleteTask(new DeleteTaskListener() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // Ignore deletion result
                                        }
                                    });
                                    deleteTask.execute(cachePath);
                                }

                                // Mark the cache file as not needed
                                markNotFound(AudioCacheService.this, filename);

                                // Remove cache from memory because the file has just been deleted
                                if (filename != null && filename.length() > 0 && cacheRegistry != null) {
                                    // After this, the merged map can be reached only as
                                    // currentCache and through the entry under currentFile.
                                    cacheRegistry.remove(filename);
                                }

                                changed = true;
                            }
                        }

                        if (changed) {
                            // Bumping lastChangeTime makes the next saveIfChanged write the merged
                            // map to currentFile. LOADED is broadcast with the name of the file
                            // that was merged away.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFile) || filename.equals(loadingFile)) {
                        // This adopts the registered map for filename and merges the previous
                        // current entries into it. If none is registered, a fresh map is
                        // registered instead.
                        selectCache(filename, true);
                        // Clearing pendingFile here stops the saver receiver from loading the same
                        // file again after a save.
                        if (filename.equals(pendingFile)) pendingFile = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            }

            // Cancellations for files other than the one loading are ignored.
            if ("dralelio.kids.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("dralelio.kids.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }

            // The marker is stored under "notfound_" plus the filename, so hasNotFoundMarker later
            // returns true for it. A null filename is ignored by markNotFound.
            if ("dralelio.kids.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("dralelio.kids.extra.FILENAME");
                if (intent.getBooleanExtra("dralelio.kids.extra.MERGE_AND_DELETE", false)) {
                    // Remember that the file to merge doesn't exist
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFile)) {
                    // The error broadcast carries an empty FILE extra and no message.
                    broadcastEmptyError();
                    loadingFile = "";
                }
            }

            if ("dralelio.kids.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("dralelio.kids.extra.FILENAME");
                if (intent.getBooleanExtra("dralelio.kids.extra.MERGE_AND_DELETE", false)) {
                    // Errors while merging are ignored
                }
                else if (filename != null && filename.equals(loadingFile)) {
                    broadcastEmptyError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results only for the file in savingFile; results for other names are
     * ignored. Each of the three results clears savingFile and then starts the load that was
     * deferred in pendingFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("dralelio.kids.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("dralelio.kids.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Only a successful save updates lastSaveTime. After a cancel or an error,
                    // hasChanged stays true, so the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("dralelio.kids.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("dralelio.kids.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);

                    // savingFile must be cleared before loadCache is called, because loadCache
                    // defers the load again while savingFile is non-empty.
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }

            if ("dralelio.kids.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("dralelio.kids.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }

            if ("dralelio.kids.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("dralelio.kids.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastEmptyError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that FileDownloaderReceiver forwarded.
     * Results are matched by URI key, and the foreground count is lowered only for a key still in
     * downloadingFiles.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("dralelio.kids.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("dralelio.kids.extra.KEY");
                if (key != null && key.length() > 0) {
                    String filePath = intent.getStringExtra("dralelio.kids.extra.PATH");
                    // For a download that belongs to another cache file, autoplay fires here, once
                    // the updater has stored the result.
                    if (intent.getBooleanExtra("dralelio.kids.extra.AUTOPLAY", false)) {
                        PendingIntent pi = intent.getParcelableExtra("dralelio.kids.extra.AUTOPLAY_INTENT");
                        try {
                            if (pi != null) pi.send();
                        }
                        catch (PendingIntent.CanceledException e) {
                            // Ignore any exceptions
                        }
                    }
                    // Both branches broadcast DOWNLOADED. They differ only in the download
                    // bookkeeping.
                    if (isDownloading(key)) {
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(key);
                            if (downloadingFiles.isEmpty()) downloadingFiles = null;
                        }
                        broadcastDownloaded(key, filePath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, filePath);
                    }
                }
            }

            // CANCELLED and ERROR send no broadcast of their own. They only release the download
            // slot.
            if ("dralelio.kids.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("dralelio.kids.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(key);
                            if (downloadingFiles.isEmpty()) downloadingFiles = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("dralelio.kids.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("dralelio.kids.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(key);
                            if (downloadingFiles.isEmpty()) downloadingFiles = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * The registry is static, so it is shared by every service instance and outlives onDestroy. It
     * stays null until the first registerCache call, and getCache treats null as empty.
     */
    private static Map<String, AudioCacheMap> cacheRegistry = null;
    /**
     * All AudioCache results are sent through this process-local manager, not as system-wide
     * broadcasts.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Holds the filename of the save in progress, or an empty string. It is set by startSaver and
     * cleared by the saver receiver and by onDestroy. While it is non-empty, loads are deferred
     * and a second save of the same name is refused.
     */
    private String savingFile;
    /**
     * Holds the filename of the load in progress, or an empty string. loadCache refuses to start
     * the same file again while it is set.
     */
    private String loadingFile;
    /**
     * Holds at most one deferred load. A later request made during the same save replaces an
     * earlier one.
     */
    private String pendingFile = "";
    /**
     * Holds the filename that currentCache belongs to; an empty string means none is selected.
     * Saves use this name, and startDownload passes it to the downloader so results can be routed
     * back.
     */
    String currentFile = "";
    /**
     * Counts the downloads queued by startDownload that have not yet ended. The service stays in
     * the foreground while it is above zero.
     */
    private int activeDownloads;
    /**
     * Both times are wall-clock milliseconds. hasChanged compares them.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Holds the URIs currently downloading. It is null rather than empty when there are none.
     */
    private Set<String> downloadingFiles;
    /**
     * An optional extra listener. statusCallback forwards each status change to it after the local
     * broadcast.
     */
    private CacheHandle.StatusCallback statusListener;

    /**
     * Given to every map this service creates or adopts. It turns each map delete result into a
     * DELETED broadcast or an ERROR broadcast with a localized message.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleteResult(String uri, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(uri, filePath);
            }
            else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    /**
     * The initial map has no status callback; onCreate attaches it. onDestroy sets this field to
     * null, which is why the public accessors check for null.
     */
    AudioCacheMap currentCache = new AudioCacheMap(deleteCallback);

    /**
     * Every status change bumps lastChangeTime, so the next saveIfChanged writes the file.
     */
    private CacheHandle.StatusCallback statusCallback = new CacheHandle.StatusCallback() {
        @Override
        public void onStatusChanged(String uri, CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("dralelio.kids.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("dralelio.kids.extra.STATUS", status.name());
            intent.putExtra("dralelio.kids.extra.FILE", uri);
            broadcastManager.sendBroadcast(intent);

            if (statusListener != null) statusListener.onStatusChanged(uri, status);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this service.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Sets up notifications and the initial map, then registers the four receivers. Each receiver
     * is created only when its field is still null.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Init local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Init notification manager
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // The channel id "audio_cache" must match the one getNotificationBuilder uses. The channel
        // has low importance, is hidden on the lock screen, and shows no badge, lights or
        // vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            String channelName = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Init current cache
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(deleteCallback);
        }
        currentCache.statusCallback = statusCallback;

        // Register broadcast receiver for audio file downloader
        if (downloaderReceiver == null) {
            // All five FileDownloader actions share one receiver, which tells them apart by
            // action.
            IntentFilter receiverFilter = new IntentFilter("dralelio.kids.FileDownloader.broadcast.DOWNLOADED");
            receiverFilter.addAction("dralelio.kids.FileDownloader.broadcast.DOWNLOADING");
            receiverFilter.addAction("dralelio.kids.FileDownloader.broadcast.PROGRESS");
            receiverFilter.addAction("dralelio.kids.FileDownloader.broadcast.CANCELLED");
            receiverFilter.addAction("dralelio.kids.FileDownloader.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, receiverFilter);
            }
        }

        // Register broadcast receiver for cache saver
        if (saverReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("dralelio.kids.AudioCacheSaver.broadcast.SAVED");
            receiverFilter.addAction("dralelio.kids.AudioCacheSaver.broadcast.CANCELLED");
            receiverFilter.addAction("dralelio.kids.AudioCacheSaver.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, receiverFilter);

                // Starting with an empty savingFile means startSaver and loadCache see no save in
                // progress.
                savingFile = "";
            }
        }

        // Register broadcast receiver for cache loader
        if (loaderReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("dralelio.kids.AudioCacheLoader.broadcast.LOADED");
            receiverFilter.addAction("dralelio.kids.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            receiverFilter.addAction("dralelio.kids.AudioCacheLoader.broadcast.CANCELLED");
            receiverFilter.addAction("dralelio.kids.AudioCacheLoader.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, receiverFilter);

                loadingFile = "";
            }
        }

        // Register broadcast receiver for cache updater
        if (updaterReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("dralelio.kids.AudioCacheUpdater.broadcast.SAVED");
            receiverFilter.addAction("dralelio.kids.AudioCacheUpdater.broadcast.CANCELLED");
            receiverFilter.addAction("dralelio.kids.AudioCacheUpdater.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, receiverFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no result can reach a service that is being torn
        // down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // savingFile is cleared before saveIfChanged runs below, so a stale name cannot block
            // the final save of currentFile. That save's result is not received, because its
            // receiver is already gone.
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (currentCache != null) {
            // Callbacks are detached because the map may stay in the static registry and would
            // otherwise call back into the destroyed service.
            currentCache.statusCallback = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action is compared separately. An unknown action does nothing and still returns
        // START_NOT_STICKY.
        String action = intent.getAction();

        if (action.equals("dralelio.kids.AudioCache.action.START")) {
            // Nothing to do besides starting the service
        }

        // An empty FILENAME falls back to currentFile. If both are empty, startSaver returns
        // without doing anything. With ONLY_IF_CHANGED, the save runs only when lastChangeTime is
        // later than lastSaveTime.
        if (action.equals("dralelio.kids.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("dralelio.kids.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) filename = currentFile;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("dralelio.kids.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanged()) save(filename);
        }

        // Uses the same fallback as SAVE_CACHE. An empty result is ignored by loadCache.
        if (action.equals("dralelio.kids.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("dralelio.kids.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) filename = currentFile;
            }
            loadCache(filename);
        }

        if (action.equals("dralelio.kids.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action
        }

        if (action.equals("dralelio.kids.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("dralelio.kids.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("dralelio.kids.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("dralelio.kids.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("dralelio.kids.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }

        if (action.equals("dralelio.kids.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("dralelio.kids.extra.FROM_URI");
            deleteCache(fromUri);
        }

        // The system does not recreate the service after killing it unless start intents are still
        // pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later binds.
        return true;
    }

    /**
     * A null cache removes the entry. A null or empty filename is ignored.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            // ConcurrentHashMap rejects null keys and values, so both are checked before put.
            if (cacheRegistry == null) cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(filename, cache);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    public static AudioCacheMap getCache(String filename) {
        // Returns null for a null or empty name, an unknown name, or a registry that has not been
        // created yet.
        AudioCacheMap cache = null;

        if (filename != null && filename.length() > 0 && cacheRegistry != null) {
            cache = cacheRegistry.get(filename);
        }

        return cache;
    }

    /**
     * filename must not be null, because its length is read before any check. An empty filename
     * always gives false.
     */
    static boolean hasNotFoundMarker(Context context, String filename) {
        boolean has = false;

        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                // Keys are "notfound_" plus the filename; for example, "a" gives "notfound_a".
                // They are stored in the "AudioCacheService" preferences file.
                has = prefs.getBoolean("notfound_" + filename, false);
            }
        }

        return has;
    }

    /**
     * A null or empty filename is ignored. The write is asynchronous through apply().
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    private boolean hasChanged() {
        // Example: a change at 1000 and a save at 900 give true. Equal times give false, so a
        // change that lands in the same millisecond as the save counts as saved.
        return lastChangeTime > lastSaveTime;
    }

    private void saveIfChanged() {
        if (hasChanged()) {
            // Saves currentCache under currentFile. startSaver ignores the call when currentFile
            // is empty or already saving.
            startSaver(currentFile, currentCache);
        }
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // The builder is built once and mutated on each use. Text and progress set on it stay in
        // place until they are changed again.
        if (notificationBuilder == null) {
            String channelId = "audio_cache";

            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void addDownloading(String uri) {
        if (downloadingFiles == null) {
            // The set is created lazily on the first download.
            downloadingFiles = new ArraySet<>();
        }
        downloadingFiles.add(uri);
    }

    /**
     * A null URI or a null set gives false.
     */
    final boolean isDownloading(String uri) {
        return downloadingFiles != null && uri != null && downloadingFiles.contains(uri);
    }

    /**
     * Like every AudioCache broadcast here, this one carries CATEGORY_DEFAULT. A filter matches an
     * intent only if it lists every category the intent has.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("dralelio.kids.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("dralelio.kids.extra.FROM_URI", key);
        intent.putExtra("dralelio.kids.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("dralelio.kids.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("dralelio.kids.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("dralelio.kids.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("dralelio.kids.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE extra and no ERROR_MESSAGE. broadcastErrorMessage below uses
     * the same action but adds both the message and the URI.
     */
    final void broadcastEmptyError() {
        Intent intent = new Intent();
        intent.setAction("dralelio.kids.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("dralelio.kids.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction("dralelio.kids.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("dralelio.kids.extra.ERROR_MESSAGE", message);
        intent.putExtra("dralelio.kids.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("dralelio.kids.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("dralelio.kids.extra.FROM_URI", uri);
        intent.putExtra("dralelio.kids.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    private void startSaver(String filename, AudioCacheMap cache) {
        // A save is refused for an empty name, a null map, or the name already saving. A save of a
        // different name while one runs replaces savingFile, so the first save's results then no
        // longer match and are ignored.
        if (filename == null || filename.length() == 0 ||
            cache == null || filename.equals(savingFile)) return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The intent carries only the filename, so the map is registered first, where getCache can
        // find it under that name.
        registerCache(filename, cache);
        intent.putExtra("dralelio.kids.extra.FILENAME", filename);
        savingFile = filename;
        ContextCompat.startForegroundService(this, intent);
    }

    final void save(String filename) {
        // Whatever name is given, the current map is the one saved, and registered, under it.
        startSaver(filename, currentCache);
    }

    final void loadCache(String filename) {
        if (filename == null || filename.length() == 0 ||
            filename.equals(loadingFile)) return;

        // While a save is running the load waits in pendingFile; the saver receivers start it.
        if (savingFile != null && savingFile.length() > 0) {
            pendingFile = filename;
            return;
        }

        // Unlike the saver, the loader is started with a plain startService.
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("dralelio.kids.extra.FILENAME", filename);
        loadingFile = filename;
        startService(intent);

        // If the file being started was the deferred one, the deferral is cleared so it is not
        // loaded twice.
        if (filename.equals(pendingFile)) pendingFile = "";
    }

    /**
     * When the registry has no map for filename, a fresh map is registered and a load of it is
     * requested. Otherwise the registered map is adopted, its callbacks are replaced with this
     * service's, and, when doMergeAndDelete is set, the current entries are merged into it. In
     * both cases currentFile becomes filename.
     */
    final void selectCache(String filename, boolean doMergeAndDelete) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            currentCache = new AudioCacheMap(deleteCallback);
            currentCache.statusCallback = statusCallback;

            registerCache(filename, currentCache);

            loadCache(filename);
        }
        else {
            cache.deleteCallback = deleteCallback;
            cache.statusCallback = statusCallback;

            if (doMergeAndDelete && currentCache != null && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        }

        currentFile = filename;
    }

    /**
     * Returns true when the URI is already downloading, already cached on disk, or newly queued.
     * Returns false when there is no Wi-Fi or the URI is empty. The notification is shown and the
     * counter is incremented only for a queued download, whose end brings them down again.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // This check runs before the null and empty checks; isDownloading returns false for null.
        if (isDownloading(fromUri)) {
            return true;
        }

        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // Check if the file has been cached already and stop if it has
            boolean inCache = overwrite ? false : currentCache.isCached(fromUri);
            if (inCache) {
                String toPath = currentCache.getFilePath(fromUri);

                File fileObject = new File(toPath);
                // A map entry flagged as cached whose file is missing falls through to a new
                // download.
                if (fileObject.exists()) {
                    // Not downloading again
                    // Switch status in map immediately
                    currentCache.setStatus(fromUri, CacheStatus.READY);

                    // Broadcast immediately
                    Intent intent = new Intent();
                    intent.setAction("dralelio.kids.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("dralelio.kids.extra.FROM_URI", fromUri);
                    intent.putExtra("dralelio.kids.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }

            // Without Wi-Fi the method returns false and leaves the item's status untouched.
            if (WifiUtils.isWifiConnected()) {
                // Switch status in map immediately
                currentCache.setStatus(fromUri, CacheStatus.QUEUED);

                // Generate a local file path
                File cacheDirectory = new File(currentCache.getDirectory());
                // The mkdirs result is not checked; a directory that already exists is fine.
                cacheDirectory.mkdirs();

                String toPath = currentCache.generatePath(fromUri);
                // The path is stored in the map before queueing, so the TO_PATH extra below reads
                // it back from the map.
                currentCache.setPath(fromUri, toPath);

                // Add the file to the download queue
                Intent iDownload = new Intent(this, FileDownloader.class);
                iDownload.putExtra("dralelio.kids.extra.FROM_URI", fromUri);
                iDownload.putExtra("dralelio.kids.extra.TO_PATH", currentCache.getFilePath(fromUri));
                iDownload.putExtra("dralelio.kids.extra.ACCEPT_HEADER", "audio/*");
                iDownload.putExtra("dralelio.kids.extra.AUTOPLAY", autoplay);
                // The downloader echoes this name back, and FileDownloaderReceiver uses it to
                // decide whether the result belongs to the current cache.
                iDownload.putExtra("dralelio.kids.extra.AUDIO_CACHE_FILENAME", currentFile);
                iDownload.putExtra("dralelio.kids.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    iDownload.putExtra("dralelio.kids.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // Adding the file to the queue (not overwriting it)
                iDownload.putExtra("dralelio.kids.extra.OVERWRITE", false);

                // Rejecting downloaded file if it is not actually an audio file, despite the provided MIME type expectation
                ArrayList<String> rejectableMimeTypes = new ArrayList<String>();
                rejectableMimeTypes.add("text/html");
                iDownload.putStringArrayListExtra("dralelio.kids.extra.UNACCEPTABLE_MIME_TYPES", rejectableMimeTypes);

                // Update the notification and show it
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Each increment is matched by one decrement when the download is reported
                // downloaded, cancelled or failed.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);

                startService(iDownload);

                // Mark the item as downloading
                addDownloading(fromUri);

                return true;
            }
        }

        return false;
    }

    public final boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    public final boolean deleteCache(final String uri) {
        // Needs a map, a non-empty URI, Wi-Fi, and an item flagged as cached. It returns true even
        // when the stored path is empty, in which case nothing changes.
        if (currentCache != null && uri != null && uri.length() > 0 &&
            WifiUtils.isWifiConnected() &&
            currentCache.isCached(uri)) {
            // The map is captured so the callback updates the map that was current at call time,
            // even if currentCache is replaced before the delete finishes.
            final AudioCacheMap cache = currentCache;
            final String path = currentCache.getFilePath(uri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // On a background thread delete the file
                    DeleteTask deleteTask = new DeleteTask(new DeleteTaskListener() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                // Immediately change info in memory
                                cache.setCacheFlag(uri, false);
                                cache.setStatus(uri, CacheStatus.READY);

                                // Broadcast the deletion result
                                broadcastDeleted(uri, path);
                            }
                            else {
                                broadcastErrorMessage(uri,
                                        getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });

                    deleteTask.execute(path);
                    return true;
                }
                else {
                    // Immediately change info in memory
                    currentCache.setCacheFlag(uri, false);
                    currentCache.setStatus(uri, CacheStatus.READY);
                }
            }
            return true;
        }
        else {
            return false;
        }
    }

    public final boolean isCached(String uri) {
        // These accessors return false, an empty string or CacheItem.empty() once onDestroy has
        // nulled currentCache.
        return currentCache != null ? currentCache.isCached(uri) : false;
    }

    public final String getFilePath(String uri) {
        return currentCache != null ? currentCache.getFilePath(uri) : "";
    }

    public final boolean hasItem(String uri) {
        return currentCache != null ? currentCache.hasItem(uri) : false;
    }

    public final CacheItem getItem(String uri) {
        if (currentCache != null) return currentCache.getItem(uri);
        return CacheItem.empty();
    }

    public final void setCacheFlag(String uri, boolean isCached) {
        // The setters do nothing while currentCache is null.
        if (currentCache != null) currentCache.setCacheFlag(uri, isCached);
    }

    public final void setStatus(String uri, CacheStatus status) {
        if (currentCache != null) currentCache.setStatus(uri, status);
    }

    public final void setProgress(String uri, int progress) {
        if (currentCache != null) currentCache.setProgress(uri, progress);
    }
}
