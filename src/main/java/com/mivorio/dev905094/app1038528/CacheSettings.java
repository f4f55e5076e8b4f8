package com.mivorio.dev905094.app1038528;

/**
 * Whether downloads may be cached, and whether queued downloads start on their own.
 */
final class CacheSettings {
    static volatile boolean enabled = true;
    static volatile boolean prefetchEnabled = true;

    private CacheSettings() {
    }

    static boolean isEnabled() {
        return enabled;
    }

    static boolean isCacheEnabled() {
        return enabled;
    }

    static boolean isPrefetchEnabled() {
        return prefetchEnabled;
    }
}
