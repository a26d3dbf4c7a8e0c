/*
 * Callbacks the pen library uses to report to its client. They cover turning Bluetooth on,
 * discovering new or already paired pens, handing over device lists to choose from, bonding
 * failures, connecting and disconnecting, each kind of response object the pen sends, and log
 * lines.
 */
package com.milador.live.penaccess.client;

import android.bluetooth.BluetoothDevice;

import com.milador.live.penaccess.responseobjects.Info;
import com.milador.live.penaccess.responseobjects.Notification;
import com.milador.live.penaccess.responseobjects.Settings;
import com.milador.live.penaccess.responseobjects.Status;

/**
 * Events of the pen library: Bluetooth, discovery and pairing, the connection, and what the pen
 * sends.
 */
public interface IPenAccessListener {

    void handleEnablingBluetooth();

    void handleBluetoothEnabled(boolean enabled);

    void handleDiscoveryStarted();

    void handleDiscoveryEnded(boolean success);

    /**
     * The list arrives filled with found devices, and the receiver answers by calling chooseDevice
     * on it.
     */
    void handleChooseDevice(BluetoothDeviceList btDeviceList);

    void handleDiscoverPairedStarted();

    void handleDiscoverPairedEnded(boolean success);

    void handlePairedDevices(BluetoothPairedDeviceList pairedDevices);

    void handleUnableToBond(String message);

    void handleWaitingForConnect();

    void handleConnected(BluetoothDevice btDevice);

    void handleDisconnected(BluetoothDevice btDevice);

    void handleData(IPenData penData);

    void handleSettings(Settings settings);

    void handleStatus(Status status);

    void handleInfo(Info info);

    void handleNotification(Notification notification);

    void log(String logMessage);
}
