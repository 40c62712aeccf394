// Stand-in for the card-reader SDK's SwipeHandler: the audio-jack reader's state as AppContext reports it.
package com.symevan;

public interface SwipeHandler {
    boolean isWritable();

    boolean isReadable();

    int getPowerFrequency();

    int getPowerChannel();

    short getDefaultCommandSignal();

    short getOtherCommandSignal();

    int getSampleRate();
}
