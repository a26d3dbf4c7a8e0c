/*
 * Implements the pen access callback interface by writing each event to the Android log under a
 * single tag. It keeps no state and does not act on the devices, data or settings it receives.
 * Most callbacks log at debug level, discovery start and end log at info level, and log passes its
 * message through at verbose level.
 */
package com.milador.liveforms.milador;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.milador.live.penaccess.client.BluetoothDeviceList;
import com.milador.live.penaccess.client.BluetoothPairedDeviceList;
import com.milador.live.penaccess.client.IPenAccessListener;
import com.milador.live.penaccess.client.IPenData;
import com.milador.live.penaccess.responseobjects.Info;
import com.milador.live.penaccess.responseobjects.Notification;
import com.milador.live.penaccess.responseobjects.Settings;
import com.milador.live.penaccess.responseobjects.Status;

public class PenAccessListener implements IPenAccessListener {

    private static final String TAG = "PenAccessListener";

    public void handleEnablingBluetooth() {
        Log.d(TAG, "handleEnablingBluetooth");
    }

    /**
     * The enabled flag is not included in the log line, so enable and disable events look the
     * same.
     */
    public void handleBluetoothEnabled(boolean enabled) {
        Log.d(TAG, "handleBluetoothEnabled");
    }

    public void handleDiscoveryStarted() {
        Log.i(TAG, "handleDiscoveryStarted");
    }

    public void handleDiscoveryEnded(boolean success) {
        Log.i(TAG, "handleDiscoveryEnded: " + Boolean.toString(success));
    }

    public void handleChooseDevice(BluetoothDeviceList btDeviceList) {
        Log.d(TAG, "handleChooseDevice");
    }

    public void handleDiscoverPairedStarted() {
        Log.d(TAG, "handleDiscoverPairedStarted");
    }

    public void handleDiscoverPairedEnded(boolean success) {
        Log.d(TAG, "handleDiscoverPairedEnded: " + Boolean.toString(success));
    }

    public void handlePairedDevices(BluetoothPairedDeviceList pairedDevices) {
        Log.d(TAG, "handlePairedDevices:");
    }

    public void handleUnableToBond(String message) {
        Log.d(TAG, "handleUnableToBond: " + message);
    }

    public void handleWaitingForConnect() {
        Log.d(TAG, "handleWaitingForConnect");
    }

    /**
     * Reads the device's address and name for the log line, so a null device here would throw a
     * NullPointerException.
     */
    public void handleConnected(BluetoothDevice btDevice) {
        Log.d(TAG,
                String.format("handleConnected: %s %s", btDevice.getAddress(), btDevice.getName()));
    }

    public void handleDisconnected(BluetoothDevice btDevice) {
        // String concatenation logs the device's toString, so a null device prints as "null"
        // instead of failing.
        Log.d(TAG, "handleDisconnected: " + btDevice);
    }

    public void handleData(IPenData miladorPenData) {
        // The received pen data is neither read nor closed here; only the arrival of the event is
        // logged.
        Log.d(TAG, "handleData");
    }

    public void handleSettings(Settings settings) {
        Log.d(TAG, "handleSettings: " + settings);
    }

    public void handleStatus(Status status) {
        Log.d(TAG, "handleStatus: " + status);
    }

    public void handleInfo(Info info) {
        Log.d(TAG, "handleInfo: " + info);
    }

    public void handleNotification(Notification notification) {
        Log.d(TAG, "handleNotification: " + notification);
    }

    public void log(String logMessage) {
        // The message is passed through unchanged at verbose level, the lowest Android log
        // priority.
        Log.v(TAG, logMessage);
    }

}
