// Stand-in for the Jalvilix media pipeline (renderer/codec, not rebuilt): names the stream that
// PlayerWrapper hands to android.media.MediaPlayer.
package com.jalvilix.androidsdk.mediaplayer.wrapper;

import android.content.Context;
import android.net.Uri;

public class DashRendererBuilder extends ExtractorRendererBuilder {
    public DashRendererBuilder(Context context, String userAgent, String url, DrmCallback drmCallback) {
        super(context, userAgent, Uri.parse(String.valueOf(url)));
    }
}
