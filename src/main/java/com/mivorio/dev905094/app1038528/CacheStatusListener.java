package com.mivorio.dev905094.app1038528;

/**
 * A component that answers whether a source is fully in the cache.
 */
public interface CacheStatusListener {
    boolean isCached(String from);
}
