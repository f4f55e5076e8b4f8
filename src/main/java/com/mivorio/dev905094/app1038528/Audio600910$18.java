package com.mivorio.dev905094.app1038528;

final class Audio600910$18
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio600910.access$5300(audio);
        Audio600910.access$5500(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio600910.access$5100(audio);
        audio.trackInfoShowing = true;
        audio.showDialog(2);
    }

    final Audio600910 audio;
    final AudioItem item;

    Audio600910$18(Audio600910 _audio, AudioItem _item)
    {
        audio = _audio;
        item = _item;
    }
}
