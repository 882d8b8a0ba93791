// Stand-in for the Jalvilix media pipeline (renderer/codec, not rebuilt): an ID3 GEOB frame.
package com.jalvilix.androidsdk.mediaplayer.metadata.id3;

public class GeobFrame extends Id3Frame {
    public final byte[] data;

    public GeobFrame(byte[] data) {
        super("GEOB");
        this.data = data;
    }
}
