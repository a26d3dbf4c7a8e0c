/*
 * Runs a Bluetooth inquiry and collects matching devices: by name prefix when enableDP201 is on,
 * by address otherwise. connect registers a receiver for discovery broadcasts before starting
 * discovery. Found devices build up, without duplicates, in a DiscoveredDeviceList. On the
 * finished broadcast the receiver unregisters itself and either offers the list to the listener to
 * choose from or, if it is empty, moves to Server. The cancelled flag set by stop suppresses those
 * final callbacks. Choosing a device stores it in the PairingContext and moves to Unbond or Bond.
 */
package com.milador.live.pen.state;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.milador.live.bluetooth.BluetoothHolder;
import com.milador.live.pen.state.PairingContext.PairingState;
import com.milador.live.penaccess.client.BluetoothDeviceList;
import com.milador.live.penaccess.client.IPenAccessListener;
import com.milador.live.penaccess.client.ISettings;

import java.util.Vector;

/*
 * Discovers devices that aren't bonded.
 */
public class DiscoverDevicesState extends PenAccessCommand {

	private ISettings settings;
	/**
	 * Set by stop and read by the receiver; once true, the finished broadcast causes no listener
	 * call and no state change.
	 */
	private boolean cancelled;
			
	public DiscoverDevicesState(ISettings settings) {
		this.settings = settings;
		this.cancelled = false;
	}
	
	//
	// Discovered devices offered to the listener; the chosen one gets (re)bonded
	//
	private class DiscoveredDeviceList extends BluetoothDeviceList {

		private PairingContext pairing;
		
		public DiscoveredDeviceList(PairingContext pairingContext) {
			this.pairing = pairingContext;
		}

		@Override
		public void chooseDevice(final BluetoothDevice device) {
			
			// A null choice is ignored; the state change runs on a new thread, so chooseDevice
			// returns to its caller at once.
			if (device != null) {
				new Thread(new Runnable() {
					@Override public void run() {
						
						pairing.setDevice(device);
						
						// An already-bonded device goes to Unbond first, and RemoveBondState moves
						// on to Bond once the bond is gone, so every chosen device ends up freshly
						// bonded.
						if (BluetoothUtils.isBonded(device)) {
							pairing.moveToState(PairingState.Unbond);
						}
						else {
							pairing.moveToState(PairingState.Bond);
						}
					}
				}).start();
			}
		}
		
		public void addDevice(BluetoothDevice device) {
			
			Vector<BluetoothDevice> devices = getDevices();

			// Don't add the same device multiple times
			verifyAndAdd: {
				// Matches by address rather than by object identity; the labelled break skips the
				// add when a match is found.
				for (BluetoothDevice d : devices) {
					if (d.getAddress().equals(device.getAddress())) break verifyAndAdd;
				}
				devices.add(device);
			}
		}
	}
	
	@Override
	public void stop() {
		cancelled = true;
		// The result of cancelDiscovery is ignored, and the state counts as stopped either way.
		if (!BluetoothHolder.getInstance().getBluetooth().cancelDiscovery()) {
			// NOP
		}
	}

	@Override
	public void connect(final PairingContext pairingContext, final IPenAccessListener listener) {
				
		listener.handleDiscoveryStarted();
		
		final DiscoveredDeviceList discoveredDevices = new DiscoveredDeviceList(pairingContext);

		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		
		BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				
				// ACTION_DISCOVERY_STARTED is in the filter but has no branch here, so it arrives
				// and is ignored.
				if (intent.getAction().equals(BluetoothDevice.ACTION_FOUND)) {
			        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			        String bluetoothAddress = device.getAddress();
			        
			        String name = null;
					try {
						name = device.getName();
					}
					catch (Exception e) {
					}

					// UNKNOWN matches none of the supported name prefixes, so on the name path a
					// device whose name is null or throws is skipped.
					if (name == null) name = "UNKNOWN";

					// Test if the found device name is one that is supported
					if ((settings.enableDP201() && BluetoothUtils.isSupportedName(name)) ||
							(!settings.enableDP201() && BluetoothUtils.isMiladorAddress(bluetoothAddress))) {
				        discoveredDevices.addDevice(device);
					}
		        }
				else if (intent.getAction().equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
					
					//
					// For android we need to wait until we can see that the discovery is done
					//
					
					getContext().unregisterReceiver(this);

	        		// Reached at most once per connect, because the receiver unregisters itself
	        		// just before this check.
	        		if (!cancelled) {
	        			Vector<BluetoothDevice> devices = discoveredDevices.getDevices();
	        			
	        			if (devices.size() > 0) {	
	        				listener.handleDiscoveryEnded(true);
	        				listener.handleChooseDevice(discoveredDevices);
	        			}
	        			else {
	        				listener.handleDiscoveryEnded(false);
	        				pairingContext.moveToState(PairingState.Server);
	        			}
	        		}
				}
			}
		};

		// Registered before discovery starts so that early found and finished broadcasts are not
		// lost.
		getContext().registerReceiver(discoveryReceiver, filter);

		// Start discovery
		if (!BluetoothHolder.getInstance().getBluetooth().startDiscovery()) {
			// If discovery cannot start, the receiver is removed and the listener is told
			// discovery ended with no devices; no state change follows.
			getContext().unregisterReceiver(discoveryReceiver);
			listener.handleDiscoveryEnded(false);
			return;
		}
	}
}
