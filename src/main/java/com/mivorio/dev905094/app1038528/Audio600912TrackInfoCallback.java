package com.mivorio.dev905094.app1038528;

/**
 * Fills the owner's track info fields from a lookup result, then shows the track info dialog.
 */
final class Audio600912TrackInfoCallback implements TrackInfoCallback
{

  private final AudioItem item;

  private final Audio600912 owner;


  Audio600912TrackInfoCallback(Audio600912 audio, AudioItem audioItem)
  {
    owner = audio;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    // The progress dialog is removed before the fields are filled and the track info dialog is
    // shown.
    owner.removeDialog(Audio600912.PROGRESS_DIALOG);
    owner.gettingInfoItem = null;
    owner.infoTask = null;
    owner.trackInfoTitle = item.title;
    // A null result sets artist, album and year to empty strings, so values from an earlier track
    // are not left behind.
    if (trackinfo != null)
    {
      owner.trackInfoArtist = trackinfo.artist;
      owner.trackInfoAlbum = trackinfo.album;
      owner.trackInfoYear = trackinfo.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(Audio600912.TRACK_INFO_DIALOG);
  }
}
