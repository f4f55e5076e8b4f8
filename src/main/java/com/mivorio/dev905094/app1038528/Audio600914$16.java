package com.mivorio.dev905094.app1038528;

final class Audio600914$16
    implements TrackLoader.TrackLoadCallback
{

    Audio600914$16(Audio600912 audio600914, AudioItem audioitem)
    {
        this$0 = audio600914;
        item = audioitem;
    }

    @Override
    public final void onTrackLoaded(MediaTrack streaminfo)
    {
        this$0.showTrackInfo(item, streaminfo);
    }

    @Override
    public final void onLoadResult(String message, int code)
    {
        // Only codes -3 and -1 store the message on the activity; any other code is ignored.
        if (code != -3 && code != -1)
            return;
        this$0.lastBadHtml = message;
    }

    final Audio600912 this$0;
    final AudioItem item;
}
