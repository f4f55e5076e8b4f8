package com.mivorio.dev905094.app1038528;

final class Audio598289$16
    implements TrackInfoFetcher.TrackLoadCallback
{

    @Override
    public final void onLoadFailed(String bad, int errorCode)
    {
        // Only error codes -3 and -1 keep the failed response in lastBadHtml; every other failure
        // is dropped.
        if (errorCode == -3 || errorCode == -1)
        {
            audio.lastBadHtml = bad;
        }
    }

    @Override
    public final void onTrackLoaded(TrackDetails info)
    {
        Audio598289.access$3300(audio, item, info);
    }

    final Audio598289 audio;
    final AudioItem item;

    Audio598289$16(Audio598289 _audio, final AudioItem _item)
    {
        audio = _audio;
        item = _item;
    }
}
