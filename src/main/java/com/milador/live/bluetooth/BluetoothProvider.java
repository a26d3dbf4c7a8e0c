/*
 * Source of the BluetoothApi instance that BluetoothHolder hands out.
 */
package com.milador.live.bluetooth;

public interface BluetoothProvider {
	public BluetoothApi getBluetooth();
}
