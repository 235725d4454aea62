/*
 * It only nests StatusListener, which AudioCacheMap.setStatus calls when an item's status actually
 * changes.
 */
package com.ralvitix.jordandev;

/**
 * Owner of the current AudioCacheMap.
 */
public interface CacheController
{
    interface StatusListener
    {
        void onStatusChanged(String uri, CacheItem.Status status);
    }
}
