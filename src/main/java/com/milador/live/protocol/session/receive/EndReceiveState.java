/*
 * Handles the final data packet: reads its entries, reports onEnd, then reads the next header
 * itself and picks AckState for type -127 or skips that packet.
 */
package com.milador.live.protocol.session.receive;

import com.milador.live.protocol.session.PenHeader;

import java.io.IOException;

public class EndReceiveState extends DataReceiveState {

    public EndReceiveState(PenHeader header) {
	super(header);
    }

    @Override
    public ReceiveState nextState() throws IOException {
	readMessages();
	getListener().onEnd();
	System.out.println("StateWaitForDeleteStrokesPutFinal handleMessageEnd done");
	PenHeader nextHeader = readHeader();
	System.out.println("StateWaitForDeleteStrokesPutFinal readHeader done");
	System.out.println("StateWaitForDeleteStrokesPutFinal handleMessageDataDeleted done");
	// A type 0 header has length 0 and ends the session with an IOException.
	if (nextHeader.getType() == 0) {
	    throw new IOException();
	}
	
	ReceiveState released = null;
	if (nextHeader.getType() == -127) {
	    released = new AckState(nextHeader);
	} else {
	    // Any other unhandled packet type, just read away what follows its 3-byte header
	    readFully(new byte[nextHeader.getLength() - 3]);
	    released = new ReadHeaderState();
	}
	
	return released;
    }
    
    @Override
    public void prepare() throws IOException {
	// Marks the stop before replying putSuccess, so an exception later caught by connect() leads
	// to handleDataDeleted unless the state was closed.
	requestStop();
	writeBytes(putSuccess);
    }

}
