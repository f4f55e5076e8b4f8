/*
 * doInBackground runs on the AsyncTask worker. It points a MediaMetadataRetriever at the first
 * URL, and read turns the title, artist and bitrate tags into a MediaTrack, which the base task
 * hands to the listener. A retriever that cannot open the source throws a RuntimeException, which
 * gives MediaTrack.none().
 */
package com.mivorio.dev905094.app1038528;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote file's embedded metadata.
 */
class StreamTrackInfoLoader extends TrackInfoTask<String> {
    StreamTrackInfoLoader(UrlTrackInfoLoader.Listener listener) {
        super(listener);
    }

    @Override
    protected MediaTrack doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An empty header map: the request goes out with no extra headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return read(retriever);
        } catch (RuntimeException e) {
            return MediaTrack.none();
        } finally {
            try {
                // release sits in finally, so the native retriever is freed on failure as well.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    /** "Artist - Title", and the bitrate in kbit/s; none() when the file names no title. */
    static MediaTrack read(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        if (title == null || title.isEmpty()) {
            return MediaTrack.none();
        }
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        MediaTrack track = new MediaTrack();
        track.status = 1;
        track.setSongTitle(artist != null && !artist.isEmpty() ? artist + " - " + title : title);
        // The bitrate tag is in bit/s, so 128000 becomes 128. A missing tag gives 0, and a
        // non-numeric one throws NumberFormatException, which doInBackground turns into none().
        track.bitrate = bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0;
        return track;
    }
}
