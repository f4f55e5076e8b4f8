/*
 * Keeps the list of cached audio entries, keyed by source URI, for one named cache file at a time,
 * and drives separate loader, saver, updater and downloader services through in-process local
 * broadcasts. Requests arrive as start actions in onStartCommand or as direct calls from bound
 * clients. Results come back to four receivers registered in onCreate, which update the current
 * map and rebroadcast AudioCache events. Maps are shared by cache-file name through a static
 * registry: the saver is started with only a file name after the map is registered under it. The
 * loadingFile and savingFile fields each track one load and one save in flight, a queued file is
 * loaded once a save ends, and downloads keep the service in the foreground until the active count
 * falls to zero, when the cache is saved if it changed.
 */
package com.mivorio.dev905094.app1038528;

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

import com.mivorio.dev905094.app1038528.CacheItem.CacheItemStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheStatusListener {
    /**
     * Static registry of maps by cache-file name, shared by every instance and created lazily by
     * putCacheMap, so it is null until the first registration. It is a ConcurrentHashMap, which
     * rejects null keys and values, so the accessors filter empty names and turn a null map into a
     * removal.
     */
    private static Map<String, AudioCacheMap> cacheMap;

    /**
     * Name of the cache file whose map is held in cache; empty until setCurrentFile or a LOADED
     * broadcast sets it. Downloads carry it so the receivers can tell whether an event belongs to
     * the map now in use.
     */
    private String currentFile = "";

    /**
     * A file waiting to be loaded; when a save finishes, is cancelled or fails it is passed to
     * loadFile and cleared, and it is also cleared when loadFile or a LOADED broadcast handles the
     * same name.
     */
    private String queuedFile = "";

    /**
     * Name of the load in flight. loadFile ignores a second request for it, and it is reset to an
     * empty string on LOADED for the current file, on CANCELLED, on errors, and in onCreate and
     * onDestroy.
     */
    private String loadingFile;

    /**
     * Name of the save in flight. startSaver drops a second save for the same name, and the saver
     * receiver only acts on broadcasts naming this file.
     */
    private String savingFile;

    /**
     * Set by markChanged on every status change and after loads or merges; compared with
     * lastSaveTime by hasChanged.
     */
    private long lastChangeTime;

    private long lastSaveTime;

    /**
     * Taken just before the saver is started, so a change made while the save runs is newer than
     * it. Example: the save starts at 1000, a status change at 1005, SAVED arrives and
     * lastSaveTime becomes 1000, and 1005 > 1000 still counts as changed.
     */
    private long saveStartTime;


    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so progress updates edit the same
     * notification instead of creating new ones.
     */
    private NotificationCompat.Builder notificationBuilder;

    // Delete listener
    private AudioCacheMap.CacheDeleteListener cacheDeleteListener =
            new AudioCacheMap.CacheDeleteListener() {
                @Override
                public final void onFileDeleted(String item, String path, boolean deleted) {
                    if (deleted)
                        notifyDeleted(item, path);
                    else
                        notifyErrorFor(item,
                                getString(R.string.unable_to_delete_file, path));
                }
            };

    // Cache
    AudioCacheMap cache = new AudioCacheMap(cacheDeleteListener);

    // Remember last change
    private void markChanged() {
        // Wall-clock milliseconds; hasChanged only compares it with lastSaveTime, so a save that
        // starts in the same millisecond as the change hides it.
        lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Millisecond timestamps: a change made in the same millisecond as the recorded save counts as
     * unchanged. lastSaveTime only advances, to the time that save started, when the saver reports
     * SAVED for the current file this instance started.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    private void saveIfChanged() {
        // Used when the last download ends and in onDestroy. startSaver ignores an empty name, so
        // with no current file nothing is saved even if something changed.
        if (hasChanged()) {
            startSaver(currentFile, cache);
        }
    }

    // Broadcast status change
    private CacheStatusCallback cacheStatusListener =
            new CacheStatusCallback() {
                @Override
                public final void onStatusChanged(String source, CacheItemStatus status) {
                    // Mark changed
                    markChanged();

                    // Broadcast
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev905094.app1038528.AudioCache.broadcast.STATUS_CHANGE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev905094.app1038528.extra.STATUS", status.name());
                    intent.putExtra("com.mivorio.dev905094.app1038528.extra.FILE", source);
                    // LocalBroadcastManager delivers only inside this app's process, so only
                    // receivers registered through it see these events.
                    localBroadcastManager.sendBroadcast(intent);

                    if (listener != null)
                        listener.onStatusChanged(source, status);
                }
            };

    // Switch cache
    private void switchCache(String file, boolean mergeCurrent) {
        // A map already registered under this name, for example one filled by a finished load, is
        // adopted directly. Otherwise a map is registered at once and filled asynchronously: the
        // current one when it is to be merged, else an empty one. The LOADED broadcast then calls
        // back here with mergeCurrent true.
        AudioCacheMap newCache = getCacheMap(file);
        // When nothing is registered under the name, the map in use is registered at once, so a
        // second switch to the same name finds it instead of starting another empty one.
        if (newCache == null) {
            if (!mergeCurrent)
                cache = new AudioCacheMap(cacheDeleteListener);
            cache.statusListener = cacheStatusListener;
            // On the later LOADED broadcast switchCache runs again with merging; if the registry
            // still holds this same map, the newCache != cache test keeps it from merging into
            // itself.
            putCacheMap(file, cache);
            loadFile(file);
        } else {
            // The map was registered from elsewhere, for example by a finished load, so this
            // instance's listeners are attached to route its status changes and deletions to these
            // broadcasts.
            newCache.deleteListener = cacheDeleteListener;
            newCache.statusListener = cacheStatusListener;
            // mergeFrom is called on the registered map with the interim map as argument, so
            // entries collected while the load ran are handed to it before it replaces the interim
            // map.
            if (mergeCurrent && cache != null &&
                    newCache != cache)
                newCache.mergeFrom(cache);
            cache = newCache;
        }

        // Set only after the swap; the loader receiver compares LOADED file names against this
        // value.
        currentFile = file;
    }

    // Save current cache
    private void saveCache(String target) {
        // The target may name a different file than the one the cache belongs to; startSaver then
        // also registers the current map under that name.
        startSaver(target, cache);
    }

    // Pending downloads
    private Set<String> pendingDownloads;

    private void addPendingDownload(String from) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        // A set, so repeated adds are harmless; download returns early for a source already here,
        // so it never starts a second downloader for it.
        pendingDownloads.add(from);
    }

    private void removePendingDownload(String from) {
        if (pendingDownloads == null)
            return;
        pendingDownloads.remove(from);
        if (pendingDownloads.isEmpty())
            pendingDownloads = null;
    }

    final boolean isPendingDownload(String from) {
        // Null-safe on both the set and the argument, so callers can pass raw intent extras.
        return pendingDownloads != null && from != null &&
                pendingDownloads.contains(from);
    }


    // Receive status updates from loader
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A LOADED broadcast either answers a prefetch, marked by MERGE_AND_DELETE, or a
            // normal load; a normal LOADED for a name other than currentFile is ignored.
            if ("com.mivorio.dev905094.app1038528.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev905094.app1038528.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    // Arrange for merge and delete if requested
                    if (intent.getBooleanExtra("com.mivorio.dev905094.app1038528.extra.MERGE_AND_DELETE", false)) {
                        // mergeAndDelete returns false when the file is the current one or has no
                        // registered map, and then nothing is broadcast.
                        if (mergeAndDelete(file)) {
                            markChanged();
                            notifyLoaded(file);
                        }
                        return;
                    } else if (file.equals(currentFile)) {
                        // Merging is on, so the loaded map registered under this name receives the
                        // interim map's entries and becomes the current cache.
                        switchCache(file, true);
                        if (file.equals(queuedFile))
                            queuedFile = "";
                        // Marked changed so the merged result is written by the next saveIfChanged
                        // or ONLY_IF_CHANGED save.
                        markChanged();
                        notifyLoaded(file);
                        // Cleared last so a later LOAD request for the same file starts a new load
                        // instead of being ignored.
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev905094.app1038528.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev905094.app1038528.extra.FILENAME");
                // Only the load this instance is tracking counts; prefetch loads never set
                // loadingFile, so their cancellations are ignored.
                if (file != null && file.equals(loadingFile)) {
                    notifyCancelled(file);
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev905094.app1038528.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev905094.app1038528.extra.FILENAME");
                if (intent.getBooleanExtra("com.mivorio.dev905094.app1038528.extra.MERGE_AND_DELETE", false)) {
                    // A prefetch target that does not exist is remembered, so prefetch skips it
                    // from then on.
                    markNotFound(AudioCacheService.this, file);
                } else if (file != null && file.equals(loadingFile)) {
                    notifyError();
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev905094.app1038528.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev905094.app1038528.extra.FILENAME");
                // Errors of prefetch loads are dropped without a broadcast or a not-found mark, so
                // a later prefetch of the same file tries again.
                if (intent.getBooleanExtra("com.mivorio.dev905094.app1038528.extra.MERGE_AND_DELETE", false)) {
                    // Ignore
                } else if (file != null && file.equals(loadingFile)) {
                    notifyError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Stores true under "notfound_" plus the file name in the private "AudioCacheService"
     * preferences, the key prefetch reads. apply() writes asynchronously, and it is static so it
     * can be called with any Context.
     */
    private static void markNotFound(Context context, String file) {
        // Remember the failure
        if (file != null && file.length() > 0) {
            SharedPreferences sharedPreferences =
                    context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor =
                        sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + file, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Merges a prefetched cache file into the current one, deletes that file and forgets it.
     * Example: current file "a", prefetch of "b" loaded; the map of "b" receives the entries of
     * "a" through mergeFrom, becomes the cache, is registered under "a", the stored file "b" is
     * deleted, "notfound_b" is set and the registry entry "b" is removed.
     */
    private boolean mergeAndDelete(String file) {
        // Refusing the current file keeps the cache in use from deleting its own file.
        if (file == null || file.length() <= 0 ||
                file.equals(currentFile))
            return false;
        AudioCacheMap otherCache = getCacheMap(file);
        if (otherCache == null)
            return false;

        // Merge in to current cache
        if (otherCache != null) {
            otherCache.deleteListener = cacheDeleteListener;
            otherCache.statusListener = cacheStatusListener;
            if (otherCache != cache && cache != null)
                otherCache.mergeFrom(cache);
            cache = otherCache;
            // Re-registered under the current name so the saver and getCacheMap for that name
            // reach the merged map; putCacheMap ignores an empty currentFile.
            putCacheMap(currentFile, cache);
        }

        // Delete
        File source = getFileStreamPath(file);
        String path = source.getAbsolutePath();
        if (source.exists()) {
            // The deletion outcome is not used; the merge counts as done whether or not the file
            // is removed.
            FileDeleter deleter = new FileDeleter(new FileDeleter.FileDeleteCallback() {
                @Override
                public final void onResult(boolean deleted) {
                }
            });
            deleter.execute(path);
        }

        // Mark as not found
        markNotFound(AudioCacheService.this, file);

        // Remove from map
        if (file != null && file.length() > 0 && cacheMap != null)
            cacheMap.remove(file);
        return true;
    }


    /**
     * Null or empty names are ignored; a null map removes the entry because the ConcurrentHashMap
     * cannot hold null values.
     */
    public static void putCacheMap(String file, AudioCacheMap map) {
        if (file != null && file.length() > 0) {
            if (cacheMap == null)
                cacheMap = new ConcurrentHashMap<>();
            if (cacheMap != null) {
                if (map != null)
                    cacheMap.put(file, map);
                else
                    cacheMap.remove(file);
            }
        }
    }

    public static AudioCacheMap getCacheMap(String file) {
        // Returns null for an empty name, before the registry exists, or when no map is registered
        // under the name.
        if (file != null && file.length() > 0 && cacheMap != null) {
            return cacheMap.get(file);
        }
        return null;
    }

    private void startSaver(String file, AudioCacheMap map) {
        // A second save of the file already being saved is dropped; a save of a different name
        // replaces savingFile, so the saver broadcasts for the earlier name are then ignored.
        if (file == null || file.length() <= 0 || map == null ||
                file.equals(savingFile))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The saver receives only the file name, so the map is registered under it first.
        putCacheMap(file, map);
        intent.putExtra("com.mivorio.dev905094.app1038528.extra.FILENAME", file);
        savingFile = file;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Asks the updater service to record a finished download in a cache file other than the
     * current one; it is skipped unless file, key and path are all non-empty.
     */
    private void startUpdater(String file, String key, String path, Intent intent) {
        if (file == null || file.isEmpty() ||
                key == null || key.isEmpty() ||
                path == null || path.isEmpty())
            return;
        Intent updaterIntent = new Intent("com.mivorio.dev905094.app1038528.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                getApplicationContext(), AudioCacheUpdater.class);
        // All extras of the downloader broadcast, such as the autoplay flag and intent, are copied
        // first, then the file, key and path extras are written over them.
        if (intent != null)
            updaterIntent.putExtras(intent.getExtras());
        updaterIntent.putExtra("com.mivorio.dev905094.app1038528.extra.AUDIO_CACHE_FILENAME", file);
        updaterIntent.putExtra("com.mivorio.dev905094.app1038528.extra.KEY", key);
        updaterIntent.putExtra("com.mivorio.dev905094.app1038528.extra.PATH", path);
        ContextCompat.startForegroundService(this, updaterIntent);
    }

    // Load a cache asynchronously
    final void loadFile(String file) {
        // A repeat request for the load already running is ignored; a null or empty name starts
        // nothing.
        if (file == null || file.length() <= 0 ||
                file.equals(loadingFile))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev905094.app1038528.extra.FILENAME", file);
        loadingFile = file;
        // Loads are started as a plain service, while the saver and updater are started as
        // foreground services.
        startService(intent);

        // Remove queued file if no longer valid
        if (file.equals(queuedFile))
            queuedFile = "";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager =
                LocalBroadcastManager.getInstance(this);
        notificationManager =
                (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from API 26; below that the channel id given to the builder
        // has no effect. The channel is low importance, hidden on the lock screen, with no badge,
        // lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Create the cache
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(cacheDeleteListener);
        cache.statusListener = cacheStatusListener;

        // Receive
        if (downloaderReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev905094.app1038528.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev905094.app1038528.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev905094.app1038528.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev905094.app1038528.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev905094.app1038528.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        // Receive
        if (saverReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev905094.app1038528.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev905094.app1038528.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev905094.app1038528.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // No save can be in flight for a new registration, so a stale name cannot block
                // startSaver.
                savingFile = "";
            }
        }

        // Receive
        if (loaderReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev905094.app1038528.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev905094.app1038528.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev905094.app1038528.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev905094.app1038528.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }

        // Updater
        if (updaterReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev905094.app1038528.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev905094.app1038528.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev905094.app1038528.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    // Receive status updates from saver
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev905094.app1038528.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev905094.app1038528.extra.FILENAME");
                // Only the save this instance started is handled; broadcasts for other names are
                // ignored.
                if (file != null && file.equals(savingFile)) {
                    // Changes made while the save ran, or to another file's cache, are not in it.
                    if (file.equals(currentFile))
                        lastSaveTime = saveStartTime;

                    // Rebroadcast as an AudioCache SAVED event for clients that only listen to
                    // this service.
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev905094.app1038528.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev905094.app1038528.extra.FILENAME", file);
                    localBroadcastManager.sendBroadcast(broadcast);
                    savingFile = "";

                    // The queued file is loaded only once the save has ended; the cancel and error
                    // branches below do the same.
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.mivorio.dev905094.app1038528.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev905094.app1038528.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    // lastSaveTime is not advanced on cancel or error, so hasChanged stays true
                    // and the next saveIfChanged tries again.
                    notifyCancelled(file);
                    savingFile = "";

                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.mivorio.dev905094.app1038528.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev905094.app1038528.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    notifyError();
                    savingFile = "";

                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    // Count down active downloads; when none remain, save and leave the foreground
    private void finishDownload() {
        // Each download counted in download() is ended here once, from a downloader or updater
        // event. Example: with two downloads running the count goes 2 to 1 with no save, then 1 to
        // 0, which saves if changed and leaves the foreground.
        activeDownloads--;
        if (activeDownloads <= 0) {
            // Clamped at zero so extra calls, for example from events counted as current that this
            // instance did not start, cannot make the next download start from a negative count.
            activeDownloads = 0;

            // Save if anything has changed
            saveIfChanged();
            // true removes the progress notification along with the foreground state.
            stopForeground(true);
        }
    }

    // Receive status updates from updater
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev905094.app1038528.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev905094.app1038528.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev905094.app1038528.extra.PATH");

                    // Play if requested
                    if (intent.getBooleanExtra("com.mivorio.dev905094.app1038528.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent =
                                intent.getParcelableExtra("com.mivorio.dev905094.app1038528.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Remove and finish
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        notifyDownloaded(key, path);
                        finishDownload();
                    } else {
                        notifyDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev905094.app1038528.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev905094.app1038528.extra.KEY");
                // Cancels and errors for keys not pending here are ignored without any broadcast.
                if (key != null && key.length() > 0 &&
                        isPendingDownload(key)) {
                    removePendingDownload(key);
                    finishDownload();
                }
            } else if ("com.mivorio.dev905094.app1038528.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev905094.app1038528.extra.KEY");
                if (key != null && key.length() > 0 &&
                        isPendingDownload(key)) {
                    removePendingDownload(key);
                    finishDownload();
                }
            }
        }
    }


    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Package-visible and set in onCreate; every broadcast goes through it, so methods that
     * broadcast need onCreate to have run.
     */
    LocalBroadcastManager localBroadcastManager;
    private CacheStatusCallback listener;

    // Helper to get filename
    private static String getFileName(String path) {
        // Returns the part after the last '/', or after the last '\\' only when there is no '/'.
        // Examples: "/data/a/song.mp3" gives "song.mp3", "C:\\a\\b.ogg" gives "b.ogg", a name
        // without separators comes back unchanged, and null gives "".
        if (path == null)
            return "";
        int index = path.lastIndexOf('/');
        if (index < 0)
            index = path.lastIndexOf('\\');
        if (index >= 0)
            path = path.substring(index + 1);
        return path;
    }

    // True if a file has been specified
    public final boolean hasEntry(String from) {
        // The accessors from here on read the current map; after onDestroy sets cache to null they
        // return false, CacheItem.empty() or "".
        return cache != null && cache.hasEntry(from);
    }

    // True if content has fully been downloaded
    public final boolean isCached(String from) {
        return cache != null && cache.isCached(from);
    }

    // Get cached item
    public final CacheItem getItem(String from) {
        if (cache != null)
            return cache.getItem(from);
        return CacheItem.empty();
    }

    // Get path for cached item
    public final String getCachePath(String from) {
        if (cache != null)
            return cache.getCachePath(from);
        return "";
    }

    // Allow deleting
    public final boolean deleteCached(final String from) {
        // Returns true when deletion was attempted or the file was already gone, false when
        // caching is disabled, the source is empty or not cached; the real outcome is reported
        // later through DELETED or ERROR broadcasts. An empty stored path still returns true with
        // nothing changed.
        if (cache != null && from != null && from.length() > 0 &&
                CacheSettings.isEnabled() && cache.isCached(from)) {
            final String path = cache.getCachePath(from);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    FileDeleter deleter = new FileDeleter(new FileDeleter.FileDeleteCallback() {
                        @Override
                        public final void onResult(boolean deleted) {
                            if (deleted) {
                                // The callback reads the cache field when it runs, so it updates
                                // whichever map is current at that moment.
                                cache.setFlag(from, false);
                                cache.setStatus(from, CacheItemStatus.READY);
                                notifyDeleted(from, path);
                            } else {
                                notifyErrorFor(from,
                                        getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleter.execute(path);
                    return true;
                } else {
                    // The file is already gone, so the entry is reset without deleting anything or
                    // broadcasting.
                    cache.setFlag(from, false);
                    cache.setStatus(from, CacheItemStatus.READY);
                }
            }
            return true;
        }
        return false;
    }


    // Download to cache
    public final boolean download(String from, boolean force, boolean autoplay,
                                  PendingIntent intent) {
        // A repeat request for a source being downloaded returns true without starting another
        // downloader or counting again.
        if (isPendingDownload(from))
            return true;

        if (cache == null || from == null ||
                from.length() <= 0) {
            return false;
        }
        // Without force, a cached source whose file still exists is only reset to READY and
        // announced as ALREADY_IN_CACHE; if the file is missing, control falls through and it is
        // downloaded again.
        if (!force && cache.isCached(from)) {
            String path = cache.getCachePath(from);
            File file = new File(path);
            if (file.exists()) {
                cache.setStatus(from, CacheItemStatus.READY);

                // Broadcast
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev905094.app1038528.AudioCache.broadcast.ALREADY_IN_CACHE");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.mivorio.dev905094.app1038528.extra.FROM_URI", from);
                broadcast.putExtra("com.mivorio.dev905094.app1038528.extra.TO_PATH", path);
                localBroadcastManager.sendBroadcast(broadcast);
                return true;
            }
        }
        // The setting is checked after the cached shortcut, so files already on disk are still
        // reported while caching is disabled.
        if (!CacheSettings.isEnabled())
            return false;

        // Run in the foreground while downloading
        NotificationCompat.Builder builder = getNotificationBuilder();
        // Content text starts empty; PROGRESS broadcasts fill in the file name and progress bar.
        Notification notification = builder.setContentText("").build();
        // Counted before going to the foreground; finishDownload lowers it again and leaves the
        // foreground at zero.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

        // Mark as queued
        cache.setStatus(from, CacheItemStatus.QUEUED);

        // Makes sure the cache directory exists; the mkdirs result is not checked.
        File target = new File(cache.getDirectory());
        target.mkdirs();
        // The path is generated and stored in the map before the downloader starts, so TO_PATH
        // reads back the stored path.
        String targetStr = cache.generatePath(from);
        cache.setPath(from, targetStr);

        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.mivorio.dev905094.app1038528.extra.FROM_URI", from);
        downloadIntent.putExtra("com.mivorio.dev905094.app1038528.extra.TO_PATH", cache.getCachePath(from));
        downloadIntent.putExtra("com.mivorio.dev905094.app1038528.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.mivorio.dev905094.app1038528.extra.AUTOPLAY", autoplay);
        // Tags the download with the cache file in use now; if the cache is switched before it
        // ends, the receiver sees it as not current and hands it to the updater.
        downloadIntent.putExtra("com.mivorio.dev905094.app1038528.extra.AUDIO_CACHE_FILENAME", currentFile);
        downloadIntent.putExtra("com.mivorio.dev905094.app1038528.extra.TIMESTAMP", System.currentTimeMillis());
        if (intent != null) {
            downloadIntent.putExtra("com.mivorio.dev905094.app1038528.extra.AUTOPLAY_INTENT", intent);
        }
        // OVERWRITE is false and text/html is listed as a type the downloader must not accept.
        downloadIntent.putExtra("com.mivorio.dev905094.app1038528.extra.OVERWRITE", false);
        ArrayList<String> mimetypes = new ArrayList<>();
        mimetypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.mivorio.dev905094.app1038528.extra.UNACCEPTABLE_MIME_TYPES", mimetypes);
        startService(downloadIntent);

        // Add pending download
        addPendingDownload(from);
        return true;
    }


    // Load another cache file to merge into the current one, then delete it
    public final void prefetch(String file) {
        if (file.length() <= 0)
            return;
        boolean skip = false;
        if (file.length() > 0) {
            SharedPreferences sharedPreferences =
                    getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPreferences != null) {
                // Files marked by markNotFound are skipped on every later call unless that
                // preference key is cleared.
                skip = sharedPreferences.getBoolean("notfound_" + file, false);
            }
        }
        // The current file is never prefetched, since mergeAndDelete would refuse it anyway.
        if (skip || file.equals(currentFile))
            return;
        // loadingFile is not set, so this load can run beside a normal load; the MERGE_AND_DELETE
        // extra lets the loader receiver tell the two apart.
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev905094.app1038528.extra.FILENAME", file);
        intent.putExtra("com.mivorio.dev905094.app1038528.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }


    // Lifecycle
    @Override
    public IBinder onBind(Intent intent) {
        // The LocalBinder carries this instance, so bound clients call its public methods directly
        // in the same process.
        return new LocalBinder<>(AudioCacheService.this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM do nothing here beyond starting the service.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev905094.app1038528.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev905094.app1038528.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.mivorio.dev905094.app1038528.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current file; if that is empty too,
            // startSaver and loadFile ignore the request.
            if ((file == null || file.length() == 0) &&
                    currentFile != null &&
                    currentFile.length() > 0) {
                file = currentFile;
            }
            // With ONLY_IF_CHANGED the save runs only when a change is newer than the last
            // completed save.
            if (intent.getBooleanExtra("com.mivorio.dev905094.app1038528.extra.ONLY_IF_CHANGED", false)) {
                if (hasChanged())
                    saveCache(file);
            } else {
                saveCache(file);
            }
        } else if (action.equals("com.mivorio.dev905094.app1038528.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.mivorio.dev905094.app1038528.extra.FILENAME");
            if ((file == null || file.length() == 0) &&
                    currentFile != null &&
                    currentFile.length() > 0) {
                file = currentFile;
            }
            loadFile(file);
        } else if (action.equals("com.mivorio.dev905094.app1038528.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev905094.app1038528.AudioCache.action.DOWNLOAD")) {
            String from = intent.getStringExtra("com.mivorio.dev905094.app1038528.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev905094.app1038528.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev905094.app1038528.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev905094.app1038528.extra.AUTOPLAY_INTENT");
            download(from, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.mivorio.dev905094.app1038528.AudioCache.action.DELETE")) {
            String from = intent.getStringExtra("com.mivorio.dev905094.app1038528.extra.FROM_URI");
            deleteCached(from);
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it unless new
        // start requests arrive.
        return START_NOT_STICKY;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once on the "audio_cache" channel created in onCreate; ongoing and alerting once,
        // so repeated progress updates do not alert again.
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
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

    /**
     * Number of downloads started by download() that have not yet been ended by finishDownload.
     */
    private int activeDownloads;

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so no broadcast reaches this instance after its map is
        // detached below.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Always save if anything changed
        saveIfChanged();

        // Disconnect
        if (cache != null) {
            // Detaching the listeners stops a map kept in the static registry from calling back
            // into this destroyed instance.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


    public final void setCacheFlag(String from, boolean flag) {
        // These setters pass straight to the current map and do nothing once cache is null.
        if (cache != null)
            cache.setFlag(from, flag);
    }

    public final void setItemStatus(String from, CacheItemStatus status) {
        if (cache != null)
            cache.setStatus(from, status);
    }

    public final void setProgress(String from, int value) {
        if (cache != null)
            cache.setProgress(from, value);
    }

    public final void cancelDownload(String from) {
        // Only QUEUED or DOWNLOADING sources are cancelled; the pending set and active count are
        // updated when the downloader's CANCELLED broadcast comes back.
        if (cache != null && from != null &&
                from.length() > 0) {
            CacheItemStatus status = cache.getStatus(from);

            // Cancel
            if (status == CacheItemStatus.QUEUED ||
                    status == CacheItemStatus.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev905094.app1038528.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev905094.app1038528.extra.FROM_URI", from);
                intent.putExtra("com.mivorio.dev905094.app1038528.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev905094.app1038528.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    public final boolean startDownload(String from) {
        // A plain download: no force, no autoplay, no PendingIntent.
        return download(from, false, false, null);
    }

    public final void setCurrentFile(String target) {
        // Example: current "a", target "b": the map is registered and saved under "a", then
        // switchCache("b", false) registers a fresh empty map under "b" and starts loading "b".
        // With no current file the entries collected so far are merged into "b" instead, and with
        // cache null a fresh map is created.
        if (target.length() <= 0)
            return;
        if (cache != null) {
            if (target.equals(currentFile))
                return;
            if (currentFile == null || currentFile.length() <= 0) {
                switchCache(target, true);
                return;
            }
            // Try saving right away, then switching cache
            putCacheMap(currentFile, cache);
            saveCache(currentFile);
        }

        // Switch caches
        switchCache(target, false);
    }

    // Receive status updates from downloader
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename =
                    intent.getStringExtra("com.mivorio.dev905094.app1038528.extra.AUDIO_CACHE_FILENAME");
            // True when the event's download was started while its cache file was the current one.
            boolean isCurrent =
                    cacheFilename != null && cacheFilename.equals(currentFile);
            if ("com.mivorio.dev905094.app1038528.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev905094.app1038528.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    // For another cache file's download, a source unknown to the current map is
                    // ignored entirely.
                    if (!isCurrent && !cache.hasEntry(from))
                        return;
                    String targetStr = intent.getStringExtra("com.mivorio.dev905094.app1038528.extra.TO_PATH");
                    cache.setStatus(from, CacheItemStatus.DOWNLOADING);
                    // Adds the source to the pending set without changing activeDownloads.
                    addPendingDownload(from);

                    // Broadcast
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev905094.app1038528.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev905094.app1038528.extra.FROM_URI", from);
                    broadcast.putExtra("com.mivorio.dev905094.app1038528.extra.TO_PATH", targetStr);
                    localBroadcastManager.sendBroadcast(broadcast);
                }
            }
            if ("com.mivorio.dev905094.app1038528.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev905094.app1038528.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrent || cache.hasEntry(from)) {
                        String targetStr = intent.getStringExtra("com.mivorio.dev905094.app1038528.extra.TO_PATH");
                        // The flag marks the entry as fully cached, which isCached and
                        // deleteCached then rely on.
                        cache.setFlag(from, true);
                        cache.setStatus(from, CacheItemStatus.DOWNLOADED);

                        // Play if requested
                        if (intent.getBooleanExtra("com.mivorio.dev905094.app1038528.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent =
                                    intent.getParcelableExtra("com.mivorio.dev905094.app1038528.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Remove and finish
                        boolean wasPending =
                                (isCurrent ||
                                        isPendingDownload(from));
                        removePendingDownload(from);
                        notifyDownloaded(from, targetStr);
                        if (wasPending) {
                            finishDownload();
                        }
                    }

                    // Update the cache file the download belongs to
                    if (!isCurrent) {
                        String targetStr = intent.getStringExtra("com.mivorio.dev905094.app1038528.extra.TO_PATH");
                        startUpdater(cacheFilename, from, targetStr, intent);
                    }
                }
            } else if ("com.mivorio.dev905094.app1038528.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev905094.app1038528.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrent || cache.hasEntry(from)) {
                        // Byte counts are cast to int for the progress bar, so sizes above
                        // Integer.MAX_VALUE bytes overflow.
                        long progress = intent.getLongExtra("com.mivorio.dev905094.app1038528.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev905094.app1038528.extra.TOTAL_BYTES", 0);
                        String targetStr = intent.getStringExtra("com.mivorio.dev905094.app1038528.extra.TO_PATH");
                        String fileName = (targetStr != null) ? getFileName(targetStr) : "";
                        Notification notification =
                                getNotificationBuilder().setContentText(fileName)
                                        .setProgress((int) totalBytes,
                                                (int) progress, false).build();
                        // Uses the same id as startForeground, so this replaces the foreground
                        // notification instead of adding one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.mivorio.dev905094.app1038528.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev905094.app1038528.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrent || cache.hasEntry(from)) {
                        cache.setStatus(from, CacheItemStatus.CANCELLED);
                        if (isCurrent || isPendingDownload(from)) {
                            removePendingDownload(from);
                            finishDownload();
                        }
                    }
                }
            } else if ("com.mivorio.dev905094.app1038528.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev905094.app1038528.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrent || cache.hasEntry(from)) {
                        cache.setStatus(from, CacheItemStatus.ERROR);
                        // A message from the downloader is sent in the FILE extra of an ERROR
                        // broadcast; without one the generic error with an empty FILE is sent.
                        String errorInfo = intent.getStringExtra("com.mivorio.dev905094.app1038528.extra.ERROR_MESSAGE");
                        if (errorInfo != null && errorInfo.length() > 0) {
                            // Broadcast error
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev905094.app1038528.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.mivorio.dev905094.app1038528.extra.FILE", errorInfo);
                            localBroadcastManager.sendBroadcast(broadcast);
                        } else {
                            notifyError();
                        }
                        if (isCurrent || isPendingDownload(from)) {
                            removePendingDownload(from);
                            finishDownload();
                        }
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * The helpers below each send one AudioCache broadcast with the default category through
     * localBroadcastManager.
     */
    final void notifyLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev905094.app1038528.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev905094.app1038528.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void notifyCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev905094.app1038528.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev905094.app1038528.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void notifyDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev905094.app1038528.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev905094.app1038528.extra.FROM_URI", from);
        intent.putExtra("com.mivorio.dev905094.app1038528.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void notifyError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev905094.app1038528.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE is an empty string for errors not tied to a file or message.
        intent.putExtra("com.mivorio.dev905094.app1038528.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void notifyErrorFor(String file, String message) {
        // Broadcast error
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev905094.app1038528.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the downloader error path, which puts its message in FILE, this one sends both
        // the message and the item name.
        intent.putExtra("com.mivorio.dev905094.app1038528.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev905094.app1038528.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void notifyDeleted(String from, String to) {
        // Sent for successful deletions by the map and by deleteCached, with the source and the
        // deleted path.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev905094.app1038528.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev905094.app1038528.extra.FROM_URI", from);
        intent.putExtra("com.mivorio.dev905094.app1038528.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }
}
