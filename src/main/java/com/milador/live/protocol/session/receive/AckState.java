package com.milador.live.protocol.session.receive;

import com.milador.live.protocol.session.PenHeader;

import java.io.IOException;

public class AckState extends ReceiveState {

    private PenHeader header;

    public AckState(PenHeader header) {
	this.header = header;
    }

    @Override
    public ReceiveState nextState() throws IOException {
	// Skips what follows the 3-byte header; for example, length 3 skips nothing. The reply is
	// disconnectSuccess.
	int remainingBytes = header.getLength() - 3;
	if (remainingBytes > 0) {
	    byte a[] = new byte[remainingBytes];
	    readFully(a);
	}

	writeBytes(disconnectSuccess);
	return new ReadHeaderState();
    }
}
