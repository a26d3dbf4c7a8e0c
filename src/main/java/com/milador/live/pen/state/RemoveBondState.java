/*
 * Removes the existing bond on the chosen device so it can be paired afresh, then moves to Bond.
 * As in BondDeviceState, a receiver for bond-state broadcasts is registered before the hidden
 * removeBond method is called through reflection. The receiver ignores other devices and acts only
 * when this device reaches BOND_NONE. If removeBond is missing, throws or returns false, the
 * receiver is removed and the failure is reported through handleUnableToBond.
 */
package com.milador.live.pen.state;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.milador.live.pen.state.PairingContext.PairingState;
import com.milador.live.penaccess.client.IPenAccessListener;

import java.lang.reflect.Method;

public class RemoveBondState extends PenAccessCommand {

	private BroadcastReceiver unbondReceiver;

	public RemoveBondState() {
	}
	
	@Override
	public void stop() {
		// The receiver may have unregistered itself already.
		try {
			getContext().unregisterReceiver(unbondReceiver);
		} catch (Exception e) {
		}
	}

	@Override
	public void connect(final PairingContext pairingContext, final IPenAccessListener listener) {
		
		unbondReceiver = new BroadcastReceiver() {
			
			@Override 
			 public void onReceive(Context context, Intent intent) { 
		            // Only the chosen device reaching BOND_NONE triggers the move; the filter sees
		            // every device.
		            final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);        	            
		            
		            // The device was stored by the discovery step before this state ran, and
		            // BluetoothDevice.equals compares devices by address.
		            if (bondState == BluetoothDevice.BOND_NONE
		            		&& pairingContext.getDevice().equals(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE))) { 
		            		
	            		// Unregistering before the move keeps a later BOND_NONE broadcast from
	            		// triggering a second move to Bond.
	            		getContext().unregisterReceiver(this);
	            		pairingContext.moveToState(PairingState.Bond);
	            	}
	        }
		};
		getContext().registerReceiver(unbondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));

		// removeBond is invoked through reflection
		try {
			final BluetoothDevice device = pairingContext.getDevice(); 
			Method method = device.getClass().getMethod("removeBond", (Class[]) null);
			if (!(Boolean) method.invoke(device, (Object[]) null))
				throw new IllegalStateException("removeBond refused");
		}
		catch (Exception e) {
			getContext().unregisterReceiver(unbondReceiver);
			listener.handleUnableToBond("Unable to remove existing bond [" + e.getClass().getName() + "]: " + (e.getMessage() != null ? e.getMessage() : ""));
		}
	}
}
