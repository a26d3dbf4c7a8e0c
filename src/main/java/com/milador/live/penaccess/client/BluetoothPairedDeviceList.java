/*
 * Abstract holder for a Vector of Bluetooth devices. setDevices swaps in the caller's vector, and
 * getDevices returns that same vector.
 */
package com.milador.live.penaccess.client;

import android.bluetooth.BluetoothDevice;

import java.util.Vector;

public abstract class BluetoothPairedDeviceList {
    private Vector<BluetoothDevice> _devices = new Vector<BluetoothDevice>();
    
    public Vector<BluetoothDevice> getDevices() {
        return _devices;
    }
    
    public void setDevices(Vector<BluetoothDevice> devices) {
        _devices = devices;
    }
}
