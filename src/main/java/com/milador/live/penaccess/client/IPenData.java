/*
 * Contract for a pen's data transfer. getData exposes the retrieved bytes as a stream, and the two
 * listener types report retrieval and write progress, failure, cancellation and size. Cancel and
 * delete calls are declared to throw NotSupportedException when an implementation cannot do them.
 */
package com.milador.live.penaccess.client;

import com.milador.live.penaccess.common.NotSupportedException;

import java.io.IOException;
import java.io.InputStream;

public interface IPenData {


    /**
     * Callbacks for reading data off the pen; progress is given as a percentage and the size hint
     * as a byte count.
     */
    interface IPenDataListener {
        void handleDataRetrieved();
        void handleDataRetrievalCancelled();
        void handleDataRetrievalFailure(Exception error);
        void handleProgressChange(int progressPct);
        void handleSizeHint(long sizeHint);
        void handleDataDeleted();
    }

    interface IPenDataWriteListener {
        void handleProgressChange(int progressPct);
        void handleDataWriteCancelled();
        void handleDataWriteFailure(Exception error);
        void handleDataWritten();
        void handleDataSize(long dataSize);
    }
    String getName();
    String getPenSerial();
    long getPenId();
    InputStream getData();
    void addDataListener(IPenDataListener listener);
    void deleteData() throws IOException, NotSupportedException;
    void cancelDataRetrieval() throws IOException, NotSupportedException;
    void cancelDataWrite() throws IOException, NotSupportedException;
    void addDataWriteListener(IPenDataWriteListener listener);

    boolean getEncryptionOn();
}
