package com.mivorio.dev905094.app1038528;

final class Audio600914$17
    implements TrackInfoCallback
{

    Audio600914$17(Audio600914 audio600914, AudioItem audioitem)
    {
        this$0 = audio600914;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audio600914.access$5300(this$0);
        this$0.infoTitle = item.title;
        if (trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoGenre = trackinfo.genre;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        // The comment is cleared in both cases.
        this$0.infoComment = "";
        this$0.infoUrl = item.url;
        Audio600914.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio600914.access$5500(this$0);
        this$0.showDialog(2);
    }

    final Audio600914 this$0;
    final AudioItem item;
}
