/*
 * Holds a packet header's type byte and length, which are set once and only read.
 */
package com.milador.live.protocol.session;

public class PenHeader extends PenCommands {

    private byte type;
    private int length;

    public PenHeader(byte type, int length) {
	this.type = type;
	this.length = length;
    }

    public byte getType() {
	return type;
    }

    public int getLength() {
	return length;
    }
}
