package com.mivorio.dev905094.app1038528;

final class Audio598289$17
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        audio.removeDialog(3);
        Audio598289.access$5300(audio);
        audio.trackInfoTitle = item.title;
        // A null info still shows the dialog with title and description, but artist, album and
        // year are blank.
        if (info != null)
        {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio598289.access$5100(audio);
        audio.trackInfoShowing = true;
        Audio598289.access$5500(audio);
        // Every trackInfo field is set before showDialog(2), which runs last.
        audio.showDialog(2);
    }

    final Audio598289 audio;
    final AudioItem item;

    Audio598289$17(Audio598289 _audio, AudioItem _item)
    {
        audio = _audio;
        item = _item;
    }
}
