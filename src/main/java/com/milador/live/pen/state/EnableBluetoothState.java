/*
 * Turns the adapter on and waits for the state-change broadcast before moving to CheckForBonded.
 * The receiver is registered before enable() so the STATE_ON broadcast cannot go unheard. When
 * that broadcast arrives, the receiver reports Bluetooth as enabled, unregisters itself and moves
 * the state on. If enable() is refused, the listener is told that enabling failed and the receiver
 * is removed at once.
 */
package com.milador.live.pen.state;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.milador.live.pen.state.PairingContext.PairingState;
import com.milador.live.penaccess.client.IPenAccessListener;

public class EnableBluetoothState extends PenAccessCommand {

	private BroadcastReceiver bluetoothStateReceiver;

	public EnableBluetoothState() {
	}
	
	@Override
	public void connect(final PairingContext pairingContext, final IPenAccessListener listener) {
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		
		bluetoothStateReceiver = new BroadcastReceiver() {
		
			public void onReceive(Context context, Intent intent) {
				
				// A missing extra defaults to STATE_OFF, so it counts as not on; in-between states
				// such as turning on are ignored.
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
				if (state == BluetoothAdapter.STATE_ON) {
			        
					listener.handleBluetoothEnabled(true);
					context.unregisterReceiver(this);
					pairingContext.moveToState(PairingState.CheckForBonded);
				}
			}
		};
		
		getContext().registerReceiver(bluetoothStateReceiver, filter);
		
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		// enable() only starts the switch; true means the request was accepted, not that the
		// adapter is already on.
		if (!bluetoothAdapter.enable()) {
			listener.handleBluetoothEnabled(false);
			getContext().unregisterReceiver(bluetoothStateReceiver);
		}
		else {
			listener.handleEnablingBluetooth();
		}
	}

	@Override
	public void stop() {
		// The receiver may have unregistered itself already.
		try {
			getContext().unregisterReceiver(bluetoothStateReceiver);
		} catch (Exception e) {
		}
	}

}
