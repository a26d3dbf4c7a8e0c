/*
 * Does no work of its own: connect moves straight to DiscoverBonded, and stop has nothing to
 * release.
 */
package com.milador.live.pen.state;

import com.milador.live.pen.state.PairingContext.PairingState;
import com.milador.live.penaccess.client.IPenAccessListener;
import com.milador.live.penaccess.client.ISettings;

public class StartBondedDiscoveryState extends PenAccessCommand {

	private ISettings settings;
	
	public StartBondedDiscoveryState(ISettings settings) {
		this.settings = settings;
	}
	
	@Override
	public void stop() {
		// NOP
	}

	@Override
	public void connect(PairingContext pairingContext, IPenAccessListener listener) {
		
		// moveToState is called from within start, as the whole of this step's connect.
		pairingContext.moveToState(PairingState.DiscoverBonded);
	}
}
