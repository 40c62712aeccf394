// Stand-in for the card-reader SDK's PinPadEvent: the reader's PIN-pad events (the project only names the type).
package com.symevan.enums;

public enum PinPadEvent {
}
