package com.milador.live.protocol.messages.request;

import com.milador.live.bluetooth.connection.command.Response;

import java.io.IOException;

/**
 * The permanent state of waiting for a new pen command and
 * dispatching to the right kind, and when done, returning 
 * to this state.
 * 
 *
 */
public class ResponseState extends RequestState {

    @Override
    public RequestState nextState() throws IOException {
	// onComplete fires before blocking on the next message. The pending message code picks the
	// next state only when the response has no error. onResponse is called even when the error is
	// null.
	getListener().onComplete();
	Response response = readMessage();
	if (getListener().getPendingMessage().getCode() == 0) {
	    getListener().onResponse(response.getError());
	    if (response.getError() == null) {
		return new StrokeReceiveState();
	    }
	} else if (getListener().getPendingMessage().getCode() == 1) {
	    getListener().onResponse(response.getError());
	    if (response.getError() == null) {
		return new SendDataState();
	    }
	} else if (getListener().getPendingMessage().getCode() == 2) {
	    getListener().onResponse(response.getError());
	} 
	
	// Return to initial state
	return new ResponseState(); 
    }
    
    @Override
    protected void writeBytes(byte[] buffer) throws IOException {
	getOutput().write(buffer);
	getOutput().flush();
    }
}
