package com.mivorio.dev905094.app1038528;

final class Audio598289$18
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio598289.access$5300(audio);
        Audio598289.access$5500(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio598289.access$5100(audio);
        audio.trackInfoShowing = true;
        audio.showDialog(2);
    }

    final Audio598289 audio;
    final AudioItem item;

    Audio598289$18(Audio598289 _audio, AudioItem _item)
    {
        audio = _audio;
        item = _item;
    }
}
