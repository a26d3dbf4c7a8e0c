package com.milador.live.protocol.messages.request;

import com.milador.live.bluetooth.connection.command.Response;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * State that handles receiving of Stroke data from the Pen.
 */
public class StrokeReceiveState extends RequestState {
    
    private boolean cancelled;

    /**
     * The loop reads until command 4 arrives, a cancel is seen, or a command 6 carries an error.
     * The last response read is the one reported below.
     */
    public RequestState nextState() throws IOException {
	Response response;
	while (true) {
	    response = readMessage();
	    if (response.getCommand() == 4) {
		break;
	    }
	    
	    if( cancelled ) {
		break;
	    }

	    if (response.getCommand() == 7) {
		// The first 4 payload bytes are read as a big-endian int.
		int freeStrokes = ByteBuffer.wrap(response.getData()).getInt();
		getListener().onProgress(freeStrokes);
	    } else if (response.getCommand() == 5) {
		if (!cancelled) {
		    getListener().onBytes(response.getData());
		    writeBytes(ACK_PREFIX);
		} else {
		    writeBytes(PUT_PREFIX);
		}
	    } else if (response.getCommand() == 6) {
		if (response.getError() != null) {
		    break;
		}
	    }
	}
	
	// state depended
	if( cancelled ) {
	    getListener().onCancelled(response.getError());
	    return new ResponseState(); // done with this
	} else {
	    // expectsDelete is asked before onFinished. A true result ends in FinishState.
	    boolean awaitDelete = getListener().expectsDelete(response.getError());
	    getListener().onFinished(response.getError());
	    return awaitDelete ? new FinishState() : new ResponseState();
	}

    }
    
    /**
     * This only sets the flag, so it takes effect after the next message arrives.
     */
    public void cancel() {
	// NOTE: See general note in SendDataState, which
	//       applies to this implementation as well.
	cancelled = true;
    }

}
