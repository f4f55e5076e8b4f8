package com.mivorio.dev905094.app1038528;

/**
 * Receives a track's tags; null when there are none.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
