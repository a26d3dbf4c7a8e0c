/*
 * Callbacks for a service client: choose a device, hear when discovery starts and ends (with
 * whether pens were found), show toasts and learn that pen documents changed.
 */
package com.milador.liveforms;

import com.milador.live.penaccess.client.BluetoothDeviceList;

public interface IPenPusherServiceListener {
	void handleChooseDevice(final BluetoothDeviceList deviceList);
    void handleDiscoveryStarted();
    void handleDiscoveryEnded(boolean foundPens);
    void showToast(String text);
    void notifyPenDocumentsChanged();
}
