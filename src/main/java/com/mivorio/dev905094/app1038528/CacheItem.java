package com.mivorio.dev905094.app1038528;

/**
 * What the cache knows of one source URI: its status, its local file and whether it is complete.
 */
public class CacheItem {
    public enum CacheItemStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheItemStatus state = CacheItemStatus.READY;
    public boolean hasError;
    public boolean cached;
    public String path = "";
    public String fileName = "";
    public int progress;

    static CacheItem empty() {
        return EMPTY;
    }
}
