// Stand-in for the card-reader SDK's AudioUtils: the audio-jack reader's signal output.
package com.symevan.utils;

import android.media.AudioTrack;

public final class AudioUtils {
    // Stops and frees the track the reader's signals play on; null = nothing playing.
    public static void stopAudio(AudioTrack track) {
        if (track == null) return;
        track.stop();
        track.release();
    }
}
