package com.milador.live.pen.state;

import android.bluetooth.BluetoothDevice;

import com.milador.live.bluetooth.BluetoothHolder;

import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class BluetoothUtils {

	// Will connect to devices whose names start with one of the strings in the following list
	private static final String[] supportedNames = { "LZ", "DP-201", "Pen ", "Milador Digital Pen DP-201" };
	
	/**
	 * Prefix match, case-sensitive. A null name returns false without entering the loop.
	 */
	public static boolean isSupportedName(String name) {
		boolean b = false;
		for (int i = 0; name != null && i < supportedNames.length; i++) {
			if (name.startsWith(supportedNames[i])) {
				b = true;
				break;
			}
		}
		return b;
	}
	
	/**
	 * Case-insensitive check of characters 4 to 7. For "AA:BB:CC:DD:EE:FF" those are "B:CC".
	 * Addresses shorter than 8 characters throw, and so does null.
	 */
	public static boolean isMiladorAddress(String address) {
		return address.substring(4, 8).toUpperCase().equals("7:CF");
	}
	
	/*
	 * Possible bondStates
	  BluetoothDevice.BOND_NONE
	  BluetoothDevice.BOND_BONDING  - The bluetooth _stack_ has connected to the device - pairing/authentication is in progress.
	  BluetoothDevice.BOND_BONDED - Bluetooth stack has successfully bonded the bluetooth device. 
	 */
	public static boolean isBonded(BluetoothDevice device) {
		return device.getBondState() == BluetoothDevice.BOND_BONDED;
	}
	
	/**
	 * Left-pads the hex value to 12 digits and groups it in pairs. For example 0x1A2B3C4D5EL gives
	 * "1A2B3C4D5E", padded to "001A2B3C4D5E", giving "00:1A:2B:3C:4D:5E".
	 */
	public static String formatAddress(long addressValue) {
		String formattedAddress = "";
		try {
			char[] buff = Long.toHexString(addressValue).toUpperCase().toCharArray();
			char[] address = new char[12];
			for (int j = 0; j < address.length; j++) address[j] = '0';
			// With more than 12 hex digits, as with any negative value, the offset is negative, so
			// arraycopy throws and the catch returns the bare lowercase hex.
			System.arraycopy(buff, 0, address, address.length - buff.length, buff.length);
			StringBuffer ab = new StringBuffer();
			for (int i = 0; i < address.length; i+=2) {
				ab.append(address[i]);
				ab.append(address[i + 1]);
				if (i + 2 < address.length) ab.append(':');
			}
			formattedAddress = ab.toString();			
		}
		catch (Exception e) {
			formattedAddress = Long.toHexString(addressValue);
		}
		return formattedAddress;
	}
	
	/*
	 * Grab Android bonded devices from the devices paired to enabled Bluetooth adapter.
	 * 
	 * @param enableDP201  Whether to use DP-201 or LZ
	 * @return A Vector containing discovered bluetooth devices for this particular 
	 * connection
	 */
	public static Vector<BluetoothDevice> getPairedDevices(boolean enableDP201) {
		
		// Never null. A null or empty bonded set yields an empty vector.
		Vector<BluetoothDevice> pairedDevices = new Vector<BluetoothDevice>();
		
		Set<BluetoothDevice> bondedDevices = BluetoothHolder.getInstance().getBluetooth().getBondedDevices();
		if (bondedDevices != null && bondedDevices.size() > 0) {
			for (Iterator<BluetoothDevice> i = bondedDevices.iterator(); i.hasNext() ;) {
				BluetoothDevice device = i.next();
				String bluetoothAddress = device.getAddress();
				String name = null;
				try {
					// getName can fail; a failure or null is treated as "UNKNOWN", which matches
					// no supported prefix.
					name = device.getName();
				}
				catch (Exception e) {
				}
				if (name == null) name = "UNKNOWN";

				// Test if the found device name is one that is supported
				if (enableDP201) {
					if (!isSupportedName(name)) continue;
				}
				else if (!isMiladorAddress(bluetoothAddress)) {
					continue;
				}
				
				// Check if this bluetooth device (address) is already stored in the pairedDevices Bluetoothdevice vector
				boolean alreadyFound = containsAddress(pairedDevices, bluetoothAddress);						
				
				// Duplicates by address are dropped, so the first device seen with an address
				// wins.
				if (!alreadyFound) {
					pairedDevices.add(device);
				}									
			}
		}
		return pairedDevices;
	}
	
	// Whether a device with the given address is already in the list
	private static boolean containsAddress(Vector<BluetoothDevice> discoveredDevices, String bluetoothAddress) {
		boolean alreadyFound = false;
		for (int i = 0; i < discoveredDevices.size(); i++) {
			BluetoothDevice device = discoveredDevices.elementAt(i);
			if (device.getAddress().equals(bluetoothAddress)) {
				alreadyFound = true;
				break;
			}
		}
		return alreadyFound;
	}
}
