/*
 * Android service that keeps one current AudioCacheMap of downloaded audio files and coordinates
 * the helper services that download files, load and save cache files, and record downloads in
 * cache files that are not current. Requests come through the AudioCache methods, exposed by the
 * binder returned from onBind, or through the actions handled in onStartCommand. Downloads are
 * handed to FileDownloader, and its local broadcasts come back to FileDownloaderReceiver, which
 * updates item states, the progress notification and the active download count. Loads and saves
 * run in AudioCacheLoader and AudioCacheSaver; their result broadcasts clear loadingFileName and
 * savingFileName, so the same file is never requested twice at once. Maps are shared by cache file
 * name through the static cacheMaps registry, and every item status change stamps lastChangeTime
 * against the lastSaveTime of the last completed save.
 */
package com.melvirix.shylat.net;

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

public class AudioCacheService extends Service implements AudioCache {
    /**
     * Capacity passed to each AudioCacheMap this service creates, in the field initializer, in
     * start and in onCreate; what the number bounds is decided inside AudioCacheMap.
     */
    static int getDefaultCacheSize() { return 1024; }

    /**
     * Static registry of maps keyed by cache file name, shared by every instance of the service
     * and created lazily by registerMap. It stays null until the first registration, so every
     * reader checks for null first. A map registered here outlives the service instance that
     * registered it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Set in onCreate; every broadcast helper and receiver below sends through it, so none of them
     * may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Each receiver is created and registered in onCreate only while its field is null, and
     * unregistered and set back to null in onDestroy, so a non-null field means the receiver is
     * registered.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Optional listener told of each status change after the local broadcast in broadcastListener;
     * null means no one is told.
     */
    private StatusListener externalListener;

    /**
     * Number of downloads holding the foreground notification. showForegroundNotification adds one
     * per started download; each finish path that counts as pending subtracts one and, at zero or
     * below, clamps it to 0, saves if changed and stops the foreground state. Example: two
     * downloads started give 2, the first DOWNLOADED gives 1 and keeps the notification, the
     * second gives 0 and removes it.
     */
    private int activeDownloads;
    /**
     * Name of the cache file with a save outstanding, empty for none. startSaving refuses to start
     * a second save of the same name, and the saver receiver clears it when SAVED, CANCELLED or
     * ERROR arrives for that name.
     */
    private String savingFileName;
    /**
     * Name of the cache file with a regular load outstanding, empty for none. loadFile refuses a
     * second load of the same name; the loader receiver clears it on LOADED for the current file
     * and on CANCELLED, FILE_NOT_FOUND or ERROR of that load.
     */
    private String loadingFileName;
    /**
     * Name of the cache file whose map is current; empty until setCurrent picks one, and an empty
     * name makes setCurrent merge into the new map instead of saving first.
     */
    private String currentFileName = "";
    /**
     * File queued to be loaded once the outstanding save finishes, empty for none; loadFile and
     * the saver receiver reset it to empty once its load is started.
     */
    private String nextFileName = "";
    /**
     * URLs with a download in flight. It is null rather than empty when nothing is pending, so
     * each place that removes an entry sets it back to null after the last removal, and isPending
     * treats null as empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Obtained in onCreate and used to post progress updates under the same id as the foreground
     * notification.
     */
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so each progress update only overrides the
     * content text and progress bar.
     */
    private NotificationCompat.Builder notificationBuilder;

    // Mark the current cache dirty for saving
    private long lastChangeTime;
    /**
     * Time the last save for the outstanding file name reported SAVED. Both timestamps start at 0,
     * so nothing counts as changed until a status change or a load stamps lastChangeTime.
     */
    private long lastSaveTime;

