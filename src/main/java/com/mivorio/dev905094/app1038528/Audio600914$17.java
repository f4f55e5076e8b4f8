package com.mivorio.dev905094.app1038528;

final class Audio600914$17
    implements TrackInfoCallback
{

    Audio600914$17(Audio600912 audio600914, AudioItem audioitem)
    {
        this$0 = audio600914;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.gettingInfoItem = null;
        this$0.infoTask = null;
        this$0.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The comment is cleared in both cases.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audio600912 this$0;
    final AudioItem item;
}
