/*
 * Response object for a pen's status query: battery, used memory, memory-full flag, encryption
 * flag and hasCA, plus the pen id and any failure exception. Only the pen id and exception are set
 * in this class; the rest are only read.
 */
package com.milador.live.penaccess.responseobjects;

public class Status extends ResponseObject {
    private int battery;
    private long usedMem;
    private boolean memFull;
    private long penId;
    private boolean encrOn;
    private boolean hasCA;
    private Exception _exception;

    public Status(Exception error) {
        _exception = error;
    }

    /**
     * Keeps the pen id with the error so a failed status can be traced to its pen.
     */
    public Status(long penId, Exception error) {
        this.penId = penId;
        this._exception = error;
    }

    public void setPenId(long penId) {
        this.penId = penId;
    }

    public Exception getException() {
        return _exception;
    }
    
    public int getBattery() {
        return battery;
    }

    public long getUsedMem() {
        return usedMem;
    }

    public boolean getMemFull() {
        return memFull;
    }

    public long getPenId() {
        return penId;
    }

    public boolean getEncrOn() {
        return encrOn;
    }

    public boolean getHasCA() {
        return hasCA;
    }
}
