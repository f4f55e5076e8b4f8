/*
 * Passes TrackLoader results to the activity; a loaded track is shown through showTrackInfo for
 * the item given at construction.
 */
package com.mivorio.dev905094.app1038528;

final class Audio598289TrackLoadCallback
    implements TrackLoader.TrackLoadCallback
{

    @Override
    public final void onLoadResult(String bad, int errorCode)
    {
        // Only codes -3 and -1 store the text; any other code leaves lastBadHtml unchanged.
        if (errorCode == -3 || errorCode == -1)
        {
            audio.lastBadHtml = bad;
        }
    }

    @Override
    public final void onTrackLoaded(MediaTrack info)
    {
        audio.showTrackInfo(item, info);
    }

    final Audio600912 audio;
    final AudioItem item;

    Audio598289TrackLoadCallback(Audio600912 _audio, final AudioItem _item)
    {
        audio = _audio;
        item = _item;
    }
}
