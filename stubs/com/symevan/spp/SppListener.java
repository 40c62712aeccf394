// Stand-in for the card-reader SDK's SppListener: reader and Bluetooth events.
package com.symevan.spp;

import android.bluetooth.BluetoothDevice;

import com.symevan.enums.CardDetected;
import com.symevan.enums.PinPadEvent;

public interface SppListener {
    void onConnected();

    void onDisconnect();

    void onCardDetected(CardDetected detected);

    void onPinPad(PinPadEvent event);

    // true = this is the reader wanted, stop searching
    boolean onFindReader(BluetoothDevice device);

    void onStartedDiscovery();

    void onFinishedDiscovery();

    // an APDU exchanged with the card, when the handler shows them
    void onParseData(String apdu);
}
