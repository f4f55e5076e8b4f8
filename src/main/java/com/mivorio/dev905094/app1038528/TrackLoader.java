package com.mivorio.dev905094.app1038528;

/**
 * Loads what is known of a track.
 */
final class TrackLoader {
    interface TrackLoadCallback {
        void onTrackLoaded(MediaTrack track);

        /** A failed lookup: the text that was read and a negative code. */
        void onLoadResult(String text, int code);
    }

    private TrackLoader() {
    }
}
