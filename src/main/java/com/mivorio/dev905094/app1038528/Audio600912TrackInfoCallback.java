package com.mivorio.dev905094.app1038528;

/**
 * Fills the owner's track info fields from a lookup result, then shows dialog 2.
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
    // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
    owner.removeDialog(3);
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
    owner.showDialog(2);
  }
}
