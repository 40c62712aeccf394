// Stand-in for the card-reader SDK's EMVConstants: application selection flag (partial AID match allowed).
package com.symevan.emv;

public final class EMVConstants {
    public static final byte PART_MATCH = 0x01;
}
