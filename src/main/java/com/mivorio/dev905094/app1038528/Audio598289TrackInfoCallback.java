/*
 * Fills an Audio600912 screen's track info fields when a tag lookup finishes, then replaces the
 * progress dialog with the track info dialog. The title and description come from the item the
 * callback was built with.
 */
package com.mivorio.dev905094.app1038528;

final class Audio598289TrackInfoCallback
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        audio.removeDialog(Audio600912.PROGRESS_DIALOG);
        // Clearing these two fields marks the lookup as finished.
        audio.gettingInfoItem = null;
        audio.infoTask = null;
        audio.trackInfoTitle = item.title;
        // Null info means no tags were found, so artist, album and year are set to empty strings.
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
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // Every trackInfo field is set before showDialog, which runs last.
        audio.showDialog(Audio600912.TRACK_INFO_DIALOG);
    }

    final Audio600912 audio;
    final AudioItem item;

    Audio598289TrackInfoCallback(Audio600912 _audio, AudioItem _item)
    {
        audio = _audio;
        item = _item;
    }
}
