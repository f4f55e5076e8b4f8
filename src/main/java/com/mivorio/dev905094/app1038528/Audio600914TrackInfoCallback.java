/*
 * A TrackInfoCallback that ends a tag lookup on the activity. It removes the progress dialog,
 * clears the pending lookup, and fills the track-info fields, taking artist, album and year from
 * the result and title and description from the item. It then opens the track-info dialog scrolled
 * to the top.
 */
package com.mivorio.dev905094.app1038528;

final class Audio600914TrackInfoCallback
    implements TrackInfoCallback
{

    Audio600914TrackInfoCallback(Audio600912 _audio, AudioItem _item)
    {
        audio = _audio;
        item = _item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        audio.removeDialog(Audio600912.PROGRESS_DIALOG);
        audio.gettingInfoItem = null;
        audio.infoTask = null;
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog; only artist, album and year are left blank.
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
        // The comment is cleared in both cases.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // Runs last, after every trackInfo field and showingTrackInfo are set.
        audio.showDialog(Audio600912.TRACK_INFO_DIALOG);
    }

    final Audio600912 audio;
    final AudioItem item;
}
