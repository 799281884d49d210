/*
 * Keeps the cache map of downloaded audio URIs for the current cache file, starts downloads,
 * deletions, loads and saves through other services, and reports every outcome as a local
 * broadcast. Requests come in two ways: bound clients call the AudioCacheController methods, and
 * other callers send actions to onStartCommand. The work itself runs in FileDownloader,
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater. Their local broadcasts come back to
 * four inner receivers that onCreate registers, and those receivers update currentMap, the
 * pending-download set and the activeDownloads counter. That counter keeps the service in the
 * foreground with a progress notification while downloads run, and when it falls to zero the
 * service saves the map if it changed. Maps are shared by file name through a static registry, and
 * savingFileName and loadingFileName hold the names of the save and the load last started.
 */
package com.talveno.urlwabil;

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
 * Each AudioCacheController method delegates to currentMap and returns a neutral default when
 * currentMap is null, which is the case after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Set in onCreate, and every broadcast helper and receiver sends through it, so none of them
     * may run before onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Name of the cache file whose map is currentMap; it stays empty until selectFile runs.
     * startDownload passes it to the downloader as AUDIO_CACHE_FILENAME, and
     * FileDownloaderReceiver compares the echoed value against it to decide whether a result
     * belongs to this map.
     */
    String currentFileName = "";
    /**
     * startSaver skips a second save of the same name while this holds it. The saver receiver
     * ignores results for any other name and clears this on SAVED, CANCELLED or ERROR, so the name
     * can be saved again.
     */
    private String savingFileName;
    /**
     * startLoad skips a load whose name matches this, and the loader receiver clears it on a
     * matching LOADED, CANCELLED, FILE_NOT_FOUND or ERROR result.
     */
    private String loadingFileName;
    /**
     * A load held back until the running save ends; each of the three saver results starts it and
     * then resets it to empty, and startLoad and a matching LOADED also reset it.
     */
    private String pendingLoadFileName = "";

    /**
     * Writes to the shared static registry: a null or empty name is ignored, and a null map
     * removes the entry instead of storing it. For example, registerMap("a", null) drops "a", and
     * registerMap("", m) changes nothing. The map is created on first use.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if(filename != null && filename.length() > 0) {
            if(cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if(map != null)
                cacheMaps.put(filename, map);
            else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null when the name is null or empty, or when nothing was ever registered, so
     * selectFile treats all of these as "not loaded yet" and starts a load.
     */
    public static AudioCacheMap getMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Static, so registered maps outlive a single service instance, and the public static getMap
     * lets other components look a map up by file name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Turns deletion results that an AudioCacheMap reports into DELETED or ERROR broadcasts;
     * selectFile, the loader receiver and the constructor of every new map attach it.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public final void onDeleteResult(String key, String pathFromCache, boolean result) {
            // On failure the ERROR broadcast carries the key in FILE and a localized message
            // naming the path.
            if(result)
                broadcastDeleted(key, pathFromCache);
            else
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, pathFromCache));
        }
    };

    /**
     * Created at field initialisation; onCreate replaces it only when it is null or EMPTY_MAP, and
     * then attaches statusListener.
     */
    AudioCacheMap currentMap = new AudioCacheMap(mapListener);

    /**
     * Receives map status changes. It stamps lastActivityTime first, so hasUnsavedChanges turns
     * true and the next saveCurrent writes the map. It then broadcasts STATUS_CHANGE with the
     * status name and key, and forwards the change to externalListener when one is set.
     */
    private AudioCacheController.StatusListener statusListener = new AudioCacheController.StatusListener() {
        @Override
        public final void setStatus(String key, CacheItem.Status status) {
            lastActivityTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.talveno.urlwabil.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.talveno.urlwabil.extra.STATUS", status.name());
            intent.putExtra("com.talveno.urlwabil.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if(externalListener != null) {
                externalListener.setStatus(key, status);
            }
        }
    };

    /**
     * Optional second receiver of status changes; statusListener calls it after sending its
     * broadcast.
     */
    private AudioCacheController.StatusListener externalListener;

    /**
     * Plain download: cached copies are reused, and there is no autoplay and no PendingIntent.
     */
    @Override
    public final boolean download(String uri) {
        return startDownload(uri, false, false, null);
    }

    /**
     * Returns false when there is no map, the URI is null or empty, the network check fails, or
     * the URI is not cached. When the cached file exists, it returns true as soon as FileDeleter
     * starts, before the deletion has finished, and the map is only reset in the callback after
     * the delete succeeds.
     */
    @Override
    public final boolean delete(final String uri) {
        if(currentMap != null && uri != null && uri.length() > 0 && NetworkCheck.isAvailable()) {
            if(!currentMap.isCached(uri))
                return false;
            // Final so the deletion callback can use the same path in its DELETED broadcast or
            // error message.
            final String path = currentMap.getPath(uri);
            if(path != null && path.length() > 0) {
                File file = new File(path);
                if(file.exists()) {
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public final void onDeleteResult(boolean result) {
                            if(result) {
                                // Only after a successful delete is the entry marked unsaved and
                                // READY, so a failed delete leaves the map still pointing at the
                                // file.
                                currentMap.setSaved(uri, false);
                                currentMap.setStatus(uri, CacheItem.Status.READY);
                                broadcastDeleted(uri, path);
                            }
                            else {
                                broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                    return true;
                }
                // The file is already gone from disk, so the entry is reset at once and no DELETED
                // broadcast is sent.
                currentMap.setSaved(uri, false);
                currentMap.setStatus(uri, CacheItem.Status.READY);
            }
            // Also reached when the map holds an empty path; in that case the map is left
            // untouched but the call still reports true.
            return true;
        }
        return false;
    }

    @Override
    public final CacheItem getItem(String key) {
        if(currentMap != null) {
            return currentMap.getItem(key);
        }
        // A CacheItem.empty() placeholder is returned instead of null when no map exists.
        return CacheItem.empty();
    }

    @Override
    public final boolean isTracked(String key) {
        if(currentMap != null)
            return currentMap.isTracked(key);
        return false;
    }

    @Override
    public final boolean isCached(String key) {
        if(currentMap != null)
            return currentMap.isCached(key);
        return false;
    }

    @Override
    public final String getPath(String key) {
        if(currentMap != null)
            return currentMap.getPath(key);
        // Returns an empty string instead of null when no map exists, so callers can build a File
        // from the result.
        return "";
    }

    /**
     * This and the two setters below do nothing when currentMap is null, as after onDestroy.
     */
    @Override
    public final void setProgress(String key, int progress) {
        if (currentMap != null) {
            currentMap.setProgress(key, progress);
        }
    }

    @Override
    public final void setStatus(String key, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setStatus(key, status);
        }
    }

    @Override
    public final void setSaved(String key, boolean isSaved) {
        if(currentMap != null) {
            currentMap.setSaved(key, isSaved);
        }
    }

    /**
     * Handles results from AudioCacheSaver. It only acts when the result names savingFileName, so
     * results from earlier saves are dropped. Every handled result clears savingFileName and then
     * starts any load held in pendingLoadFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.talveno.urlwabil.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.talveno.urlwabil.extra.FILENAME");
                if(filename != null && filename.equals(savingFileName)) {
                    // lastSaveTime moves only on success, so after a cancelled or failed save
                    // hasUnsavedChanges stays true and a later saveCurrent tries again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent save = new Intent();
                    save.setAction("com.talveno.urlwabil.AudioCache.broadcast.SAVED");
                    save.addCategory(Intent.CATEGORY_DEFAULT);
                    save.putExtra("com.talveno.urlwabil.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(save);
                    // Clearing the name lets startSaver accept a new save of this same file.
                    savingFileName = "";
                    // The held-back load is started only now that the save is over. The reset
                    // after startLoad also covers the case where startLoad skipped because that
                    // name was already loading.
                    if(pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoad(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if("com.talveno.urlwabil.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.talveno.urlwabil.extra.FILENAME");
                if(filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if(pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoad(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if("com.talveno.urlwabil.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.talveno.urlwabil.extra.FILENAME");
                if(filename != null && filename.equals(savingFileName)) {
                    // The generic error carries an empty FILE extra, not the file that failed to
                    // save.
                    broadcastError();
                    savingFileName = "";
                    if(pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoad(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * that belong to another cache file. SAVED fires the autoplay PendingIntent and always
     * broadcasts DOWNLOADED. For URIs in the pending set, SAVED, CANCELLED and ERROR all remove
     * the URI and lower activeDownloads. When the count reaches zero, the map is saved if it
     * changed and the service leaves the foreground.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.talveno.urlwabil.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String from_uri = intent.getStringExtra("com.talveno.urlwabil.extra.KEY");
                if(from_uri != null && from_uri.length() > 0) {
                    String to_path = intent.getStringExtra("com.talveno.urlwabil.extra.PATH");
                    boolean startPlayOnReady = intent.getBooleanExtra("com.talveno.urlwabil.extra.AUTOPLAY", false);
                    if(startPlayOnReady) {
                        PendingIntent pIntent = intent.getParcelableExtra("com.talveno.urlwabil.extra.AUTOPLAY_INTENT");
                        if(pIntent != null) {
                            try {
                                // A cancelled PendingIntent is swallowed, so playback simply does
                                // not start and no error is broadcast.
                                pIntent.send();
                            } catch (PendingIntent.CanceledException ex) {

                            }
                        }
                    }
                    // Only URIs this instance marked pending lower the counter, so results for
                    // downloads it did not count cannot release another download's foreground
                    // hold.
                    if(isPending(from_uri)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if(pendingDownloads.isEmpty()) {
                                // An empty set is replaced by null; markPending and isPending both
                                // handle the null case.
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(from_uri, to_path);
                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            // Clamped at zero so surplus results cannot drive the count negative
                            // and leave later downloads without a foreground notification.
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(from_uri, to_path);
                    }
                }
            }
            else if("com.talveno.urlwabil.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String from_uri = intent.getStringExtra("com.talveno.urlwabil.extra.KEY");
                if(from_uri != null && from_uri.length() > 0) {
                    if(isPending(from_uri)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if("com.talveno.urlwabil.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String from_uri = intent.getStringExtra("com.talveno.urlwabil.extra.KEY");
                if(from_uri != null && from_uri.length() > 0) {
                    if(isPending(from_uri)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * onCreate creates and registers each receiver only while its field is null, and onDestroy
     * unregisters it and sets the field back to null.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    /**
     * Reused for every build, so progress updates replace one notification instead of posting new
     * ones; the content text and progress stay between builds until they are set again.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * URIs with a download started here or reported as DOWNLOADING; null instead of empty, so
     * every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of requests holding the service in the foreground. Every place that lowers it clamps
     * it at zero and calls stopForeground(true) when it gets there.
     */
    private int activeDownloads;

    /**
     * Both timestamps are in System.currentTimeMillis milliseconds and only compared with each
     * other.
     */
    private long lastSaveTime;
    private long lastActivityTime;

    /**
     * Strictly greater: activity and save in the same millisecond count as saved, so activity 1000
     * and save 1000 give false, and activity 1001 gives true.
     */
    private boolean hasUnsavedChanges() {
        return lastActivityTime > lastSaveTime;
    }

    /**
     * Built lazily on the "audio_cache" channel that onCreate creates on Android O and later. It
     * is ongoing and only alerts once, so repeated progress updates do not sound again.
     */
    private NotificationCompat.Builder createNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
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
     * ArraySet ignores duplicates, so a URI reported twice as downloading still occupies a single
     * entry.
     */
    private void markPending(String key) {
        if(pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }
    
    /**
     * Makes filename the current cache file. If no map is registered under it, a fresh empty map
     * is created, registered and filled by starting a load, and the loader's LOADED result calls
     * back here and finds it. Otherwise the registered map gets both listeners and, when
     * shouldSave is set and it is a different object, its merge method is called with the previous
     * currentMap before it becomes current.
     */
    final void selectFile(String filename, boolean shouldSave) {
        AudioCacheMap map = getMap(filename);
        if(map == null) {
            currentMap = new AudioCacheMap(mapListener);
            currentMap.statusListener = statusListener;
            registerMap(filename, currentMap);
            startLoad(filename);
        }
        else {
            map.mapListener = mapListener;
            map.statusListener = statusListener;
            if(shouldSave && currentMap != null && map != currentMap) {
                map.merge(currentMap);
            }
            currentMap = map;
        }
        // Set in both branches and after the map switch, so currentFileName and currentMap change
        // together.
        currentFileName = filename;
    }

    /**
     * Returns true when the URI is already pending, when a cached copy exists on disk
     * (ALREADY_IN_CACHE is broadcast), or when FileDownloader is started. It returns false when
     * there is no map, the URI is null or empty, or the network check fails.
     */
    public final boolean startDownload(
            String uri,
            boolean overwrite,
            boolean startPlayOnReady,
            PendingIntent pIntent) {
        // Checked first, so a repeated request neither raises the counter nor posts a
        // notification.
        if(isPending(uri)) {
            /* Already downloading */
            return true;
        }
        // The content text is cleared because the reused builder would otherwise still show the
        // file name from the last progress update.
        Notification notification = createNotificationBuilder()
                .setContentText("")
                .build();
        // The counter rises and the service enters the foreground before the cache and network
        // checks below; a request that starts no download lowers it again.
        activeDownloads++;
        // Uses the same notification id that the PROGRESS handler later updates, so those updates
        // replace this notification.
        startForeground(R.id.audio_download_notification, notification);
        if(currentMap != null && uri != null && uri.length() > 0) {
            // With overwrite set, or when the cached entry's file has vanished from disk, the code
            // falls through to a fresh download.
            if(!overwrite && currentMap.isCached(uri)) {
                String foundPath = currentMap.getPath(uri);
                if(new File(foundPath).exists()) {
                    currentMap.setStatus(uri, CacheItem.Status.READY);
                    Intent exists = new Intent();
                    exists.setAction("com.talveno.urlwabil.AudioCache.broadcast.ALREADY_IN_CACHE");
                    exists.addCategory(Intent.CATEGORY_DEFAULT);
                    exists.putExtra("com.talveno.urlwabil.extra.FROM_URI", uri);
                    exists.putExtra("com.talveno.urlwabil.extra.TO_PATH", foundPath);
                    broadcastManager.sendBroadcast(exists);
                    // No download starts here, so this takes back the increment made above.
                    lowerActiveDownloads();
                    return true;
                }
            }
            if(NetworkCheck.isAvailable()) {
                // Marked QUEUED until FileDownloader broadcasts DOWNLOADING.
                currentMap.setStatus(uri, CacheItem.Status.QUEUED);
                String rawPath = currentMap.getDirectory();
                // Creates the cache directory, if it is missing, before the downloader writes into
                // it.
                new File(rawPath).mkdirs();
                String filename = currentMap.createFileName(uri);
                // The file name is stored before getPath is called below, so TO_PATH resolves to
                // the new file.
                currentMap.setFileName(uri, filename);
                Intent i = new Intent(this, FileDownloader.class);
                i.putExtra("com.talveno.urlwabil.extra.FROM_URI", uri);
                i.putExtra("com.talveno.urlwabil.extra.TO_PATH", currentMap.getPath(uri));
                i.putExtra("com.talveno.urlwabil.extra.ACCEPT_HEADER", "audio/*");
                i.putExtra("com.talveno.urlwabil.extra.AUTOPLAY", startPlayOnReady);
                // FileDownloaderReceiver reads this extra back from the downloader's broadcasts to
                // tell results for the current map from results for another cache file.
                i.putExtra("com.talveno.urlwabil.extra.AUDIO_CACHE_FILENAME", currentFileName);
                i.putExtra("com.talveno.urlwabil.extra.TIMESTAMP", System.currentTimeMillis());
                if(pIntent != null) {
                    i.putExtra("com.talveno.urlwabil.extra.AUTOPLAY_INTENT", pIntent);
                }
                i.putExtra("com.talveno.urlwabil.extra.OVERWRITE", false);
                // text/html is listed as an unacceptable MIME type for this download.
                ArrayList<String> htmlArray = new ArrayList<>();
                htmlArray.add("text/html");
                i.putStringArrayListExtra("com.talveno.urlwabil.extra.UNACCEPTABLE_MIME_TYPES", htmlArray);
                startService(i);
                // Marked after the service is started, so a second request returns early and the
                // result broadcast lowers the counter again.
                markPending(uri);
                return true;
            }
        }
        lowerActiveDownloads();
        return false;
    }

    /**
     * Unlike the receivers' countdown, this never saves the map, because no download changed it.
     */
    private void lowerActiveDownloads() {
        activeDownloads--;
        if(activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
    }

    /**
     * Sends LOADED with the loaded file name in FILENAME.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.talveno.urlwabil.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talveno.urlwabil.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends DOWNLOADED with the source URI and the local file path.
     */
    final void broadcastDownloaded(String from_uri, String to_path) {
        Intent intent = new Intent();
        intent.setAction("com.talveno.urlwabil.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talveno.urlwabil.extra.FROM_URI", from_uri);
        intent.putExtra("com.talveno.urlwabil.extra.TO_PATH", to_path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The deleted file's path is sent in the TO_PATH extra, the same one DOWNLOADED uses.
     */
    final void broadcastDeleted(String from_uri, String fromPath) {
        Intent intent = new Intent();
        intent.setAction("com.talveno.urlwabil.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talveno.urlwabil.extra.FROM_URI", from_uri);
        intent.putExtra("com.talveno.urlwabil.extra.TO_PATH", fromPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends CANCELLED with the file name whose save or load was cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.talveno.urlwabil.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talveno.urlwabil.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.talveno.urlwabil.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talveno.urlwabil.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error naming the key or file in FILE, with a readable message in ERROR_MESSAGE.
     */
    final void broadcastErrorFor(String filename, String error_message) {
        Intent intent = new Intent();
        intent.setAction("com.talveno.urlwabil.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talveno.urlwabil.extra.ERROR_MESSAGE", error_message);
        intent.putExtra("com.talveno.urlwabil.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Safe on a null set or a null URI; both count as not pending.
     */
    final boolean isPending(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Returns the "notfound_" + filename flag from the private "AudioCacheService" preferences,
     * and false for an empty name or an unset flag. For example, after markNotFound(ctx, "x") it
     * returns true for "x". filename must not be null, because length() is called on it.
     */
    static boolean isNotFound(Context ctx, String filename) {
        boolean found = false;
        if(filename.length() > 0) {
            SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if(prefs != null) {
                String key = "notfound_" + filename;
                found = prefs.getBoolean(key, false);
            }
        }
        return found;
    }

    /**
     * Stores the flag read by isNotFound. apply() writes it asynchronously, and a null or empty
     * name is ignored.
     */
    private static void markNotFound(Context ctx, String filename) {
        if(filename != null && filename.length() > 0) {
            SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if(prefs != null) {
                String key = "notfound_" + filename;
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves currentMap under the given name, which may differ from currentFileName; startSaver
     * registers the map under that name.
     */
    final void startSave(String filename) {
        startSaver(filename, currentMap);
    }

    /**
     * Saves only when there was activity after the last successful save, so repeated calls cost
     * nothing once the map is saved.
     */
    private void saveCurrent() {
        if(hasUnsavedChanges()) {
            startSaver(currentFileName, currentMap);
        }
    }

    /**
     * Registers the map under the name before starting the saver, which is given only the file
     * name. A save of the name already in savingFileName is skipped until the saver receiver
     * clears it.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if(filename != null && filename.length() > 0) {
            if(map != null) {
                if(!filename.equals(savingFileName)) {
                    Intent i = new Intent(this, AudioCacheSaver.class);
                    registerMap(filename, map);
                    i.putExtra("com.talveno.urlwabil.extra.FILENAME", filename);
                    savingFileName = filename;
                    ContextCompat.startForegroundService(this, i);
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader unless a load of the same name is already recorded in
     * loadingFileName; a null or empty name does nothing.
     */
    final void startLoad(String filename) {
        if(filename != null && filename.length() > 0) {
            if(!filename.equals(loadingFileName)) {
                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra("com.talveno.urlwabil.extra.FILENAME", filename);
                loadingFileName = filename;
                startService(i);
                // A deferred load that is starting now is no longer pending.
                if(filename.equals(pendingLoadFileName)) {
                    pendingLoadFileName = "";
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheLoader in two modes chosen by the MERGE_AND_DELETE extra. In
     * the normal mode, only results for loadingFileName or currentFileName are acted on. In merge
     * mode, another cache file is folded into the current map and then removed from disk and from
     * the registry.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.talveno.urlwabil.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.talveno.urlwabil.extra.FILENAME");
                if(filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.talveno.urlwabil.extra.MERGE_AND_DELETE", false);
                    if(mergeAndDelete) {
                        /* Merge the loaded map into the current one, then drop its file */
                        boolean success = false;
                        // Merging requires a file other than the current one whose map the
                        // registry already holds; otherwise nothing changes and no LOADED is sent.
                        // This branch leaves loadingFileName as it is.
                        if(filename.length() > 0 && !filename.equals(currentFileName)) {
                            AudioCacheMap loadedMap = getMap(filename);
                            if(loadedMap != null) {
                                loadedMap.mapListener = mapListener;
                                loadedMap.statusListener = statusListener;
                                if(loadedMap != currentMap && currentMap != null) {
                                    // The loaded map's merge is called with the previous map, and
                                    // the loaded map object then becomes current.
                                    loadedMap.merge(currentMap);
                                }
                                currentMap = loadedMap;
                                // The loaded map is registered under the current file name before
                                // its own entry is removed below, so it stays reachable.
                                registerMap(currentFileName, currentMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if(file.exists()) {
                                    new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public final void onDeleteResult(boolean result) {
                                            /* Result is ignored */
                                        }
                                    }).execute(path);
                                }
                                // Flagged so isNotFound reports the merged file as gone.
                                markNotFound(AudioCacheService.this, filename);
                                if(cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                success = true;
                            }
                        }
                        if(success) {
                            // The activity stamp makes hasUnsavedChanges true, so the merged map
                            // is written on the next saveCurrent.
                            lastActivityTime = System.currentTimeMillis();
                            // The LOADED broadcast carries the merged-away file name, not
                            // currentFileName.
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A result for a file that is no longer current is ignored and does not
                        // clear loadingFileName.
                        if (filename.equals(currentFileName)) {
                            // With shouldSave true, selectFile adopts the registered map and
                            // merges the previous map into its state. If no map is registered, it
                            // creates an empty one and starts another load.
                            selectFile(filename, true);
                            if (filename.equals(pendingLoadFileName)) {
                                pendingLoadFileName = "";
                            }
                            // Marks the freshly loaded state as newer than the last save.
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
            }
            else if("com.talveno.urlwabil.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.talveno.urlwabil.extra.FILENAME");
                if(filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            else if("com.talveno.urlwabil.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // In merge mode a missing file is only flagged as not found and no error is
                // broadcast; otherwise only the load in progress reports a generic error.
                String filename = intent.getStringExtra("com.talveno.urlwabil.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.talveno.urlwabil.extra.MERGE_AND_DELETE", false);
                if(mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if(filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if("com.talveno.urlwabil.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.talveno.urlwabil.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.talveno.urlwabil.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without any broadcast.
                if(!mergeAndDelete) {
                    if(filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this service.
        return new AudioServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind for later binds instead of onBind.
        return true;
    }

    /**
     * Handles FileDownloader broadcasts. A result concerns this service when its
     * AUDIO_CACHE_FILENAME equals currentFileName, or when currentMap tracks the URI. DOWNLOADED
     * results for other cache files are also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.talveno.urlwabil.extra.AUDIO_CACHE_FILENAME");
            // Computed once per broadcast; when it is true, results count as pending even if the
            // URI is missing from the set.
            boolean sameFileAndMap = filename != null && filename.equals(currentFileName);
            if("com.talveno.urlwabil.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from_uri = intent.getStringExtra("com.talveno.urlwabil.extra.FROM_URI");
                if(from_uri != null && from_uri.length() > 0) {
                    if(sameFileAndMap || currentMap.isTracked(from_uri)) {
                        String to_path = intent.getStringExtra("com.talveno.urlwabil.extra.TO_PATH");
                        currentMap.setStatus(from_uri, CacheItem.Status.DOWNLOADING);
                        // Adds the URI to the set without raising activeDownloads, so a download
                        // started elsewhere can later be counted down.
                        markPending(from_uri);
                        Intent downloading = new Intent();
                        downloading.setAction("com.talveno.urlwabil.AudioCache.broadcast.DOWNLOADING");
                        downloading.addCategory(Intent.CATEGORY_DEFAULT);
                        downloading.putExtra("com.talveno.urlwabil.extra.FROM_URI", from_uri);
                        downloading.putExtra("com.talveno.urlwabil.extra.TO_PATH", to_path);
                        broadcastManager.sendBroadcast(downloading);
                    }
                }
            }
            // A separate if rather than else-if; since the action is a single string, at most one
            // of these branches matches anyway.
            if("com.talveno.urlwabil.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from_uri = intent.getStringExtra("com.talveno.urlwabil.extra.FROM_URI");
                if(from_uri != null && from_uri.length() > 0) {
                    if(sameFileAndMap || currentMap.isTracked(from_uri)) {
                        String to_path = intent.getStringExtra("com.talveno.urlwabil.extra.TO_PATH");
                        // The file is marked saved before the DOWNLOADED status is set.
                        currentMap.setSaved(from_uri, true);
                        currentMap.setStatus(from_uri, CacheItem.Status.DOWNLOADED);
                        boolean startPlayOnReady = intent.getBooleanExtra("com.talveno.urlwabil.extra.AUTOPLAY", false);
                        if (startPlayOnReady) {
                            PendingIntent pIntent = intent.getParcelableExtra("com.talveno.urlwabil.extra.AUTOPLAY_INTENT");
                            if (pIntent != null) {
                                try {
                                    pIntent.send();
                                } catch (PendingIntent.CanceledException exception) {
                                }
                            }
                        }
                        // Read before the URI is removed from the set below, which would otherwise
                        // make isPending false.
                        boolean wasPending = sameFileAndMap || isPending(from_uri);
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(from_uri, to_path);
                        // Only counted requests lower the counter; when it reaches zero the map is
                        // saved if changed and the foreground notification goes away.
                        if(wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even after the branch above when the current map tracks the URI but the
                    // download was started for another cache file, so that file's record is
                    // updated too.
                    if(!sameFileAndMap) {
                        /* The download belongs to another cache file: let the updater record it there */
                        String to_path = intent.getStringExtra("com.talveno.urlwabil.extra.TO_PATH");
                        if(filename != null && !filename.isEmpty() &&
                                from_uri != null && !from_uri.isEmpty() &&
                                to_path != null && !to_path.isEmpty()) {
                            Intent i = new Intent(
                                    "com.talveno.urlwabil.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class
                            );
                            // All of the downloader's extras, autoplay included, are copied first,
                            // and then the updater's own keys are set on top.
                            i.putExtras(intent.getExtras());
                            i.putExtra("com.talveno.urlwabil.extra.AUDIO_CACHE_FILENAME", filename);
                            i.putExtra("com.talveno.urlwabil.extra.KEY", from_uri);
                            i.putExtra("com.talveno.urlwabil.extra.PATH", to_path);
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            }
            else if("com.talveno.urlwabil.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from_uri = intent.getStringExtra("com.talveno.urlwabil.extra.FROM_URI");
                if(from_uri != null && from_uri.length() > 0) {
                    if(sameFileAndMap || currentMap.isTracked(from_uri)) {
                        long done = intent.getLongExtra("com.talveno.urlwabil.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.talveno.urlwabil.extra.TOTAL_BYTES", 0);
                        String to_path = intent.getStringExtra("com.talveno.urlwabil.extra.TO_PATH");
                        if (to_path != null) {
                            String file_name = "";
                            int cut = to_path.lastIndexOf('/');
                            if (cut < 0)
                                cut = to_path.lastIndexOf('\\');
                            if (cut >= 0) {
                                file_name = to_path.substring(cut + 1);
                            } else {
                                file_name = to_path;
                            }
                            to_path = file_name;
                        } else {
                            to_path = "";
                        }
                        // Byte counts are cast to int for the progress bar; done 500000 of total
                        // 2000000 shows a quarter full.
                        Notification notification = createNotificationBuilder()
                                .setContentText(to_path)
                                .setProgress((int) total, (int) done, false)
                                .build();
                        // Same id as startForeground, so this updates the foreground notification
                        // in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if("com.talveno.urlwabil.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from_uri = intent.getStringExtra("com.talveno.urlwabil.extra.FROM_URI");
                if(from_uri != null && from_uri.length() > 0) {
                    if(sameFileAndMap || currentMap.isTracked(from_uri)) {
                        currentMap.setStatus(from_uri, CacheItem.Status.CANCELLED);
                        boolean wasPending = sameFileAndMap || isPending(from_uri);
                        if(wasPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from_uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if("com.talveno.urlwabil.FileDownloader.broadcast.ERROR".equals(action)) {
                String from_uri = intent.getStringExtra("com.talveno.urlwabil.extra.FROM_URI");
                if(from_uri != null && from_uri.length() > 0) {
                    if(sameFileAndMap || currentMap.isTracked(from_uri)) {
                        currentMap.setStatus(from_uri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.talveno.urlwabil.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent error = new Intent();
                            error.setAction("com.talveno.urlwabil.AudioCache.broadcast.ERROR");
                            error.addCategory(Intent.CATEGORY_DEFAULT);
                            // A non-empty downloader message is sent in the ERROR_MESSAGE extra;
                            // otherwise the generic error without a message is sent.
                            error.putExtra("com.talveno.urlwabil.extra.ERROR_MESSAGE", errorMessage);
                            broadcastManager.sendBroadcast(error);
                        } else {
                            broadcastError();
                        }
                        boolean wasPending = sameFileAndMap || isPending(from_uri);
                        if(wasPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from_uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Order matters here. broadcastManager is needed before the receivers register, and on O and
     * later the channel must exist before startForeground posts on it. Each receiver is registered
     * only when its field is null.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            // Low importance, hidden on the lock screen, and with no badge, lights or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        /* Recreate the audio cache map if there is none */
        if(currentMap == null || currentMap == AudioCacheMap.EMPTY_MAP) {
            currentMap = new AudioCacheMap(mapListener);
        }
        currentMap.statusListener = statusListener;

        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talveno.urlwabil.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.talveno.urlwabil.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.talveno.urlwabil.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.talveno.urlwabil.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.talveno.urlwabil.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talveno.urlwabil.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.talveno.urlwabil.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.talveno.urlwabil.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // Starts with no save or load recorded, so the first startSaver or startLoad call for
            // any name proceeds.
            savingFileName = "";
        }
        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talveno.urlwabil.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.talveno.urlwabil.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.talveno.urlwabil.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.talveno.urlwabil.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFileName = "";
        }
        if(updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talveno.urlwabil.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.talveno.urlwabil.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.talveno.urlwabil.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Actions are matched by equality; START and SET_ITEM do nothing, and a blank FILENAME falls
     * back to currentFileName. START_NOT_STICKY means the system does not restart the service
     * after killing it unless start requests are still waiting.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if(action.equals("com.talveno.urlwabil.AudioCache.action.START")) {
            /* Nothing to do on a plain start */
        }

        if(action.equals("com.talveno.urlwabil.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.talveno.urlwabil.extra.FILENAME");
            if((filename == null || filename.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.talveno.urlwabil.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED the save runs only if there was activity after the last
            // successful save; without it the save always starts.
            if(!onlyIfChanged || hasUnsavedChanges()) {
                startSave(filename);
            }
        }
        else if(action.equals("com.talveno.urlwabil.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.talveno.urlwabil.extra.FILENAME");
            if((filename == null || filename.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            startLoad(filename);
        }
        else if(action.equals("com.talveno.urlwabil.AudioCache.action.SET_ITEM")) {
        }
        else if(action.equals("com.talveno.urlwabil.AudioCache.action.DOWNLOAD")) {
            String from_uri = intent.getStringExtra("com.talveno.urlwabil.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.talveno.urlwabil.extra.OVERWRITE", false);
            boolean start_play_on_completed = intent.getBooleanExtra("com.talveno.urlwabil.extra.AUTOPLAY", false);
            PendingIntent pIntent = intent.getParcelableExtra("com.talveno.urlwabil.extra.AUTOPLAY_INTENT");
            // Intent requests may force a fresh download with OVERWRITE and may carry an autoplay
            // PendingIntent, unlike download().
            startDownload(from_uri, overwrite, start_play_on_completed, pIntent);
        }
        else if(action.equals("com.talveno.urlwabil.AudioCache.action.DELETE")) {
            String from_uri = intent.getStringExtra("com.talveno.urlwabil.extra.FROM_URI");
            // The boolean result is dropped; outcomes reach listeners only as broadcasts.
            delete(from_uri);
        }

        return START_NOT_STICKY;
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
     * Receivers are unregistered first, so no result can reach the map after its listeners are
     * detached. savingFileName is cleared before saveCurrent, so a save of the current name is not
     * skipped as a duplicate.
     */
    @Override
    public void onDestroy() {
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrent();
        // The map may stay in the static registry, so its listeners are detached to stop it
        // calling back into the destroyed service.
        if(currentMap != null) {
            currentMap.statusListener = null;
            currentMap.mapListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }
}
