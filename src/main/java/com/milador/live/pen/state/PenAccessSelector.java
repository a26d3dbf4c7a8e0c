/*
 * Picks a session protocol from the settings and starts a ConnectionWorker listening for the pen
 * to connect. With enableDP201 on it uses ObexProtocol, otherwise PenSession, each with its own
 * service UUID and service name stored as Base64. Every pen operation is then passed unchanged to
 * that protocol object. stop resets the protocol and then stops the worker.
 */
package com.milador.live.pen.state;

import android.graphics.Typeface;
import android.util.Base64;

import com.milador.live.bluetooth.connection.ConnectionWorker;
import com.milador.live.bluetooth.connection.PenConnection;
import com.milador.live.bluetooth.connection.command.PenSession;
import com.milador.live.protocol.session.ObexProtocol;
import com.milador.live.penaccess.client.IPenAccessListener;
import com.milador.live.penaccess.client.ISettings;
import com.milador.live.penaccess.client.SetPenDisconnectTimeListener;
import com.milador.live.penaccess.client.SetPenNameListener;
import com.milador.live.penaccess.client.SetPenNotifyMemThrshldListener;
import com.milador.live.penaccess.client.SetPenTimeListener;
import com.milador.live.penaccess.client.UpdatePenFirmwareListener;
import com.milador.live.penaccess.common.NotSupportedException;

import java.io.IOException;
import java.util.UUID;

public class PenAccessSelector extends PenAccessCommand {

	/**
	 * Both fields are set only in connect, so connect must run before any forwarding method or
	 * stop.
	 */
	private ConnectionWorker connection;
	private ISettings settings;
	private PenConnection protocol;
	
	public PenAccessSelector(ISettings settings) {
		this.settings = settings;
	}
	
	@Override
	public void connect(PairingContext pairingContext, IPenAccessListener listener) {
		connection = null;
		if (settings.enableDP201()) {
			protocol = new ObexProtocol();
			// The UUID text is decoded at runtime; malformed text would make UUID.fromString throw
			// IllegalArgumentException here, before any worker exists.
			connection = new ConnectionWorker(listener, protocol, UUID.fromString(decodeBase64("MTAyMDMwNDAtNTA2MC03MDgwLTkwYTEtYjFjMWQxZDFlMTAw")), decodeBase64("QU5PVE8gT0JFWA=="));
		}
		else {
			protocol = new PenSession();
			connection = new ConnectionWorker(listener, protocol, UUID.fromString(decodeBase64("MjdBMzg1REYtRUUzQS00MzdCLThFM0QtRDVBOUE2NEZDOTE4")), decodeBase64("QU5PVE8gQVBF"));
		}
		// The worker receives this step's context before startListening is called.
		connection.setContext(getContext());
		connection.startListening();
	}

	@Override
	public void getInfo() throws IOException, NotSupportedException {
		protocol.getInfo();
	}
	
	@Override
	public void setPenName(String newName, Typeface typeFace, SetPenNameListener listener)  throws NotSupportedException, IOException {
		protocol.setPenName(newName, typeFace, listener);
	}

	@Override
	public void setPenTime(long unixTime, SetPenTimeListener listener)  throws NotSupportedException, IOException {
		protocol.setPenTime(unixTime, listener);
	}

	@Override
	public void setDisconnectTime(int newDisconnectTimeMin, SetPenDisconnectTimeListener listener)  throws NotSupportedException, IOException {
		protocol.setDisconnectTime(newDisconnectTimeMin, listener);
	}

	@Override
	public void setMemThreshold(int newMemThresholdPercentage, SetPenNotifyMemThrshldListener listener)  throws NotSupportedException, IOException {
		// setMemThreshold maps to the protocol's setNotifyMemThreshold.
		protocol.setNotifyMemThreshold(newMemThresholdPercentage, listener);
	}
	
	@Override
	public void getSettings() throws IOException, NotSupportedException {
		protocol.getSettings();
	}

	@Override
	public void getStatus() throws IOException, NotSupportedException {
		protocol.getStatus();
	}

	@Override
	public void cancelOperation() throws IOException, NotSupportedException {
		protocol.cancelOperation();
	}

	@Override
	public void updateFirmware(byte[] image, UpdatePenFirmwareListener listener)  throws NotSupportedException, IOException {
		protocol.updateFirmware(image, listener);
	}
	
	@Override
	public void stop() {
		protocol.reset();
		connection.stop();
	}

	/**
	 * Decodes the Base64 and then reads the bytes as UTF-8, returning an empty string if that
	 * conversion fails; Base64.decode throws IllegalArgumentException on bad input, outside the
	 * try.
	 */
	private String decodeBase64(String stringBase64) {
		byte[] dataDec = Base64.decode(stringBase64, Base64.DEFAULT);
		String decodedString = "";
		try {
			decodedString = new String(dataDec, "UTF-8");
		} catch (Exception e) {
		}
		return decodedString;
	}
}
