package com.milador.live.protocol.session;

import java.io.IOException;

/**
 * Simple {@link IOException} type of exceptions for
 * errors from protocol.
 * 
 * Does not pass the message to the superclass, only
 * {@link #toString()} returns it.
 * 
 *
 */
public class ProtocolException extends IOException {
    private static final long serialVersionUID = 1L;
    
    private String message;

    /**
     * The message is kept only in this field, so getMessage() returns null and only toString()
     * gives it.
     */
    public ProtocolException(String message) {
	this.message = message;
    }  
    
    public String toString() {
	return message;
    }
}
