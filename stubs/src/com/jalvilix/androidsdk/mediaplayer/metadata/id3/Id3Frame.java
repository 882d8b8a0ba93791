// Stand-in for the Jalvilix media pipeline (renderer/codec, not rebuilt): an ID3 frame of the stream.
package com.jalvilix.androidsdk.mediaplayer.metadata.id3;

public class Id3Frame {
    public final String id;

    public Id3Frame(String id) {
        this.id = id;
    }
}
