package com.milador.live.protocol.session.receive;

import com.milador.live.protocol.session.PenHeader;

import java.io.IOException;

/**
 * State where we read the next packet.
 * 
 *
 */
public class ReadHeaderState extends ReceiveState {
    
    @Override
    public ReceiveState nextState() throws IOException {
	PenHeader header = readHeader();

	ReceiveState released = null;
	// Type 0 ends the session through connect's catch. The values -128, -127 and -126 are the
	// header bytes 0x80, 0x81 and 0x82.
	if (header.getType() == 0) {
	    throw new IOException();
	} else if (header.getType() == -128) {
	    released = new StartAckState(header);
	} else if (header.getType() == -127) {
	    released = new AckState(header);
	} else if (header.getType() == 2) {
	    released = new DataReceiveState(header);
	} else if (header.getType() == -126) {
	    released = new EndReceiveState(header);
	} else {
	    // Any other unhandled packet type, just read away what follows its 3-byte header
	    readFully(new byte[header.getLength() - 3]);
	    released = new ReadHeaderState();
	}
	
	return released;
    }

}
