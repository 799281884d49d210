/*
 * Thread-safe table of CacheItem entries keyed by audio uri, plus its binary file form. Setters
 * create an entry on first use through obtain, so any setter makes a key tracked, while getters
 * return CacheItem.empty() for unknown keys and never add one. Status changes are forwarded to
 * statusListener. write and read share one field order, and load and save wrap them around a file
 * in the app's private storage.
 */
package com.talveno.urlwabil;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache entries keyed by audio uri, with their file form (read by the loader and updater, written
 * by the saver and updater).
 */
public class AudioCacheMap {

    public interface MapListener {
        void onDeleteResult(String key, String path, boolean result);
    }

    /**
     * Shared map with no listener.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    public MapListener mapListener;
    public AudioCacheController.StatusListener statusListener;

    /**
     * ConcurrentHashMap lets services and callers read and set entries from different threads
     * without locking.
     */
    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    public boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public boolean isCached(String key) {
        CacheItem item = items.get(key);
        // A key counts as cached only when it is saved and has a non-empty file name; a tracked
        // but unsaved entry is not cached.
        return item != null && item.saved && item.fileName != null && item.fileName.length() > 0;
    }

    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public String getPath(String key) {
        String fileName = getItem(key).fileName;
        // An empty name gives "", not a bare directory. A name "song.mp3" gives the public Music
        // directory plus "/song.mp3".
        if(fileName == null || fileName.length() == 0)
            return "";
        return getDirectory() + "/" + fileName;
    }

    public void setStatus(String key, CacheItem.Status status) {
        obtain(key).status = status;
        // The listener is read into a local once, so a concurrent change to statusListener cannot
        // null it between the check and the call.
        AudioCacheController.StatusListener listener = statusListener;
        if(listener != null) {
            listener.setStatus(key, status);
        }
    }

    public void setSaved(String key, boolean saved) {
        obtain(key).saved = saved;
    }

    public void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public void setFileName(String key, String fileName) {
        obtain(key).fileName = fileName;
    }

    /**
     * The uri's last path segment, or a name made from its hash when it has none.
     */
    public String createFileName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if(name == null || name.length() == 0)
            name = "audio_" + Integer.toHexString(uri.hashCode());
        return name;
    }

    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * Adds all of the other map's entries; an entry of the other map replaces one with the same key.
     */
    public void merge(AudioCacheMap other) {
        // putAll shares the other map's CacheItem objects rather than copying them, so later
        // setter calls through either map change the same entries.
        items.putAll(other.items);
    }

    /**
     * Writes the entry count, then per entry: key, status name, saved, file name, progress.
     */
    public void write(DataOutputStream out) throws IOException {
        // The copy fixes the entry set, so the written count always matches the entries that
        // follow even while other threads change the map.
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        out.writeInt(snapshot.size());
        for(Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            // writeUTF needs non-null strings, so every entry must have a status and a file name;
            // each string is limited to 65535 encoded bytes.
            out.writeUTF(item.status.name());
            out.writeBoolean(item.saved);
            out.writeUTF(item.fileName);
            out.writeInt(item.progress);
        }
        out.flush();
    }

    public static AudioCacheMap read(DataInputStream in, MapListener mapListener) throws IOException {
        AudioCacheMap map = new AudioCacheMap(mapListener);
        int count = in.readInt();
        // A count of zero or less yields an empty map; a key repeated in the file keeps its last
        // entry.
        for(int i = 0; i < count; i++) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            // A status name not found in the enum makes valueOf throw IllegalArgumentException,
            // not IOException.
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.saved = in.readBoolean();
            item.fileName = in.readUTF();
            item.progress = in.readInt();
            map.items.put(key, item);
        }
        return map;
    }

    /**
     * Reads the named file of the app's private files; FileNotFoundException when it is absent.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        try(DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            // The stream is closed by try-with-resources, and the map is built with no listener.
            return read(in, null);
        }
    }

    /**
     * Writes this map to the named file of the app's private files, replacing it.
     */
    void save(Context context, String fileName) throws IOException {
        // MODE_PRIVATE replaces the file's content instead of appending to it.
        try(DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            write(out);
        }
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if(item == null) {
            item = new CacheItem();
            // putIfAbsent settles a race between two threads creating the same key: the loser
            // drops its new item and uses the winner's, so both set fields on one object.
            CacheItem existing = items.putIfAbsent(key, item);
            if(existing != null)
                item = existing;
        }
        return item;
    }
}
