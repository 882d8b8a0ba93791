// Stand-in for the Jalvilix media pipeline (renderer/codec, not rebuilt): an ID3 PRIV frame.
package com.jalvilix.androidsdk.mediaplayer.metadata.id3;

public class PrivFrame extends Id3Frame {
    public final String data;

    public PrivFrame(String data) {
        super("PRIV");
        this.data = data;
    }
}
