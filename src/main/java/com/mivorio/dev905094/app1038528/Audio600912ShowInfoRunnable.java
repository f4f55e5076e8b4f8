package com.mivorio.dev905094.app1038528;

/**
 * Shows dialog 2 with only the item's title and description. All other info fields are cleared.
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
    owner.removeDialog(3);
    Audio600912.access$5300(owner);
    Audio600912.access$5500(owner);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio600912.access$5100(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
