package com.milador.live.protocol.messages.request;

import com.milador.live.bluetooth.connection.command.Response;

import java.io.IOException;

/**
 * Final state when processing Stroke data from Pen.
 * Reads one more response from the Pen and reports
 * its error, if any.
 * 
 *
 */
public class FinishState extends RequestState {
    
    /**
     * Reads exactly one response and reports its error, which may be null.
     */
    public RequestState nextState() throws IOException {
	Response response = readMessage();
	getListener().onDeleted(response.getError());
	return new ResponseState();	  
    }
 
    @Override
    public void cancel() {
	// This state has no flag, so cancelling closes the input and any later read on it fails.
	// Errors from close are ignored.
	try {
	    input.close();
	    input = null;
	} catch(Exception e) {
	    // Not much to do here...
	}
    }
}