    // Reports the result of file deletions in the cache map
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(final String key, final String path, final boolean success) {
            // A failed delete is reported as an error broadcast keyed by the file key, with the
            // path placed inside the localized message.
            if (success)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Field initializers run in declaration order, so deleteListener above is already set here
     * while broadcastListener below is still null; that is why the status listener is attached in
     * onCreate instead. start, the loader receiver and onDestroy later replace or null this field.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    // Broadcast listener is called for all notifications about changes to the current cache
    private StatusListener broadcastListener = new StatusListener() {
        @Override
        public void onStatusChanged(final String fileKey, final CacheItem.CacheState state) {
            // Remember the last time the cache was changed
            lastChangeTime = System.currentTimeMillis();
            // Broadcast locally
            Intent intent = new Intent();
            // The state travels as the enum constant name, which CacheItem.CacheState.valueOf
            // turns back into the constant; FILE carries the item key whose state changed.
            intent.setAction("com.melvirix.shylat.net.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.melvirix.shylat.net.extra.STATUS", state.name());
            intent.putExtra("com.melvirix.shylat.net.extra.FILE", fileKey);
            localBroadcastManager.sendBroadcast(intent);
            // Also notify external listener, if any
            if (externalListener != null)
                externalListener.onStatusChanged(fileKey, state);
        }
    };

    /**
     * Stores the map under a cache file name, or removes the entry when the map is null, since
     * ConcurrentHashMap accepts neither null keys nor null values. Null or empty names are
     * ignored. Being static, the entry stays available through getMap after this service instance
     * is destroyed.
     */
    public static void registerMap(final String fileKey, final AudioCacheMap map) {
        if (fileKey != null && fileKey.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (map != null)
                    cacheMaps.put(fileKey, map);
                else
                    cacheMaps.remove(fileKey);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is stored
     * under the name; start takes null as the signal to create and load a fresh map.
     */
    public static AudioCacheMap getMap(final String fileKey) {
        if (fileKey != null && fileKey.length() > 0 && cacheMaps != null)
            return cacheMaps.get(fileKey);
        return null;
    }

    /**
     * Persists a per-file flag in the private "AudioCacheService" preferences under "notfound_"
     * followed by the name, so a file named "cache_a" is stored as "notfound_cache_a". apply
     * writes in the background, and mergeAndDelete checks this flag before asking the loader for
     * the file.
     */
    private static void markNotFound(final Context context, final String fileKey) {
        if (fileKey != null && fileKey.length() > 0) {
            SharedPreferences prefs =
                    context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileKey, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag markNotFound writes, defaulting to false for a null or empty name and for any
     * name never marked. This class never clears the flag, so once a file is marked,
     * mergeAndDelete skips it from then on.
     */
    private static boolean isMarkedNotFound(final Context context, final String fileKey) {
        if (fileKey != null && fileKey.length() > 0) {
            SharedPreferences prefs =
                    context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null)
                return prefs.getBoolean("notfound_" + fileKey, false);
        }
        return false;
    }

    /**
     * Starts AudioCacheSaver for the given file, registering the map under that name first so it
     * is in the registry when the saver runs. A save already outstanding for the same name is not
     * restarted. Another name overwrites savingFileName, so only the latest save's result is
     * matched by the saver receiver. ContextCompat.startForegroundService calls
     * startForegroundService on API 26 and later and startService below.
     */
    private void startSaving(final String fileName, final AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null
                && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerMap(fileName, map);
            intent.putExtra("com.melvirix.shylat.net.extra.FILENAME", fileName);
            savingFileName = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes fileName current. When no map is registered for it, a fresh empty map with this
     * service's listeners becomes current, is registered and a load is started; the loader's
     * LOADED broadcast later calls start again, which then uses whatever map is registered under
     * the name. When a map is registered, it becomes current directly.
     */
    private void start(final String fileName, final boolean merge) {
        AudioCacheMap newMap = getMap(fileName);
        if (newMap == null) {
            // New current map
            currentMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            currentMap.statusListener = broadcastListener;
            registerMap(fileName, currentMap);
            // Load the new current map
            loadFile(fileName);
        }
        else {
            // Listeners are set on the registered map so its status changes and deletes reach this
            // service's broadcasts the same way as for a map created here.
            newMap.deleteListener = deleteListener;
            newMap.statusListener = broadcastListener;
            // Group uncached files from old map with new cache
            if (merge && currentMap != null && newMap != currentMap)
                newMap.mergeFrom(currentMap);
            // Replace the current map
            currentMap = newMap;
        }
        // Set in both branches, so currentFileName names the new file even while its load is still
        // running.
        currentFileName = fileName;
    }

    /**
     * Saves the current file only when a status change or load came after the last completed save;
     * called when the last active download ends and from onDestroy.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            saveFile(currentFileName);
        }
    }

    /**
     * Saves without checking for changes; setCurrent calls it before switching, so the outgoing
     * cache is written under its own name while currentMap still points at it.
     */
    private void saveCurrent() {
        registerMap(currentFileName, currentMap);
        saveFile(currentFileName);
    }

    /**
     * Saves currentMap under the given name, which can differ from currentFileName when a
     * SAVE_CACHE request passes its own FILENAME.
     */
    private void saveFile(final String fileName) {
        startSaving(fileName, currentMap);
    }

    /**
     * Starts AudioCacheLoader with a plain startService unless a load of the same name is
     * outstanding; a null or empty key does nothing. The loader later reports through
     * AudioCacheLoaderReceiver.
     */
    void loadFile(final String fileKey) {
        if (fileKey != null && fileKey.length() > 0 && !fileKey.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.melvirix.shylat.net.extra.FILENAME", fileKey);
            loadingFileName = fileKey;
            startService(intent);
            // Loading the queued next file directly here means the saver receiver does not load it
            // a second time.
            if (fileKey.equals(nextFileName))
                nextFileName = "";
        }
    }

    /**
     * These three setters forward to currentMap and do nothing while it is null, which is the case
     * after onDestroy.
     */
    public void setItemProgress(final String key, final int progress) {
        if (currentMap != null)
            currentMap.setProgress(key, progress);
    }

    public void setItemProgressState(final String key, final int progress,
                                     final CacheItem.CacheState state) {
        if (currentMap != null)
            currentMap.setProgressState(key, progress, state);
    }

    public void setItemState(final String key, final CacheItem.CacheState state) {
        if (currentMap != null)
            currentMap.setState(key, state);
    }

    // Send downloaded broadcast
    void broadcastDownloaded(final String fileKey, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.melvirix.shylat.net.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FROM_URI carries the item key, which for downloads is the source URL, and TO_PATH the
        // local file path; the already-in-cache and deleted broadcasts use the same pair of
        // extras.
        intent.putExtra("com.melvirix.shylat.net.extra.FROM_URI", fileKey);
        intent.putExtra("com.melvirix.shylat.net.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by downloadFile instead of starting a download when the item is ready and its file
     * still exists.
     */
    private void broadcastAlreadyInCache(final String fileKey, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.melvirix.shylat.net.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melvirix.shylat.net.extra.FROM_URI", fileKey);
        intent.putExtra("com.melvirix.shylat.net.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Send deleted (file delete) broadcast
    void broadcastDeleted(final String fileKey, final String path) {
        // Sent both from the map's delete listener and from the FileDeleter callback in
        // deleteCachedFile.
        Intent intent = new Intent();
        intent.setAction("com.melvirix.shylat.net.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melvirix.shylat.net.extra.FROM_URI", fileKey);
        intent.putExtra("com.melvirix.shylat.net.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Send loaded broadcast
    void broadcastLoaded(final String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.melvirix.shylat.net.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent after the current file finishes loading and after a merge-and-delete load has been
        // merged in.
        intent.putExtra("com.melvirix.shylat.net.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Send cancelled broadcast
    void broadcastCancelled(final String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.melvirix.shylat.net.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Used for both cancelled loads and cancelled saves; only the file name in the extra tells
        // them apart.
        intent.putExtra("com.melvirix.shylat.net.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Send error broadcast with error message
    void broadcastErrorMessage(final String fileKey, final String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.melvirix.shylat.net.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The message is paired with the item key so a listener can attach it to that item.
        intent.putExtra("com.melvirix.shylat.net.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.melvirix.shylat.net.extra.FILE", fileKey);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Send error broadcast
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.melvirix.shylat.net.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE marks an error not tied to an item, as for failed loads and saves or
        // download errors that arrive without a message.
        intent.putExtra("com.melvirix.shylat.net.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    // Count the download and show the progress notification in the foreground
    private void showForegroundNotification(final Notification notification) {
        // Each call adds one to activeDownloads, to be matched by one decrement in a finish path.
        // startForeground with the same id replaces the single notification rather than adding
        // another.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Strict comparison, so a change stamped in the same millisecond as a save counts as saved.
     * Example: lastChangeTime 5000 and lastSaveTime 4000 give true; after a save reported at 6000
     * it gives false.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Creates the builder on first use and returns the same instance afterwards, so later calls
     * only override content text and progress. The channel id "audio_cache" matches the channel
     * created in onCreate; ongoing and only-alert-once make the progress notification persistent
     * and quiet on updates.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * False when no download is pending, that is when the set is null, or when the URL is null.
     */
    boolean isPending(final String urlString) {
        return pendingDownloads != null && urlString != null
                && pendingDownloads.contains(urlString);
    }

    /**
     * Called when downloadFile starts a download and again when the downloader reports
     * DOWNLOADING; as a set, the second add changes nothing.
     */
    private void addPendingDownload(final String urlString) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(urlString);
    }

    /**
     * Download with no overwrite and no autoplay.
     */
    public boolean download(String urlString) {
        return downloadFile(urlString, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, already cached with an existing file, or a
     * download was started; returns false with no current map, a null or empty URL, or no
     * connection. A ready item whose file has disappeared falls through and is downloaded again,
     * and overwrite skips the cache check altogether.
     */
    public boolean downloadFile(final String urlString, final boolean overwrite,
                                final boolean autoplay, final PendingIntent autoplayIntent) {
        if (isPending(urlString)) {
            // Download already in progress
            return true;
        }
        if (currentMap != null && urlString != null && urlString.length() > 0) {
            if (!overwrite && currentMap.isReady(urlString)) {
                // Already cached
                String path = currentMap.getPath(urlString);
                // The path only counts as cached if the file is really on disk; otherwise the code
                // below downloads it again.
                File file = new File(path);
                if (file.exists()) {
                    // The cached file exists
                    currentMap.setState(urlString, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(urlString, path);
                    return true;
                }
            }
            // Offline, nothing is queued and no notification is shown, and the method returns
            // false.
            if (ConnectivityChecker.isConnected()) {
                // Create a notification to display the download status
                showForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                // Mark the item as queued for download
                currentMap.setState(urlString, CacheItem.CacheState.QUEUED);
                // Create the cache directory
                File dir = new File(currentMap.getDirectory());
                // The result of mkdirs is ignored because it is also false when the directory
                // already exists.
                dir.mkdirs();
                // Initiate file downloader service
                final String tempPath = currentMap.getTempPath(urlString);
                // The item's path is switched to the temporary path before the intent is built, so
                // TO_PATH below reads that temporary path back from the map; getCachedPath returns
                // it while the download runs.
                currentMap.setPath(urlString, tempPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.melvirix.shylat.net.extra.FROM_URI", urlString);
                intent.putExtra("com.melvirix.shylat.net.extra.TO_PATH",
                        currentMap.getPath(urlString));
                // Requests audio content only; text/html is listed below as a MIME type the
                // downloader is to reject.
                intent.putExtra("com.melvirix.shylat.net.extra.ACCEPT_HEADER",
                        "audio/*");
                intent.putExtra("com.melvirix.shylat.net.extra.AUTOPLAY", autoplay);
                // Ties the download to the cache file current when it began;
                // FileDownloaderReceiver compares it with currentFileName to decide between
                // updating currentMap and handing the result to AudioCacheUpdater.
                intent.putExtra("com.melvirix.shylat.net.extra.AUDIO_CACHE_FILENAME",
                        currentFileName);
                // Start time in milliseconds; cancelDownload sends the same extra with its cancel
                // request.
                intent.putExtra("com.melvirix.shylat.net.extra.TIMESTAMP",
                        System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.melvirix.shylat.net.extra.AUTOPLAY_INTENT",
                            autoplayIntent);
                intent.putExtra("com.melvirix.shylat.net.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra(
                        "com.melvirix.shylat.net.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(intent);
                // Marking the URL pending makes a repeat call return true at the top, without a
                // second download or a second activeDownloads increment.
                addPendingDownload(urlString);
                return true;
            }
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The request goes to FileDownloader as a
     * CANCEL action with the key, a timestamp and the current cache file name, and the resulting
     * CANCELLED broadcast sets the item state and releases the pending entry and count.
     */
    public void cancelDownload(final String key) {
        if (currentMap != null && key != null && key.length() > 0) {
            CacheItem.CacheState state = currentMap.getState(key);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.melvirix.shylat.net.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.melvirix.shylat.net.extra.FROM_URI", key);
                intent.putExtra("com.melvirix.shylat.net.extra.TIMESTAMP",
                        System.currentTimeMillis());
                intent.putExtra("com.melvirix.shylat.net.extra.AUDIO_CACHE_FILENAME",
                        currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Requires a current map, a non-empty key, a connection and a ready item, and returns false
     * otherwise. A null or empty path returns true with nothing changed. An existing file is
     * deleted in the background by FileDeleter, and only on success is the item unpinned, set to
     * READY and a deleted broadcast sent. A file already gone is unpinned and set to READY at
     * once, without a broadcast.
     */
    public boolean deleteCachedFile(final String fileKey) {
        if (currentMap != null && fileKey != null && fileKey.length() > 0
                && ConnectivityChecker.isConnected()
                && currentMap.isReady(fileKey)) {
            final String path = currentMap.getPath(fileKey);
            if (path != null && path.length() > 0) {
                File f = new File(path);
                if (f.exists()) {
                    // The callback reads the currentMap field when it runs, so it updates
                    // whichever map is current at completion, which may not be the map the path
                    // was taken from.
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onComplete(boolean success) {
                            if (success) {
                                currentMap.setPinned(fileKey, false);
                                currentMap.setState(fileKey, CacheItem.CacheState.READY);
                                broadcastDeleted(fileKey, path);
                            }
                            else
                                broadcastErrorMessage(fileKey,
                                        getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                }
                else {
                    currentMap.setPinned(fileKey, false);
                    currentMap.setState(fileKey, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * These lookups answer false, an empty string or an empty item while currentMap is null, so
     * callers get a value even after onDestroy.
     */
    public boolean isCached(final String fileKey) {
        if (currentMap != null)
            return currentMap.isCached(fileKey);
        return false;
    }

    public boolean isReady(final String fileKey) {
        if (currentMap != null)
            return currentMap.isReady(fileKey);
        return false;
    }

    /**
     * While a download is running this is the temporary path that downloadFile stored in the map.
     */
    public String getCachedPath(final String fileKey) {
        if (currentMap != null)
            return currentMap.getPath(fileKey);
        return "";
    }

    /**
     * Reverse lookup from a local path to the item key, through the current map only.
     */
    public String getFileKey(final String path) {
        if (currentMap != null)
            return currentMap.getFileKey(path);
        return "";
    }

    /**
     * Switches the current cache file; an equal name returns at once without reloading. When
     * currentMap is null, as after onDestroy, neither merge nor save happens and start builds a
     * fresh map. A null fileKey throws NullPointerException at length(), and an empty one does
     * nothing.
     */
    public void setCurrent(final String fileKey) {
        if (fileKey.length() > 0) {
            boolean merge = false;
            if (currentMap != null) {
                if (fileKey.equals(currentFileName))
                    return;
                // Without a current file the current map is merged into the new one,
                // otherwise the current cache is saved first
                if (currentFileName == null || currentFileName.length() <= 0)
                    merge = true;
                else
                    saveCurrent();
            }
            // With merge set, start hands the old map to mergeFrom only when a map is already
            // registered for the new name; otherwise the old map is dropped and a fresh one is
            // loaded.
            start(fileKey, merge);
        }
    }

    /**
     * Asks AudioCacheLoader to load another cache file with MERGE_AND_DELETE set; the loader
     * receiver then merges it, deletes the file and marks it not found. Files already marked and
     * the current file are skipped. loadingFileName is not set, so this load neither blocks nor is
     * matched against regular loads.
     */
    public void mergeAndDelete(final String fileKey) {
        if (fileKey.length() > 0) {
            if (!isMarkedNotFound(this, fileKey)) {
                if (!fileKey.equals(currentFileName)) {
                    // Load the cache file to merge it into the current cache and delete it
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.melvirix.shylat.net.extra.FILENAME", fileKey);
                    intent.putExtra("com.melvirix.shylat.net.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    public String getCacheDirectory() {
        if (currentMap != null)
            return currentMap.getDirectory();
        return "";
    }

    public CacheItem getCacheItem(final String key) {
        if (currentMap != null)
            return currentMap.getItem(key);
        // Returns CacheItem.empty() rather than null when there is no current map.
        return CacheItem.empty();
    }

    public void setItemPinned(final String key, boolean pinned) {
        if (currentMap != null)
            currentMap.setPinned(key, pinned);
    }

    /**
     * Runs once per service instance before any start or bind: gets the broadcast manager, creates
     * the notification channel on API 26 and later, attaches the status listener to the current
     * map and registers the four local receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Create local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Create notification manager
        notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The id of the channel.
        String CHANNEL_ID = "audio_cache";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            // Low importance shows the download notification without sound; with badges, lights
            // and vibration off below, progress updates stay quiet.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            // VISIBILITY_SECRET keeps the download notification off the secure lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            // Configure the notification channel.
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            // Creating a channel whose id already exists does not change its importance or other
            // user-adjustable settings, so later changes to the values above need a new channel id
            // to take effect on installed apps.
            notificationManager.createNotificationChannel(channel);
        }

        // Sanity check of map
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY)
            currentMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        // A null map or the shared EMPTY instance is replaced with a fresh map before the listener
        // is attached. The listener is attached here because broadcastListener is still null when
        // the currentMap field initializer runs.
        currentMap.statusListener = broadcastListener;

        if (downloaderReceiver == null) {
            // Register intent filter for downloader completion broadcasts
            IntentFilter filter = new IntentFilter(
                    "com.melvirix.shylat.net.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.melvirix.shylat.net.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.melvirix.shylat.net.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.melvirix.shylat.net.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.melvirix.shylat.net.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            // Register intent filter for saver completion broadcasts
            IntentFilter filter = new IntentFilter(
                    "com.melvirix.shylat.net.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.melvirix.shylat.net.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.melvirix.shylat.net.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Resetting on registration ensures a stale name from before cannot block the next
                // startSaving.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            // Register intent filter for loader completion broadcasts
            IntentFilter filter = new IntentFilter(
                    "com.melvirix.shylat.net.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.melvirix.shylat.net.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.melvirix.shylat.net.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.melvirix.shylat.net.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Resetting on registration ensures a stale name from before cannot block the next
                // loadFile.
                loadingFileName = "";
            }
        }
        // Updater results arrive for downloads that belonged to another cache file and were handed
        // to AudioCacheUpdater by the SET_DOWNLOADED request in FileDownloaderReceiver.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.melvirix.shylat.net.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.melvirix.shylat.net.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.melvirix.shylat.net.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Receivers are unregistered first and savingFileName reset, so the final saveIfChanged is not
     * blocked by an earlier outstanding save, although its result is no longer received by this
     * instance.
     */
    @Override
    public void onDestroy() {
        // Disconnect downloader broadcast receiver
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        // Disconnect saver broadcast receiver
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        // Disconnect loader broadcast receiver
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        // Disconnect updater broadcast receiver
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Save the current cache if it changed
        saveIfChanged();
        // Detach the listeners from the current map
        if (currentMap != null) {
            // The map may stay in the static cacheMaps registry after this instance is gone, so
            // its listeners are cleared to stop it calling back into this service.
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        // With currentMap null, the public lookups and setters fall back to their empty results
        // until a new instance is created.
        currentMap = null;

        super.onDestroy();
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when clients bind
     * again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Each bind returns a new ServiceBinder built around this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Dispatches start actions to the same methods the binder exposes. SAVE_CACHE and LOAD_CACHE
     * fall back to currentFileName when FILENAME is missing or empty. START_NOT_STICKY means the
     * system does not recreate the service after killing it unless start requests are still
     * pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.melvirix.shylat.net.AudioCache.action.START")) {
            // Nothing to do besides starting the service
        }
        else if (action.equals("com.melvirix.shylat.net.AudioCache.action.SAVE_CACHE") ) {
            String fileName = intent.getStringExtra(
                    "com.melvirix.shylat.net.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null
                    && currentFileName.length() > 0)
                fileName = currentFileName;
            // Example: with ONLY_IF_CHANGED true, lastChangeTime 5000 and lastSaveTime 6000 skip
            // the save; with the extra false or missing, a save is requested regardless of
            // changes.
            if (!intent.getBooleanExtra("com.melvirix.shylat.net.extra.ONLY_IF_CHANGED", false)
                    || hasChangedSinceSave())
                saveFile(fileName);
        }
        else if (action.equals("com.melvirix.shylat.net.AudioCache.action.LOAD_CACHE") ) {
            String fileName = intent.getStringExtra(
                    "com.melvirix.shylat.net.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null
                    && currentFileName.length() > 0)
                fileName = currentFileName;
            loadFile(fileName);
        }
        else if (action.equals("com.melvirix.shylat.net.AudioCache.action.SET_ITEM")) {
            // Unused
        }
        else if (action.equals("com.melvirix.shylat.net.AudioCache.action.DOWNLOAD")) {
            // The boolean result of downloadFile is dropped here; failures show only through the
            // absence of later broadcasts.
            downloadFile(
                          intent.getStringExtra(
                                  "com.melvirix.shylat.net.extra.FROM_URI"),
                          intent.getBooleanExtra(
                                  "com.melvirix.shylat.net.extra.OVERWRITE", false),
                          intent.getBooleanExtra(
                                  "com.melvirix.shylat.net.extra.AUTOPLAY", false),
                            intent.getParcelableExtra(
                                  "com.melvirix.shylat.net.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.melvirix.shylat.net.AudioCache.action.DELETE"))
            deleteCachedFile(intent.getStringExtra(
                    "com.melvirix.shylat.net.extra.FROM_URI"));
        return START_NOT_STICKY;
    }

    // Receives status updates from the file downloader.
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles FileDownloader broadcasts. A result is applied to currentMap when the download
         * was started for the current cache file, or when currentMap already holds the URL.
         * DOWNLOADED for another cache file is also forwarded to AudioCacheUpdater. The
         * DOWNLOADED, CANCELLED and ERROR branches release the pending entry and one
         * activeDownloads count only when the download counts as pending.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Retrieve the action and the cache file the download belongs to
            String action = intent.getAction();
            String fileName =
                    intent.getStringExtra("com.melvirix.shylat.net.extra.AUDIO_CACHE_FILENAME");
            // A null file name in the broadcast counts as not current. Example: a download started
            // under "a" and then setCurrent("b") makes the DOWNLOADED result for "a" not current,
            // so it goes to the updater.
            boolean thisIsCurrent = fileName != null && fileName.equals(currentFileName);
            Intent intent2;
            if ("com.melvirix.shylat.net.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.melvirix.shylat.net.extra.FROM_URI");
                // isCached lets a download from another cache file still update an item that the
                // current map also holds.
                if (fromUri != null && fromUri.length() > 0 && (thisIsCurrent
                        || currentMap.isCached(fromUri))) {
                    String toPath = intent.getStringExtra(
                            "com.melvirix.shylat.net.extra.TO_PATH");
                    // Download started
                    currentMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Adding the URL here makes its later finish count as pending even when this
                    // instance's downloadFile did not add it; duplicates are ignored by the set.
                    addPendingDownload(fromUri);
                    // Broadcast the downloading to attached activities, if any
                    intent2 = new Intent();
                    intent2.setAction(
                            "com.melvirix.shylat.net.AudioCache.broadcast.DOWNLOADING");
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra(
                            "com.melvirix.shylat.net.extra.FROM_URI", fromUri);
                    intent2.putExtra(
                            "com.melvirix.shylat.net.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(intent2);
                }
            }
            if ("com.melvirix.shylat.net.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.melvirix.shylat.net.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (thisIsCurrent || currentMap.isCached(fromUri)) {
                        String toPath = intent.getStringExtra(
                                "com.melvirix.shylat.net.extra.TO_PATH");
                        // Pin the downloaded file and mark it as downloaded
                        currentMap.setPinned(fromUri, true);
                        currentMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // The PendingIntent given to downloadFile travels through the downloader's
                        // broadcast and is sent here once the file is downloaded; a cancelled
                        // PendingIntent is ignored.
                        if (intent.getBooleanExtra(
                                    "com.melvirix.shylat.net.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                            "com.melvirix.shylat.net.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Should never happen
                                }
                            }
                        }
                        // Computed before the URL is removed below, because isPending would be
                        // false afterwards.
                        boolean countsAsPending = thisIsCurrent || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        // Broadcast the download completion to attached activities, if any
                        broadcastDownloaded(fromUri, toPath);
                        // Only a current-file or pending download releases a count. Example:
                        // activeDownloads 1 becomes 0, so saveIfChanged runs and
                        // stopForeground(true) removes the notification; at 2 it becomes 1 and the
                        // notification stays.
                        if (countsAsPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Save the cache if it changed
                                saveIfChanged();
                                // Stop progress notification
                                stopForeground(true);
                            }
                        }
                    }
                    // A download that belongs to another cache file is recorded in that file by
                    // AudioCacheUpdater, even when the branch above already updated currentMap.
                    if (!thisIsCurrent) {
                        // Let the updater record the download in the cache file it belongs to
                        String toPath = intent.getStringExtra(
                                "com.melvirix.shylat.net.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty() && fromUri != null
                            && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            // The updater gets every extra of the downloader broadcast, including
                            // AUTOPLAY and AUTOPLAY_INTENT, plus the cache file name, KEY and
                            // PATH; its result returns to AudioCacheUpdaterReceiver.
                            intent2 = new Intent(
                                    "com.melvirix.shylat.net.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                intent2.putExtras(intent.getExtras());
                            intent2.putExtra("com.melvirix.shylat.net.extra.AUDIO_CACHE_FILENAME",
                                             fileName);
                            intent2.putExtra("com.melvirix.shylat.net.extra.KEY", fromUri);
                            intent2.putExtra("com.melvirix.shylat.net.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, intent2);
                        }
                    }
                }
            }
            else if ("com.melvirix.shylat.net.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.melvirix.shylat.net.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (thisIsCurrent
                        || currentMap.isCached(fromUri))) {
                    // Both byte counts default to 0 when the extras are missing.
                    long progress = intent.getLongExtra(
                            "com.melvirix.shylat.net.extra.PROGRESS_BYTES", 0);
                    long max = intent.getLongExtra(
                            "com.melvirix.shylat.net.extra.TOTAL_BYTES", 0);
                    // Show only the file name of the target path
                    String sFile = intent.getStringExtra(
                            "com.melvirix.shylat.net.extra.TO_PATH");
                    if (sFile != null) {
                        // Keeps the part after the last '/', or after the last backslash when
                        // there is no slash. Example: "/data/cache/song.tmp" gives "song.tmp"; a
                        // name without separators is shown unchanged.
                        int i = sFile.lastIndexOf('/');
                        if (i < 0)
                            i = sFile.lastIndexOf('\\');
                        if (i >= 0)
                            sFile = sFile.substring(i + 1);
                    }
                    else
                        sFile = "";
                    // Rebuilt from the shared builder and posted under the foreground
                    // notification's id, so the existing notification is updated in place instead
                    // of a second one appearing.
                    Notification notification = getNotificationBuilder()
                            .setContentText(sFile)
                            .setProgress((int)max, (int)progress, false)
                            .build();
                    // Update status with last downloaded filename and progress
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.melvirix.shylat.net.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.melvirix.shylat.net.extra.FROM_URI");
                // Stays false when the URL is empty or unknown to the current map for another
                // cache file, so such a cancel leaves the count and the pending set untouched.
                boolean countsAsPending = false;
                if (fromUri != null && fromUri.length() > 0 && (thisIsCurrent
                        || currentMap.isCached(fromUri))) {
                    currentMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    countsAsPending = thisIsCurrent || isPending(fromUri);
                }
                if (countsAsPending) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // Save the cache if it changed
                        saveIfChanged();
                        // Stop progress notification
                        stopForeground(true);
                    }
                }
            }
            else if ("com.melvirix.shylat.net.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.melvirix.shylat.net.extra.FROM_URI");
                boolean countsAsPending = false;
                if (fromUri != null && fromUri.length() > 0 && (thisIsCurrent
                        || currentMap.isCached(fromUri))) {
                    currentMap.setState(fromUri, CacheItem.CacheState.ERROR);
                    // Display any error message
                    String errorMessage = intent.getStringExtra(
                            "com.melvirix.shylat.net.extra.ERROR_MESSAGE");
                    // A message from the downloader is rebroadcast with the URL as FILE; without
                    // one, broadcastError sends a generic error with an empty FILE.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // Broadcast any download error message to attached activities, if any
                        intent2 = new Intent();
                        intent2.setAction(
                                "com.melvirix.shylat.net.AudioCache.broadcast.ERROR");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.putExtra(
                                "com.melvirix.shylat.net.extra.ERROR_MESSAGE", errorMessage);
                        intent2.putExtra("com.melvirix.shylat.net.extra.FILE", fromUri);
                        localBroadcastManager.sendBroadcast(intent2);
                    } else
                        broadcastError();
                    countsAsPending = thisIsCurrent || isPending(fromUri);
                }
                if (countsAsPending) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // Save the cache if it changed
                        saveIfChanged();
                        // Stop progress notification
                        stopForeground(true);
                    }
                }
            }
        }
    }

    // Receives status updates from the cache loader.
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Handles AudioCacheLoader results. A MERGE_AND_DELETE load of another file replaces
         * currentMap with the loaded map after merging, then deletes that file and marks it not
         * found. A regular load takes effect only when it is for the file that is still current;
         * results for other files are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melvirix.shylat.net.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.melvirix.shylat.net.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // Check for whether this is a merge request
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            "com.melvirix.shylat.net.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            // The map loaded from the other file takes in currentMap's entries
                            // through mergeFrom, becomes current and is registered under the
                            // current file name, so the current cache file now holds both.
                            AudioCacheMap loadedMap = getMap(fileName);
                            if (loadedMap != null) {
                                if (loadedMap != null) {
                                    loadedMap.deleteListener = deleteListener;
                                    loadedMap.statusListener = broadcastListener;
                                    if (loadedMap != currentMap && currentMap != null)
                                        loadedMap.mergeFrom(currentMap);
                                    currentMap = loadedMap;
                                    registerMap(currentFileName, currentMap);
                                }
                                // Delete the merged cache file
                                File fileRef = getFileStreamPath(fileName);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                final String filePath = fileRef.getAbsolutePath();
                                // The delete result is ignored; the not-found mark below already
                                // keeps mergeAndDelete from asking for this file again.
                                if (fileRef.exists())
                                    new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                        }
                                    }).execute(filePath);
                                // Marking the file and dropping its registry entry keep a later
                                // mergeAndDelete of the same name from loading it again.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(fileName);
                                // Remember the last time the cache was changed
                                lastChangeTime = System.currentTimeMillis();
                                // Broadcast the loading to attached activities, if any
                                broadcastLoaded(fileName);
                            }
                        }
                    }
                    else {
                        // The current file was loaded; make its map the current one
                        if (fileName.equals(currentFileName)) {
                            // start finds the loaded map in the registry and, with merge set,
                            // merges the map that was current during the load into it before
                            // making it current.
                            start(fileName, true);
                            if (fileName.equals(nextFileName))
                                nextFileName = "";
                            // Remember the last time the cache was changed
                            lastChangeTime = System.currentTimeMillis();
                            // Broadcast the loading to attached activities, if any
                            broadcastLoaded(fileName);
                            // Cleared only on this path for LOADED, so a LOADED for a file that is
                            // no longer current leaves loadingFileName as it was.
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.melvirix.shylat.net.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.melvirix.shylat.net.extra.FILENAME");
                // Only a cancel of the outstanding regular load is reported; other cancellations
                // are ignored.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    // Broadcast the cancellation to attached activities, if any
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else if ("com.melvirix.shylat.net.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.melvirix.shylat.net.extra.FILENAME");
                // Check for whether this is a merge request
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.melvirix.shylat.net.extra.MERGE_AND_DELETE", false);
                // A missing file in a merge request is marked so mergeAndDelete stops asking for
                // it; a missing file in the outstanding regular load is reported as a generic
                // error.
                if (mergeAndDelete)
                    markNotFound(AudioCacheService.this, fileName);
                else if (fileName != null && fileName.equals(loadingFileName)) {
                    // Broadcast the load error to attached activities, if any
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.melvirix.shylat.net.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.melvirix.shylat.net.extra.FILENAME");
                // Check for whether this is a merge request
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.melvirix.shylat.net.extra.MERGE_AND_DELETE", false);
                // Filter out errors of merge requests
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
                    // Broadcast the load error to attached activities, if any
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    // Receives status updates from the cache saver.
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Handles AudioCacheSaver results, matched by name against the outstanding save. SAVED
         * stamps lastSaveTime so hasChangedSinceSave turns false; SAVED, CANCELLED and ERROR each
         * clear savingFileName and then start the load of any queued nextFileName. Results for
         * other names are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melvirix.shylat.net.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.melvirix.shylat.net.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Remember the last time the cache was saved
                    lastSaveTime = System.currentTimeMillis();
                    // Broadcast the saving to attached activities, if any
                    Intent intent2 = new Intent();
                    intent2.setAction("com.melvirix.shylat.net.AudioCache.broadcast.SAVED");
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra("com.melvirix.shylat.net.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(intent2);
                    savingFileName = "";
                    // Load the next file, if any
                    if (nextFileName != null && nextFileName.length() > 0) {
                        // The reset below also covers the case where loadFile skipped the name
                        // because a load of it is already outstanding.
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            } else if ("com.melvirix.shylat.net.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.melvirix.shylat.net.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Broadcast the cancellation to attached activities, if any
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    // Load the next file, if any
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            } else if ("com.melvirix.shylat.net.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.melvirix.shylat.net.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Broadcast the save error to attached activities, if any
                    broadcastError();
                    savingFileName = "";
                    // Load the next file, if any
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    // Receives status updates from the cache updater.
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        /**
         * Handles AudioCacheUpdater results for downloads recorded in a cache file that was not
         * current. SAVED sends any autoplay intent and the downloaded broadcast; a key still
         * pending also releases its pending entry and one activeDownloads count. CANCELLED and
         * ERROR only release the pending entry and count.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melvirix.shylat.net.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fileKey =
                        intent.getStringExtra("com.melvirix.shylat.net.extra.KEY");
                if (fileKey != null && fileKey.length() > 0) {
                    String toPath =
                            intent.getStringExtra("com.melvirix.shylat.net.extra.PATH");
                    if (intent.getBooleanExtra(
                            "com.melvirix.shylat.net.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.melvirix.shylat.net.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Should never happen
                            }
                        }
                    }
                    // When FileDownloaderReceiver already released this key, isPending is false
                    // and only the broadcast is sent, so the count is not decremented twice.
                    if (isPending(fileKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileKey);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        // Broadcast the download completion to attached activities, if any
                        broadcastDownloaded(fileKey, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save the cache if it changed
                            saveIfChanged();
                            // Stop progress notification
                            stopForeground(true);
                        }
                    } else
                        // Broadcast the download completion to attached activities, if any
                        broadcastDownloaded(fileKey, toPath);
                }
            }
            else if ("com.melvirix.shylat.net.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fileKey =
                        intent.getStringExtra("com.melvirix.shylat.net.extra.KEY");
                if (fileKey != null && fileKey.length() > 0) {
                    if (isPending(fileKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileKey);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save the cache if it changed
                            saveIfChanged();
                            // Stop progress notification
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.melvirix.shylat.net.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fileKey =
                        intent.getStringExtra("com.melvirix.shylat.net.extra.KEY");
                if (fileKey != null && fileKey.length() > 0) {
                    if (isPending(fileKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileKey);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save the cache if it changed
                            saveIfChanged();
                            // Stop progress notification
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
