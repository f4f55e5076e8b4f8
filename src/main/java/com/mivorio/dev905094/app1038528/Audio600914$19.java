package com.mivorio.dev905094.app1038528;

import android.widget.Toast;

final class Audio600914$19
    implements Runnable
{

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio600914$19(Audio600912 audio600914)
    {
        this$0 = audio600914;
    }

    final Audio600912 this$0;
}
