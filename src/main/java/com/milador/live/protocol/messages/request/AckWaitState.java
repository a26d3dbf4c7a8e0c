package com.milador.live.protocol.messages.request;

import java.io.IOException;

/**
 * AckWaitState handles when the process has been 
 * initiated and waiting for the Pen to respond 
 * with the first Acknowledge response.
 * 
 *
 */
public class AckWaitState extends RequestState  {

    /**
     * HELLO_HEADER must be written first. The first reply other than a stream message must be
     * command 1, or an IOException without a message ends the request.
     */
    public RequestState nextState() throws IOException  {
	// Initiate request
	writeBytes(HELLO_HEADER);
	
	// Wait for response from Pen, which in this 
	// case should be an ACK. If not, we terminate.
	int command = readMessage().getCommand();
	if (command != 1) {
	    throw new IOException();
	}
	
	// We assume all is good to go, if there was
	// an error either the above would have raised
	// and exception or the next state will.
	return new ResponseState();
    }
    
}
