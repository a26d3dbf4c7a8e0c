/*
 * Sends the pending message's terminated payload to the pen in chunks of at most 1024 bytes,
 * reading a reply after each chunk. It stops early on a reply whose command is not 6, on a reply
 * error, or once cancel() has set the flag. After the last chunk it writes MODE_PREFIX and reads
 * one more reply, which must have command 4 and no error for onFinished to get null. It ends by
 * returning a new ResponseState.
 */
package com.milador.live.protocol.messages.request;

import com.milador.live.bluetooth.connection.command.Command;
import com.milador.live.bluetooth.connection.command.Message;
import com.milador.live.bluetooth.connection.command.PenCommandException;
import com.milador.live.bluetooth.connection.command.Response;

import java.io.IOException;

/**
 * SendDataState writes the payload of the pending
 * message to the Pen in chunks, waiting for a
 * response after each chunk.
 * 
 */
public class SendDataState extends RequestState {
    
    /**
     * Set by cancel(); the loop checks it only after a chunk has been written and answered.
     */
    private boolean cancelled;

    public RequestState nextState() throws IOException {
	Message message = getListener().getPendingMessage();
	byte[] data = message.getTerminatedPayload();
	int offset = 0, chunkSize, loops;
	Response response = null;
	Exception error = null;

	while (offset < data.length) {
	    if (error != null) {
		break;
	    }
	    if (offset == 0) {
		getListener().onProgress(data.length);
	    }
	    boolean firmware = false;
	    if (data.length - offset > 1024) { 
		chunkSize = 1024;
	    } else {
		chunkSize = data.length - offset;
		if (message.matchesType(Command.CommandType.PutFwBin) ||
				message.matchesType(Command.CommandType.PutDisplayBin)) {
		    firmware = true;
		}
	    }
	    // For the final chunk of a firmware or display binary, one byte fewer is passed to
	    // dataChunkCommand: 10 remaining bytes give chunkSize 10 and loops 9, yet offset still
	    // advances by 10.
	    if (firmware) {
		loops = chunkSize - 1;
	    } else {
		loops = chunkSize;
	    }
	    writeBytes(dataChunkCommand(data, offset, loops));
	    response = readMessage();
	    if (response.getCommand() != 6) {
		break;
	    }

	    error = response.getError();
	    if (error != null) {
		break;
	    }
	    getListener().onWriteProgress(chunkSize);
	    offset += chunkSize;
	    if (offset >= data.length) {
		writeBytes(MODE_PREFIX);
		response = readMessage();
	    }
	    
	    if( cancelled ) {
		break;
	    }
	}


	if( cancelled ) {
	    Exception e = (response != null) ? response.getError() : new PenCommandException("Unknown");
	    getListener().onCancelled(e);
	} else {
	    if (response == null || 
		response.getCommand() != 4 || 
		((error = response.getError()) != null)) {
		
		if (error == null) {
		    error = new PenCommandException("Unknown");
		}
	    }
	    getListener().onFinished(error);
	}
	
	return new ResponseState();
    }
    
    /**
     * This method will try to cancel writing blindly, by simply setting
     * cancel flag in state.
     */
    public void cancel() {
	cancelled = true;
    }
    
}
