/*
 * ISettings that answers false to every option, so any code that checks enableDP201 takes its
 * false branch.
 */
package com.milador.live.pen;

import com.milador.live.penaccess.client.ISettings;

public class DefaultSettings implements ISettings {

	@Override
	public boolean autoDiscover() {
		return false;
	}

	@Override
	public boolean scanForNewPen() {
		return false;
	}

	@Override
	public boolean enableDP201() {
		return false;
	}
}
