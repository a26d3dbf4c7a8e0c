package com.milador.live.penaccess.client;

import android.bluetooth.BluetoothDevice;

import java.util.Vector;

/**
 * Devices found by a scan, offered to the user; the one chosen goes on to pairing.
 */
public abstract class BluetoothDeviceList {
    private Vector<BluetoothDevice> _devices = new Vector<BluetoothDevice>();

    public Vector<BluetoothDevice> getDevices() {
        return _devices;
    }

    public abstract void chooseDevice(BluetoothDevice device);
}
