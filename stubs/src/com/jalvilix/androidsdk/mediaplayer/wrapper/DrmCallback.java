// Stand-in for the Jalvilix media pipeline (renderer/codec, not rebuilt): DRM license callback.
package com.jalvilix.androidsdk.mediaplayer.wrapper;

public class DrmCallback {
    private final String licenseUrl;

    public DrmCallback(String licenseUrl) {
        this.licenseUrl = licenseUrl;
    }
}
