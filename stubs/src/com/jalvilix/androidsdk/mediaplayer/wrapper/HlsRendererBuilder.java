// Stand-in for the Jalvilix media pipeline (renderer/codec, not rebuilt): names the stream that
// PlayerWrapper hands to android.media.MediaPlayer.
package com.jalvilix.androidsdk.mediaplayer.wrapper;

import android.content.Context;
import android.net.Uri;

public class HlsRendererBuilder implements PlayerWrapper.RendererBuilder {
    private final Context context;
    private final String userAgent;
    private final Uri uri;

    public HlsRendererBuilder(Context context, String userAgent, String url) {
        this.context = context;
        this.userAgent = userAgent;
        this.uri = Uri.parse(String.valueOf(url));
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public String getUserAgent() {
        return userAgent;
    }

    @Override
    public Uri getUri() {
        return uri;
    }
}
