package com.mivorio.dev905094.app1038528;

/**
 * Told of every status change of a cache entry.
 */
public interface CacheStatusCallback {
    void onStatusChanged(String source, CacheItem.CacheItemStatus status);
}
