/*
 * Puts the Bluetooth operations that the pen-pairing states need behind interfaces, so callers
 * deal with connections, servers and adapter queries instead of platform sockets. A server
 * returned by listen hands out connections through accept. Each connection exposes its remote
 * device and its streams.
 */
package com.milador.live.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

public interface BluetoothApi {

	public interface BluetoothConnection {
		public BluetoothDevice getRemoteDevice();
		public InputStream openInputStream() throws IOException;
		public OutputStream openOutputStream() throws IOException;
		public void close() throws IOException;
	}
	
	public interface BluetoothServer {
		public BluetoothConnection accept() throws IOException;
		public void close() throws IOException;
	}
	
	/**
	 * serviceName names the service record registered when listening on RFCOMM for the given UUID.
	 */
	public BluetoothServer listen(UUID uuid, String serviceName) throws IOException;
	public boolean isEnabled();
	public Set<BluetoothDevice> getBondedDevices();
	public boolean startDiscovery();
	public boolean cancelDiscovery();
	
}
