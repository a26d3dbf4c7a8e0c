/*
 * Static helper that returns the paired-device list from BluetoothUtils, passing enableDP201
 * through unchanged.
 */
package com.milador.live.penaccess.common;

import android.bluetooth.BluetoothDevice;

import com.milador.live.pen.state.BluetoothUtils;

import java.util.Vector;

public class PenBTUtil {
   
    public static Vector<BluetoothDevice> getPairedList(boolean enableDP201){
    	return BluetoothUtils.getPairedDevices(enableDP201);
   }

}
