package com.milador.live.penaccess.client;

import com.milador.live.penaccess.common.NotSupportedException;

import java.io.IOException;

/**
 * Controls data being sent to a pen. Its listener declares the same callbacks as
 * IPenData.IPenDataWriteListener but is a separate type, so an implementation of one cannot be
 * passed where the other is expected.
 */
public interface IPenDataWrite {

    /**
     * A listener for status information when data is sent to the pen
     */
    interface IPenDataWriteListener {
        void handleProgressChange(int progressPct);                     //Called with data write progress status
        void handleDataWriteCancelled();                                //Called when the data write is cancelled
        void handleDataWriteFailure(Exception error);                   //Called if the data write fails
        void handleDataWritten();                                       //Called when the data has been completely written
        void handleDataSize(long dataSize);                             //Called when the size of the data to be written is known
    }

    /**
     * @return  The connected pens name
     */
    String getName();
    
    /**
     * @return  The connected pens serial number
     */
    String getPenSerial();
    
    /**
     * @return  The connected pens id
     */
    long getPenId();
    
    /**
     * Cancels the data write operation.
     *
     * @throws IOException              If there is an i/o error
     * @throws NotSupportedException    If the command is not supported
     */
    void cancelDataWrite() throws IOException, NotSupportedException;
    
    /**
     * Adds a listener for data write status 
     * @param listener  The listener to receive status information
     */
    void addDataWriteListener(IPenDataWriteListener listener);

    /**
     * Checks if encryption is on
     * @return  True if encryption is enabled
     */
    boolean getEncryptionOn();
}
