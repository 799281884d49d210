/*
 * Holds one item's status, saved flag, file name and progress, which start as NONE, false, an
 * empty name and 0.
 */
package com.talveno.urlwabil;

/**
 * Cache state of one audio item, kept in an AudioCacheMap under the item's uri.
 */
public class CacheItem {

    public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    private static final CacheItem EMPTY = new CacheItem();

    public Status status = Status.NONE;
    public boolean saved;
    public String fileName = "";
    public int progress;

    /**
     * Returns one instance shared by all callers, not a new object on each call.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
