package com.mivorio.dev905094.app1038528;

import android.widget.Toast;

final class Audio600910ErrorRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Closes dialog 3 first; a duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio600912 audio;

    Audio600910ErrorRunnable(Audio600912 _audio)
    {
        audio = _audio;
    }
}
