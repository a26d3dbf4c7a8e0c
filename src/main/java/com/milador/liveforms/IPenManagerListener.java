/*
 * Callbacks a pen manager uses to pass on text messages and to ask for a Bluetooth device to be
 * chosen from a list.
 */
package com.milador.liveforms;

import android.bluetooth.BluetoothDevice;

import com.milador.live.penaccess.client.BluetoothDeviceList;

public interface IPenManagerListener {
	void handleMessage(String msg);
	void chooseDevice(final BluetoothDeviceList deviceList, final BluetoothDevice device);
}
