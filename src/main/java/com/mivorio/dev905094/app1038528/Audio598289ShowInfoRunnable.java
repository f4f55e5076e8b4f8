/*
 * A Runnable that opens the activity's track-info dialog from the item alone, with no tag lookup:
 * it drops the progress dialog, clears the pending lookup, shows the item's title and description
 * with blank artist, album, year and shoutcast, and resets the scroll.
 */
package com.mivorio.dev905094.app1038528;

final class Audio598289ShowInfoRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(Audio600912.PROGRESS_DIALOG);
        // Clearing gettingInfoItem and infoTask leaves no lookup marked as running.
        audio.gettingInfoItem = null;
        audio.infoTask = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // Runs last, after every trackInfo field and showingTrackInfo are set.
        audio.showDialog(Audio600912.TRACK_INFO_DIALOG);
    }

    final Audio600912 audio;
    final AudioItem item;

    Audio598289ShowInfoRunnable(Audio600912 _audio, AudioItem _item)
    {
        audio = _audio;
        item = _item;
    }
}
