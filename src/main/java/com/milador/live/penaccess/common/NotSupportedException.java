package com.milador.live.penaccess.common;

/**
 * Thrown by a pen protocol for a command that its pen does not have.
 */
public class NotSupportedException extends Exception {

    private static final long serialVersionUID = 1L;
}
