/*
 * A Runnable that reports a failed track-info lookup on the activity by removing its progress
 * dialog and showing a long toast.
 */
package com.mivorio.dev905094.app1038528;

import android.widget.Toast;

final class Audio600910ErrorRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(Audio600912.PROGRESS_DIALOG);
        // Closes the progress dialog first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio600912 audio;

    Audio600910ErrorRunnable(Audio600912 _audio)
    {
        audio = _audio;
    }
}
