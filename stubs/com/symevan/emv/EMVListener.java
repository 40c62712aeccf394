// Stand-in for the card-reader SDK's EMVListener: the EMV kernel's questions during a card transaction.
package com.symevan.emv;

import java.util.List;

public interface EMVListener {
    EMVResponse onSubmitData();

    int onSelectApp(List list);

    String onReadPin(int type, int lastTimes);

    // called once the card's data has been read
    boolean onReadData();

    void onReversalData();

    void onConfirmData();
}
