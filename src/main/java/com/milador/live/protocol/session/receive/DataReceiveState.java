/*
 * Reads the entries of one data packet, giving text to onText and types 72 and 73 to onBytes, then
 * replies putContinue.
 */
package com.milador.live.protocol.session.receive;

import com.milador.live.protocol.session.PenHeader;

import java.io.IOException;
import java.nio.ByteBuffer;

public class DataReceiveState extends ReceiveState {

    protected PenHeader header;

    public DataReceiveState(PenHeader header) {
	this.header = header;
    }

    @Override
    public ReceiveState nextState() throws IOException {
	readMessages();
	// putContinue is sent only after every entry of the packet has been read.
	writeBytes(putContinue);
	return new ReadHeaderState();
    }
    
    protected void readMessages() throws IOException {
	PenHeader messageHeader;
	// Entry lengths include their own 3-byte header; a packet of length 20 holding entries of 7
	// and 10 bytes ends with 0 remaining.
	int remainingBytes = header.getLength() - 3;
	while (remainingBytes > 0) {
	    byte b[] = new byte[3];
	    readFully(b);
	    ByteBuffer buffer = ByteBuffer.wrap(b);
	    messageHeader = new PenHeader((byte) (buffer.get() & 0xff), buffer.getShort() & 0xffff);
	    if( messageHeader.getType() == 1 ){
		if (messageHeader.getLength() < 4) {
		    throw new IOException();
		}
		// A text entry's length counts the 3-byte header plus the one byte read after the text.
		int textLength = messageHeader.getLength() - 4;
		byte[] a = new byte[textLength];
		readFully(a);
		b = new byte[1];
		readFully(b);// dummy
		
		// Keep every second byte of the two-byte characters
		byte newArray[] = new byte[a.length/2];
		// Keeps the odd-indexed bytes, so a character stored as 0x00 0x41 becomes 0x41; an odd
		// text length drops its last byte.
		for (int i = 0; i < newArray.length; i++) {
		    newArray[i] = a[i*2 + 1];
		}
		String s = new String(newArray);
		
		getListener().onText(s);
	    }else{
		if (messageHeader.getLength() < 3) {
		    throw new IOException();
		}
		byte[] data = new byte[messageHeader.getLength() - 3];
		readFully(data);
		if (messageHeader.getType() == 72
		        || messageHeader.getType() == 73) {
		    getListener().onBytes(data);
		}
	    }
	    
	    remainingBytes = remainingBytes - messageHeader.getLength();
	}
    }
}
