/*
 * Lazily creates one AndroidBluetooth and returns it on every later call.
 */
package com.milador.live.bluetooth.android;

import com.milador.live.bluetooth.BluetoothApi;
import com.milador.live.bluetooth.BluetoothProvider;

public class BluetoothProviderImpl implements BluetoothProvider {

	private static BluetoothApi bluetooth;
	
	@Override
	public BluetoothApi getBluetooth() {
		// The field is static, so all provider instances share one AndroidBluetooth.
		if (bluetooth == null) {
			bluetooth = new AndroidBluetooth();
		}
		return bluetooth;
	}
}
