// Stand-in for the card-reader SDK's Settings: reader configuration commands sent over the handler's link.
package com.symevan;

import com.symevan.spp.SppHandler;

public class Settings {
    private final SppHandler handler;

    public Settings(SppHandler handler) {
        this.handler = handler;
    }

    // Asks the reader for its serial number (sent only while the link is up).
    public void writeGetSN() {
        handler.write("GETSN");
    }
}
