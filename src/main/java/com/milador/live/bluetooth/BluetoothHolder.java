/*
 * Process-wide singleton that forwards getBluetooth to whichever provider was last passed to
 * setProvider.
 */
package com.milador.live.bluetooth;

public class BluetoothHolder implements BluetoothProvider {

	private static BluetoothHolder instance;
	private BluetoothProvider provider;
	
	public static BluetoothHolder getInstance() {
		if (instance == null) {
			instance = new BluetoothHolder();
		}
		return instance;
	}
	
	private BluetoothHolder() {
	}
	
	public void setProvider(BluetoothProvider provider) {
		this.provider = provider;
	}
	
	@Override
	public BluetoothApi getBluetooth() {
		// setProvider must have been called first, because the provider is used directly here with
		// no null check.
		return provider.getBluetooth();
	}
}
