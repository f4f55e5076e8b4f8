package com.mivorio.dev905094.app1038528;

/**
 * Shows the track info dialog with only the item's title and description. All other info fields
 * are cleared.
 */
final class Audio600912ShowInfoRunnable
  implements Runnable
{

  private final AudioItem item;
  private final Audio600912 owner;

  Audio600912ShowInfoRunnable(Audio600912 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(Audio600912.PROGRESS_DIALOG);
    owner.gettingInfoItem = null;
    owner.infoTask = null;
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(Audio600912.TRACK_INFO_DIALOG);
  }
}
