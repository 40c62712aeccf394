// Stand-in for the card-reader SDK's BTReceiver: follows Bluetooth discovery and tells the listeners when
// it starts and ends and about each device found, until a listener takes one as its reader.
package com.symevan.spp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BTReceiver extends BroadcastReceiver {
    private final Context context;
    private final List<SppListener> listeners = new CopyOnWriteArrayList<SppListener>();
    private boolean needsPin;
    private boolean registered;

    public BTReceiver(Context context) {
        this.context = context;
    }

    public void addSppListener(SppListener listener) {
        listeners.add(listener);
    }

    public void registerReceiver() {
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        context.registerReceiver(this, filter);
        registered = true;
    }

    // Whether a reader that is taken has to be paired (with its PIN) first.
    public void setNeedsPin(boolean needsPin) {
        this.needsPin = needsPin;
    }

    // Starts searching for readers.
    public void start() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) adapter.startDiscovery();
    }

    // Stops searching and stops listening.
    public void stop() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) adapter.cancelDiscovery();
        if (registered) context.unregisterReceiver(this);
        registered = false;
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        String action = intent.getAction();
        for (SppListener l : listeners) {
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                l.onStartedDiscovery();
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                l.onFinishedDiscovery();
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (l.onFindReader(device)) {
                    BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                    if (needsPin && device.getBondState() != BluetoothDevice.BOND_BONDED) device.createBond();
                }
            }
        }
    }
}
