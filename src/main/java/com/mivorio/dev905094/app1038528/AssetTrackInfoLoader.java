/*
 * Reads the embedded tags of an asset's byte range with MediaMetadataRetriever on the task's
 * background thread and turns them into a MediaTrack through StreamTrackInfoLoader.read; any
 * RuntimeException gives MediaTrack.none() instead.
 */
package com.mivorio.dev905094.app1038528;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset track's embedded metadata.
 */
class AssetTrackInfoLoader extends TrackInfoTask<AssetFileDescriptor> {
    AssetTrackInfoLoader(UrlTrackInfoLoader.Listener listener) {
        super(listener);
    }

    @Override
    protected MediaTrack doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is used; its offset and length pick out the asset's range
            // within the file behind the descriptor.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(),
                    files[0].getLength());
            return StreamTrackInfoLoader.read(retriever);
        } catch (RuntimeException e) {
            return MediaTrack.none();
        } finally {
            // Release and close run after success and failure alike, and an IOException from
            // either is ignored, so the result returned above stands.
            try {
                retriever.release();
                files[0].close();
            } catch (IOException ignored) {
            }
        }
    }
}
