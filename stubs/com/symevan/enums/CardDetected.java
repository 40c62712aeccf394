// Stand-in for the card-reader SDK's CardDetected: what the reader saw happen to a card.
package com.symevan.enums;

public enum CardDetected {
    INSERTED, REMOVED, SWIPED
}
