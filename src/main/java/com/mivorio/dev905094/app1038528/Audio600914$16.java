package com.mivorio.dev905094.app1038528;

final class Audio600914$16
    implements StreamInfoLoader.Callback
{

    Audio600914$16(Audio600914 audio600914, AudioItem audioitem)
    {
        this$0 = audio600914;
        item = audioitem;
    }

    @Override
    public final void onResolved(StreamInfo streaminfo)
    {
        Audio600914.access$3300(this$0, item, streaminfo);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 store the message on the activity; any other code is ignored.
        if (code != -3 && code != -1)
            return;
        this$0.streamErrorMessage = message;
    }

    final Audio600914 this$0;
    final AudioItem item;
}
