/*
 * Response object for a pen's settings query: Bluetooth and discoverable flags, name, time,
 * memory-notify threshold, disconnect timeout and handedness, plus the pen id and any failure
 * exception. Constructors set only the exception and optionally the pen id. setPenId is the only
 * setter, and every other field is only read here.
 */
package com.milador.live.penaccess.responseobjects;

public class Settings extends ResponseObject {
    
    private boolean btOn;
    private boolean btDisc;
    private String name;
    private long time;
    private long penId;
    private int notifyMemThrshld;
    private int  disconnectTime;
    private boolean leftHand;
    private Exception _exception;

    public Settings(Exception error) {
         _exception = error;
    }

    /**
     * Used when the failing pen is known, so callers can still match the result to its pen id.
     */
    public Settings(long penId, Exception error){
        this.penId = penId;
        this._exception = error;
    }


    public void setPenId(long penId) {
        this.penId = penId;
    }

    public Exception getException() {
        return _exception;
    }
    
    public boolean getBluetoothOn() {
        return btOn;
    }

    public boolean getDiscoverable() {
        return btDisc;
    }

    public String getName() {
        return name;
    }
  
    public long getTime() {
        return time;
    }

    public long getPenId(){
        return penId;
    }

    public int getNotifyMemThrshld() {
        return notifyMemThrshld;
    }
   
    public int getDisconnectTime() {
        return disconnectTime;
    }

    public boolean getLeftHand() {
        return leftHand;
    }
}
