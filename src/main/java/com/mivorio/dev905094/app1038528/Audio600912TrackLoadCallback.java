/*
 * Forwards track loader results to the owning object: a loaded track is shown together with the
 * stored item, and a result code of -3 or -1 keeps its message in lastBadHtml.
 */
package com.mivorio.dev905094.app1038528;

final class Audio600912TrackLoadCallback implements TrackLoader.TrackLoadCallback
{

  private final AudioItem item;
  private final Audio600912 owner;

  Audio600912TrackLoadCallback(Audio600912 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackLoaded(MediaTrack track)
  {
    owner.showTrackInfo(item, track);
  }

  @Override
  public final void onLoadResult(String message, int code)
  {
    // Any other code is ignored and leaves lastBadHtml unchanged.
    switch (code)
    {
    case -3: 
    case -1: 
      owner.lastBadHtml = message;
      break;
    }
  }

}
