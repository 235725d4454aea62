/*
 * AudioCacheMap reads and writes these public fields directly. A new item starts READY, with an
 * empty file name, zero progress and updated false.
 */
package com.ralvitix.jordandev;

/**
 * One uri in an AudioCacheMap: the file name it is stored under, its status, its download
 * progress and whether its file is in the cache.
 */
public class CacheItem
{
    public enum Status
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * Returned for every missing uri, so its fields must keep their defaults.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public String fileName = "";
    public Status status = Status.READY;
    public int progress;
    /**
     * True while the item's file is in the cache.
     */
    public boolean updated;

    /**
     * Stands for "no item".
     */
    public static CacheItem empty()
    {
        return EMPTY;
    }
}
