// Stand-in for the Jalvilix media pipeline (renderer/codec, not rebuilt): a decoder that cannot start.
package com.jalvilix.androidsdk.mediaplayer.codec;

public class DecoderInitException extends Exception {
    public DecoderInitException(String message) {
        super(message);
    }
}
