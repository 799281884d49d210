/*
 * Cache operations keyed by uri for clients of AudioCacheService. StatusListener is the hook a map
 * calls on each status change.
 */
package com.talveno.urlwabil;

/**
 * The cache operations AudioCacheService offers its clients.
 */
public interface AudioCacheController {

    /**
     * AudioCacheMap.setStatus calls this once per call, after storing the new status.
     */
    interface StatusListener {
        void setStatus(String key, CacheItem.Status status);
    }

    boolean download(String uri);

    boolean delete(String uri);

    CacheItem getItem(String key);

    boolean isTracked(String key);

    boolean isCached(String key);

    String getPath(String key);

    void setProgress(String key, int progress);

    void setStatus(String key, CacheItem.Status status);

    void setSaved(String key, boolean isSaved);
}
