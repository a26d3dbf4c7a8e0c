/*
 * Response object for a pen's info query: Bluetooth address, total memory, vendor and product ids,
 * firmware version and pen id, or an exception when the query failed. The only constructor sets
 * just the exception. The other fields are only read in this class, and toString writes every
 * field, the exception included, as JSON with Gson.
 */
package com.milador.live.penaccess.responseobjects;

import com.milador.live.bluetooth.connection.command.PenSerial;
import com.milador.live.pen.state.BluetoothUtils;
import com.google.gson.Gson;

public class Info extends ResponseObject {
    private long btAddr;
    private long totalMem;
    private int vid;
    private int pid;
    private String fwVersion;
    private long id;
    private Exception _exception;

    public Info(Exception exception) {
        _exception = exception;
    }

    public Exception getException() {
        return _exception;
    }
    
    public String getBluetoothAddress() {
        // The address is stored as a long and formatted through BluetoothUtils.formatAddress.
        return BluetoothUtils.formatAddress(btAddr);
    }

    public long getTotalMemory() {
        return totalMem;
    }

    public int getVendorID() {
        return vid;
    }

    public int getProductID() {
        return pid;
    }

    public String getFirmwareVersion() {
        return fwVersion;
    }

    /**
     * getPenID and getID return the same id field.
     */
    public long getPenID() {
        return id;
    }
    
    public long getID() {
        return id;
    }

    public String getPenSerial() {
        // The serial string is derived from the numeric id through PenSerial.
        return new PenSerial(id).toString();
    }

    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

}
