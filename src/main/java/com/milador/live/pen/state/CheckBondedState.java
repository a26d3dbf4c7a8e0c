/*
 * Looks for already-paired pens without any radio activity. It filters the adapter's bonded
 * devices by the current settings. If any remain, it hands them to the listener and moves to
 * Server; otherwise it moves to DiscoverDevices to scan for new ones. The listener always gets
 * handleDiscoverPairedStarted first and then handleDiscoverPairedEnded with the outcome.
 */
package com.milador.live.pen.state;

import android.bluetooth.BluetoothDevice;

import com.milador.live.pen.state.PairingContext.PairingState;
import com.milador.live.penaccess.client.BluetoothPairedDeviceList;
import com.milador.live.penaccess.client.IPenAccessListener;
import com.milador.live.penaccess.client.ISettings;

import java.util.Vector;

public class CheckBondedState extends PenAccessCommand {

	private ISettings settings;
	
	public CheckBondedState(ISettings settings) {
		this.settings = settings;
	}
	
	@Override
	public void stop() {
		// NOP
	}

	private class BondedDeviceList extends BluetoothPairedDeviceList {
		
		public void populate(Vector<BluetoothDevice> pairedDevices) {
			setDevices(pairedDevices);
		}
	}
	
	@Override
	public void connect(final PairingContext pairingContext, final IPenAccessListener listener) {
		
		listener.handleDiscoverPairedStarted();
		
		Vector<BluetoothDevice> pairedDevices = BluetoothUtils.getPairedDevices(settings.enableDP201());
		if (pairedDevices.size() > 0) {
			BondedDeviceList deviceList = new BondedDeviceList();
			deviceList.populate(pairedDevices);	
			// The end of the search is reported before the device list is delivered.
			listener.handleDiscoverPairedEnded(true);
			listener.handlePairedDevices(deviceList);
			pairingContext.moveToState(PairingState.Server);
		}
		else {
			listener.handleDiscoverPairedEnded(false);
			pairingContext.moveToState(PairingState.DiscoverDevices);
		}
	}
}
