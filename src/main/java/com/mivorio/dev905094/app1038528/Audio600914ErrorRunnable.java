/*
 * A Runnable that reports a failed track-info lookup by removing the activity's progress dialog
 * and then showing a long toast.
 */
package com.mivorio.dev905094.app1038528;

import android.widget.Toast;

final class Audio600914ErrorRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(Audio600912.PROGRESS_DIALOG);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio600914ErrorRunnable(Audio600912 _audio)
    {
        audio = _audio;
    }

    final Audio600912 audio;
}
