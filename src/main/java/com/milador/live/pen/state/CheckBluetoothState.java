/*
 * Branches on whether the adapter is on: if it is, it reports Bluetooth as enabled and moves to
 * CheckForBonded; otherwise it moves to EnableBluetooth without notifying the listener.
 */
package com.milador.live.pen.state;

import com.milador.live.bluetooth.BluetoothHolder;
import com.milador.live.pen.state.PairingContext.PairingState;
import com.milador.live.penaccess.client.IPenAccessListener;

public class CheckBluetoothState extends PenAccessCommand {

	@Override
	public void connect(PairingContext pairingContext, IPenAccessListener listener) {
		if (BluetoothHolder.getInstance().getBluetooth().isEnabled()) {
			listener.handleBluetoothEnabled(true);
			pairingContext.moveToState(PairingState.CheckForBonded);
		}
		else {
			pairingContext.moveToState(PairingState.EnableBluetooth);
		}		
	}

	@Override
	public void stop() {
		// NOP		
	}
}
