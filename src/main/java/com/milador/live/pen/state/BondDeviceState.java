/*
 * Bonds with the device stored in the PairingContext and, once bonding succeeds, moves pairing to
 * the Server state. connect registers a receiver for bond-state broadcasts before it calls the
 * hidden createBond method through reflection, so no broadcast can be missed. On success the
 * receiver reports the filtered paired devices to the listener; if bonding falls back to BOND_NONE
 * it reports failure instead. stop removes the receiver if the step is abandoned partway through.
 */
package com.milador.live.pen.state;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.milador.live.pen.state.PairingContext.PairingState;
import com.milador.live.penaccess.client.BluetoothPairedDeviceList;
import com.milador.live.penaccess.client.IPenAccessListener;
import com.milador.live.penaccess.client.ISettings;

import java.lang.reflect.Method;
import java.util.Vector;

public class BondDeviceState extends PenAccessCommand {

	private ISettings settings;

	private BroadcastReceiver bondReceiver;
	
	public BondDeviceState(ISettings settings) {
		this.settings = settings;
	}
	
	@Override
	public void stop() {
		// The receiver may have unregistered itself already.
		try {
			getContext().unregisterReceiver(bondReceiver);
		} catch (Exception e) {
		}
	}

	/**
	 * Exists only to fill a BluetoothPairedDeviceList from a Vector through setDevices.
	 */
	private class BondedDeviceList extends BluetoothPairedDeviceList {
		
		public void populate(Vector<BluetoothDevice> pairedDevices) {
			setDevices(pairedDevices);
		}
	}
	
	@Override
	public void connect(final PairingContext pairingContext, final IPenAccessListener listener) {
						
		bondReceiver = new BroadcastReceiver() {
			
			@Override 
			 public void onReceive(Context context, Intent intent) { 
		            final int prevBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1); 
		            final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);        
		            
		            // Only changes leaving BOND_BONDING are handled; for example, a change from
		            // BOND_NONE to BOND_BONDING is ignored and the receiver stays registered.
		            if (prevBondState == BluetoothDevice.BOND_BONDING) { 
		            	if (bondState == BluetoothDevice.BOND_BONDED) { 
		            		
		            		// The list is rebuilt from every bonded device that passes the
		            		// settings filter, not just the one bonded now; if none pass, the
		            		// listener gets no list but the state still moves to Server.
		            		Vector<BluetoothDevice> pairedDevices = BluetoothUtils.getPairedDevices(settings.enableDP201());
		            		
		            		if (pairedDevices.size() > 0) {
		            			
		            			BondedDeviceList deviceList = new BondedDeviceList();
		            			deviceList.populate(pairedDevices);	
		            			listener.handlePairedDevices(deviceList);		            			
		            		}
		            		pairingContext.moveToState(PairingState.Server);
		            	} 
		            	else if (bondState == BluetoothDevice.BOND_NONE) {
		            		listener.handleUnableToBond("Unable to bond - BluetoothDevice.BOND_NONE");
		            	}
		            	// Runs after any change out of BOND_BONDING, whatever the new state, so a
		            	// further attempt needs a fresh connect.
		            	getContext().unregisterReceiver(this);
		            }		            
	        }
		};
		getContext().registerReceiver(bondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));

		// createBond is invoked through reflection
		try {
			BluetoothDevice device = pairingContext.getDevice(); 
			// createBond is looked up at runtime; a missing method, a false result or an
			// invocation error all end up in the catch below.
			Method method = device.getClass().getMethod("createBond", (Class[]) null);
			if (!(Boolean) method.invoke(device, (Object[]) null))
				throw new IllegalStateException("createBond refused");
		}
		catch (Exception e) {
			// Removes the receiver so it does not linger after a failed attempt; the listener then
			// gets the exception class and its message, or an empty suffix when the message is
			// null.
			getContext().unregisterReceiver(bondReceiver);
			listener.handleUnableToBond("Unable to bond [" + e.getClass().getName() + "]: " + (e.getMessage() != null ? e.getMessage() : ""));
		}
	}
}
