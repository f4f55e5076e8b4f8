package com.mivorio.dev905094.app1038528;

import android.os.AsyncTask;

/**
 * A track info lookup off the main thread; its listener hears the result unless it was cancelled.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, MediaTrack> {
    private final UrlTrackInfoLoader.Listener listener;

    TrackInfoTask(UrlTrackInfoLoader.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(MediaTrack track) {
        listener.onTrackInfoLoaded(track);
    }
}
