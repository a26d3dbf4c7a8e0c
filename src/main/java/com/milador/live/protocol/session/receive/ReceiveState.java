package com.milador.live.protocol.session.receive;

import com.milador.live.protocol.session.PenCommands;
import com.milador.live.protocol.session.PenHeader;
import com.milador.live.protocol.session.ProtocolListener;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Abstract base class for the states that receive
 * data from the Pen.
 * 
 *
 */
public abstract class ReceiveState extends PenCommands {
    
    /** Pending listener, to be notified as the state transitions */
    private ProtocolListener listener;
    
    /** Input stream towards the Pen */
    protected InputStream input;
    
    /** Output stream towards the Pen */
    private OutputStream output;
    
    /**
     * ObexProtocol reads this flag and closed after a state throws, to pick how the session ends.
     */
    private boolean stopRequested;
    
    private boolean closed;

    /**
     * Stores the listener and streams, then runs this state and
     * returns the next one.
     * 
     * @param listener
     * @throws IOException
     */
    public ReceiveState start(ProtocolListener listener,
		    	      InputStream input,
		    	      OutputStream output) throws IOException {
	this.listener = listener;
	this.input = input;
	this.output = output;
	return nextState();
    }
    
    /**
     * Runs this state, which entails reading and writing data, then possibly transitioning
     * to another state and returning that. Returning null indicates no errors and valid completion
     * of this command 
     * 
     * @return
     * @throws IOException
     */
    public abstract ReceiveState nextState() throws IOException;
    
    /**
     * Hook for deleteStrokes. It does nothing unless a state overrides it.
     */
    public void prepare() throws IOException {
    }

    /**
     * Marks that a stop has been requested.
     */
    public void requestStop() {
	stopRequested = true;
    }
    
    /**
     * @return whether a stop has been requested
     */
    public boolean isStopRequested() {
	return stopRequested;
    }

    public void close() {  
	// The flag is set before closing, so it stays set even if close throws. The input becomes
	// null, so later reads on this state throw and connect's catch handles them.
	closed = true;
	try {
	    input.close();
	    input = null;
	} catch (Exception e) {
	}
    }
    
    public boolean isClosed() {  
	return closed;
    }
    
    /**
     * @return the current listener that should be notified with
     *         events from the command progress
     */
    protected ProtocolListener getListener() {
        return listener;
    }

    /**
     * A type byte of 0 has no length bytes, and its length is forced to 0. Otherwise the length is
     * an unsigned big-endian 16-bit value; for example, 0x82 0x00 0x05 gives type -126 and length
     * 5.
     */
    protected PenHeader readHeader() throws IOException {
	byte[] typeByteArray = new byte[1];
	readFully(typeByteArray);
	byte[] lengthByteArray = new byte[2];
	if (typeByteArray[0] !=0) {
	    readFully(lengthByteArray);
	}
	else {
	    lengthByteArray[0] = 0;
	    lengthByteArray[1] = 0;
	}
	byte[] byteArray = new byte[3];
	byteArray[0] = typeByteArray[0];
	byteArray[1] = lengthByteArray[0];
	byteArray[2] = lengthByteArray[1];
	ByteBuffer buffer = ByteBuffer.wrap(byteArray);
	// Masking and then casting back to byte keeps the signed value, so 0x81 stays -127.
	byte type = (byte) (buffer.get() & 0xff);
	int length = buffer.getShort() & 0xffff;
	return new PenHeader(type, length);
    }

    /**
     * Reads bytes from the pen into specified {@code buffer}. In case
     * the stream does not fill the buffer immediately, it will read
     * until complete buffer is filled.
     * 
     * @param buffer buffer to be filled
     */
    protected void readFully(byte[] buffer) throws IOException {
	// A short read is repeated until the buffer is full. End of stream raises EOFException.
	int read = 0;
        while(read < buffer.length) {
            int count = input.read(buffer, read, buffer.length - read);
            if (count < 0) {
                throw new EOFException();
            }
            read += count;
        }
    }

    /**
     * Writes the bytes from the buffer to the output stream
     * towards the pen, then flushes the stream.
     * 
     * @param buffer bytes to write
     * @throws IOException if anything goes wrong on IO level
     */
    protected void writeBytes(byte[] buffer) throws IOException {
        output.write(buffer);
        output.flush();
    }
}
