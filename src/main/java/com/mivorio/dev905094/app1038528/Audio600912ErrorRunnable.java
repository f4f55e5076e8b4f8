package com.mivorio.dev905094.app1038528;

import android.widget.Toast;

/**
 * Replaces the progress dialog with a long toast when track info cannot be obtained.
 */
final class Audio600912ErrorRunnable
  implements Runnable
{
  private final Audio600912 owner;

  Audio600912ErrorRunnable(Audio600912 audio)
  {
    owner = audio;
  }

  @Override
  public void run()
  {
    owner.removeDialog(Audio600912.PROGRESS_DIALOG);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
