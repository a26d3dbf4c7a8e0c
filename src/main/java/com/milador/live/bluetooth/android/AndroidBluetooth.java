/*
 * Implements BluetoothApi on the Android default adapter, fetching
 * BluetoothAdapter.getDefaultAdapter() afresh in each method and delegating to it. listen opens an
 * RFCOMM server socket with a service record and wraps it in AndroidBluetoothServer. That server's
 * accept wraps each accepted socket in AndroidBluetoothConnection, so callers only ever see the
 * BluetoothApi interfaces.
 */
package com.milador.live.bluetooth.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.milador.live.bluetooth.BluetoothApi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

/**
 * Wrapper that implements the bluetooth API on top of android bluetooth.
 */
public class AndroidBluetooth implements BluetoothApi {

	@Override
	public BluetoothServer listen(UUID uuid, String serviceName) throws IOException {
		// getDefaultAdapter returns null on hardware without Bluetooth, so every method here
		// assumes an adapter exists.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		
		// The platform call takes the service name first and the UUID second, the reverse of this
		// method's parameter order.
		return new AndroidBluetoothServer(adapter.listenUsingRfcommWithServiceRecord(serviceName, uuid));
	}
	
	@Override
	public boolean isEnabled() {
		return BluetoothAdapter.getDefaultAdapter().isEnabled();
	}
	
	@Override
	public Set<BluetoothDevice> getBondedDevices() {
		return BluetoothAdapter.getDefaultAdapter().getBondedDevices();
	}
	
	@Override
	public boolean startDiscovery() {
		return BluetoothAdapter.getDefaultAdapter().startDiscovery();
	}
	
	@Override
	public boolean cancelDiscovery() {
		return BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
	}
	
	/**
	 * Each method passes straight through to the wrapped BluetoothSocket, including its
	 * IOExceptions.
	 */
	public class AndroidBluetoothConnection implements BluetoothConnection {

		private BluetoothSocket socket;
		
		AndroidBluetoothConnection(BluetoothSocket socket) {
			this.socket = socket;
		}
		
		@Override
		public BluetoothDevice getRemoteDevice() {
			return socket.getRemoteDevice();
		}
		
		@Override
		public InputStream openInputStream() throws IOException {
			return socket.getInputStream();
		}

		@Override
		public OutputStream openOutputStream() throws IOException {
			return socket.getOutputStream();
		}

		@Override
		public void close() throws IOException {
			socket.close();
		}	
	}
	
	public class AndroidBluetoothServer implements BluetoothServer {

		private BluetoothServerSocket serverSocket;
		
		AndroidBluetoothServer(BluetoothServerSocket serverSocket) {
			this.serverSocket = serverSocket;
		}
		
		@Override
		public BluetoothConnection accept() throws IOException {
			// BluetoothServerSocket.accept blocks until a remote device connects, and throws
			// IOException if the server socket is closed while waiting.
			return new AndroidBluetoothConnection(serverSocket.accept());
		}

		@Override
		public void close() throws IOException {
			serverSocket.close();
		}
	}
}
