/*
 * Base class for each step of the pen pairing and access flow. start stores the Android context
 * before calling connect, so subclasses can use getContext in connect, in their receivers and in
 * stop. A step hands over by calling moveToState on the PairingContext, and its stop releases
 * whatever connect set up. Pen operations other than connect and stop fail by default with a bare
 * IOException, and PenAccessSelector overrides them.
 */
package com.milador.live.pen.state;

import android.content.Context;
import android.graphics.Typeface;

import com.milador.live.penaccess.client.IPenAccessListener;
import com.milador.live.penaccess.client.SetPenDisconnectTimeListener;
import com.milador.live.penaccess.client.SetPenNameListener;
import com.milador.live.penaccess.client.SetPenNotifyMemThrshldListener;
import com.milador.live.penaccess.client.SetPenTimeListener;
import com.milador.live.penaccess.client.UpdatePenFirmwareListener;
import com.milador.live.penaccess.common.NotSupportedException;

import java.io.IOException;

//
// Base class for a particular pen state
//
public abstract class PenAccessCommand {

	/**
	 * Null until start runs, so getContext returns null before then.
	 */
	protected Context context;
	
	public PenAccessCommand() {
	}
	
	/**
	 * The context has to be set before connect, because steps register and unregister broadcast
	 * receivers through it.
	 */
	public void start(Context context, PairingContext pairingContext, IPenAccessListener listener) {
		this.context = context;
		connect(pairingContext, listener);
	}

	public Context getContext() {
		return context;
	}
	public abstract void connect(PairingContext pairingContext, IPenAccessListener listener);
	public abstract void stop();
	
	/**
	 * Default for steps that have no pen session: the call fails with an IOException that carries
	 * no message.
	 */
	public void getSettings() throws IOException, NotSupportedException {
		throw new IOException();
	}
	
	public void getStatus() throws IOException, NotSupportedException {
		throw new IOException();
	}

	public void getInfo() throws IOException, NotSupportedException {
		throw new IOException();
	}

	public void updateFirmware(byte[] image, UpdatePenFirmwareListener listener) throws NotSupportedException, IOException {
		throw new IOException();
	}

	public void setPenName(String newName, Typeface typeFace, SetPenNameListener listener)
			throws NotSupportedException, IOException {
		throw new IOException();
	}

	public void setPenTime(long unixTime, SetPenTimeListener listener) throws NotSupportedException, IOException {
		throw new IOException();
	}

	public void setDisconnectTime(int newDisconnectTimeMin, SetPenDisconnectTimeListener listener)
			throws NotSupportedException, IOException {
		throw new IOException();
	}

	public void setMemThreshold(int newMemThresholdPercentage, SetPenNotifyMemThrshldListener listener)
			throws NotSupportedException, IOException {
		throw new IOException();
	}
	
	public void cancelOperation() throws IOException, NotSupportedException {
		throw new IOException();
	}
}
