/*
 * Base for pen managers: it keeps the listener passed at construction, and each subclass must
 * implement stop.
 */
package com.milador.liveforms;

public  abstract class IPenManager {
	protected IPenManagerListener listener;
	
	public IPenManager(IPenManagerListener listener) {
		this.listener = listener;
	}
	
	public abstract void stop();
}
