package com.mivorio.dev905094.app1038528;

final class Audio600914$18
    implements Runnable
{

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio600914.access$5300(this$0);
        Audio600914.access$5500(this$0);
        this$0.infoTitle = item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoUrl = item.url;
        Audio600914.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio600914$18(Audio600914 audio600914, AudioItem audioitem)
    {
        this$0 = audio600914;
        item = audioitem;
    }

    final Audio600914 this$0;
    final AudioItem item;
}
