package com.mivorio.dev905094.app1038528;

final class Audio600910$17
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        audio.removeDialog(3);
        Audio600910.access$5300(audio);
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
        Audio600910.access$5100(audio);
        audio.trackInfoShowing = true;
        Audio600910.access$5500(audio);
        // Every trackInfo field is set before showDialog(2), which runs last.
        audio.showDialog(2);
    }

    final Audio600910 audio;
    final AudioItem item;

    Audio600910$17(Audio600910 _audio, AudioItem _item)
    {
        audio = _audio;
        item = _item;
    }
}
