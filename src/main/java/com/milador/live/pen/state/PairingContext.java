/*
 * Lets a state switch to the next one and share the chosen device with the bond and unbond states.
 */
package com.milador.live.pen.state;

import android.bluetooth.BluetoothDevice;

public interface PairingContext {
	
	public enum PairingState {
		EnableBluetooth,
		CheckForBonded,
		DiscoverBonded,
		DiscoverDevices,
		Unbond,
		Bond,
		Server
	}
	
	public void moveToState(PairingState state);
	public void setDevice(BluetoothDevice device);
	public BluetoothDevice getDevice();
}
