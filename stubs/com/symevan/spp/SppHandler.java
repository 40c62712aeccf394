// Stand-in for the card-reader SDK's SppHandler: the Bluetooth serial (SPP) link to the card reader and
// its EMV kernel. The card in the reader is what a test puts in cardAtr/cardTags (chip) or magTrack
// (stripe).
package com.symevan.spp;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.symevan.emv.EMVListener;
import com.symevan.emv.EMVParam;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class SppHandler {
    /** The inserted chip card's answer to reset; null = no card in the reader. */
    public static volatile String cardAtr;
    /** The inserted chip card's EMV data: hex value by tag (0x5A = PAN). */
    public static final Map<Integer, String> cardTags = Collections.synchronizedMap(new HashMap<Integer, String>());
    /** The swiped stripe: track 1 "%B<PAN>^<NAME>^<YYMM>..." or track 2 ";<PAN>=<YYMM>..."; null = none. */
    public static volatile String magTrack;

    private final List<SppListener> sppListeners = new CopyOnWriteArrayList<SppListener>();
    private final List<EMVListener> emvListeners = new CopyOnWriteArrayList<EMVListener>();
    private boolean showAPDU;
    private boolean blueTooth;
    private volatile BluetoothDevice device;
    private volatile Map<Integer, String> tlv = new HashMap<Integer, String>();

    public SppHandler(Context context) {
    }

    // Reports each command to the listeners' onParseData as it is sent.
    public void setShowAPDU(boolean showAPDU) {
        this.showAPDU = showAPDU;
    }

    // Reader on Bluetooth (true) rather than the audio jack; connect(BluetoothDevice) needs it.
    public void setBlueTooth(boolean blueTooth) {
        this.blueTooth = blueTooth;
    }

    public void addSppListener(SppListener listener) {
        sppListeners.add(listener);
    }

    public void addEMVListener(EMVListener listener) {
        emvListeners.add(listener);
    }

    public boolean isConnected() {
        return device != null;
    }

    public boolean connect(BluetoothDevice device) {
        if (!blueTooth || device == null) return false;
        this.device = device;
        for (SppListener l : sppListeners) l.onConnected();
        return true;
    }

    public void close() {
        if (device == null) return;
        device = null;
        for (SppListener l : sppListeners) l.onDisconnect();
    }

    // Sends one command to the reader; false (nothing sent) while the link is down.
    public boolean write(String command) {
        if (device == null) return false;
        if (showAPDU) for (SppListener l : sppListeners) l.onParseData(command);
        return true;
    }

    public void kernelInit(EMVParam param) {
        write("KERNELINIT");
    }

    // Powers the chip card up: its answer to reset, or null when there is no card (or no link).
    public String icReset() {
        return write("ICRESET") ? cardAtr : null;
    }

    // Runs the EMV transaction: reads the card's data (getTLVData), then tells the EMV listeners.
    public void process() {
        if (!write("PROCESS") || cardAtr == null) return;
        tlv = new HashMap<Integer, String>(cardTags);
        for (EMVListener l : emvListeners) l.onReadData();
    }

    public void icOff() {
        write("ICOFF");
    }

    // A tag read by the last process(); null if the card did not give it.
    public String getTLVData(int tag) {
        return tlv.get(tag);
    }

    public String getMagAllData() {
        return magTrack;
    }

    public String getMagPan() {
        String t = magTrack;
        if (t == null) return null;
        int i = t.indexOf('^');
        if (i > 0) return t.substring(t.startsWith("%") ? 2 : 1, i);
        i = t.indexOf('=');
        return i > 0 ? t.substring(t.startsWith(";") ? 1 : 0, i) : null;
    }

    // YYMM
    public String getMagExpDate() {
        String t = magTrack;
        if (t == null) return null;
        int i = t.indexOf('^');
        i = i > 0 ? t.indexOf('^', i + 1) : t.indexOf('=');
        return i > 0 && t.length() >= i + 5 ? t.substring(i + 1, i + 5) : null;
    }
}
