/*
 * Passes a track loader's results to one Audio600912 for one AudioItem: a loaded track is shown
 * with showTrackInfo, and the message is kept in lastBadHtml only for codes -3 and -1.
 */
package com.mivorio.dev905094.app1038528;

final class Audio600914TrackLoadCallback
    implements TrackLoader.TrackLoadCallback
{

    Audio600914TrackLoadCallback(Audio600912 _audio, AudioItem _item)
    {
        audio = _audio;
        item = _item;
    }

    @Override
    public final void onTrackLoaded(MediaTrack info)
    {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onLoadResult(String message, int code)
    {
        if (code != -3 && code != -1)
            return;
        audio.lastBadHtml = message;
    }

    final Audio600912 audio;
    final AudioItem item;
}
