package com.milador.live.protocol.session.receive;

import com.milador.live.protocol.session.PenHeader;

import java.io.IOException;

public class StartAckState extends ReceiveState {

    private PenHeader header;

    public StartAckState(PenHeader header) {
	this.header = header;
    }

    @Override
    public ReceiveState nextState() throws IOException {
	byte b[] = new byte[4];
	readFully(b);
	// The header is 3 bytes and 4 more were just read, so the rest is length - 7; for example,
	// length 12 leaves 5 bytes. The reply is connectSuccess.
	int remainingBytes = header.getLength() - 7;
	if (remainingBytes > 0) {
	    byte a[] = new byte[remainingBytes];
	    readFully(a);
	}

	writeBytes(connectSuccess);
	return new ReadHeaderState();
    }
}
