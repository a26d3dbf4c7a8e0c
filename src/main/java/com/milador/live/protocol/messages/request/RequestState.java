package com.milador.live.protocol.messages.request;

import com.milador.live.bluetooth.connection.command.Command;
import com.milador.live.bluetooth.connection.command.Response;
import com.milador.live.bluetooth.connection.command.TransferCallback;
import com.milador.live.penaccess.client.PenInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Abstract base class for all request states.
 * This is a Command Pattern where each concrete object represents a step when 
 * processing the request and goes to the next step via invocations of the 
 * 'nextState' method. 
 * 
 */
public abstract class RequestState extends Command {
    
    /** Pending listener, to be notified as the state transitions */
    private TransferCallback listener;
    
    /** Input stream towards the Pen */
    protected InputStream input;
    
    /** Output stream towards the Pen */
    private OutputStream output;

    /**
     * Stores the listener and streams, then runs this state and
     * returns the next one.
     * 
     * @param listener
     * @throws IOException
     */
    public RequestState start(TransferCallback listener,
		    	      InputStream input,
		    	      OutputStream output) throws IOException {
	// The streams and listener are stored before nextState runs, because nextState and every read
	// and write helper reach them only through these fields.
	this.listener = listener;
	this.input = input;
	this.output = output;
	return nextState();
    }
    
    /**
     * Runs this state, which entails reading and writing data, then
     * transitioning to another state and returning that.
     * 
     * @return the next state
     * @throws IOException
     */
    public abstract RequestState nextState() throws IOException;

    /**
     * Cancel this command by returning early
     */
    public void cancel() {
    }
    
    /**
     * @return the open output stream towards the Pen 
     */
    protected OutputStream getOutput() {
	return output;
    }
    
    /**
     * @return the current listener that should be notified with
     *         events from the command progress
     */
    protected TransferCallback getListener() {
        return listener;
    }

    /**
     * Reads one message: a 3-byte header, then the payload. For example, the bytes 0x06 0x00 0x10
     * give command 6 and a 16-bit big-endian length of 16.
     */
    protected Response readMessage() throws IOException {
	Response response;
	do {
	    byte[] bytes = new byte[3];
	    readFully(bytes);

	    ByteBuffer buffer = ByteBuffer.wrap(bytes);
	    // Masking keeps the type in the range 0..255 instead of a negative byte value.
	    int type = buffer.get() & 0xff;
	    int length = buffer.getShort() & 0xffff;

	    response = new Response(type, length);
	    response.setData(readPayload(response));

	    // If a Stream Response is received, call
	    // back listener.onStream() and continue
	    // to read message until another response
	    // has been received.
	    if( response.getCommand() ==  9 ) {
		// Command 9 messages are handed to the listener as a stream and are never returned.
		PenInputStream stream = new PenInputStream();
		stream.addPackage(response.getData());
		listener.onStream(stream);
	    }
	    // Start over...
	} while( response.getCommand() ==  9 );
	
	return response;
    }

    /**
     * Reads bytes from the pen into specified {@code buffer}. In case
     * the stream does not fill the buffer immediately, it will read
     * until complete buffer is filled.
     * 
     * @param buffer buffer to be filled
     */
    protected void readFully(byte[] buffer) throws IOException {
	// The loop runs because read may return fewer bytes than requested. A negative count means end
	// of stream, so a partial buffer is never returned. An empty buffer returns at once.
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
    
    /**
     * The payload size comes from getFlags() of the response, so a value of zero reads nothing.
     */
    private byte[] readPayload(Response message) throws IOException {
	byte[] bytes = new byte[message.getFlags()];
	readFully(bytes);
	return bytes;
    }
}
