/*
 * Drives the receiving side of a pen session. connect() creates a PenData handler, hands it to the
 * IPenAccessListener, then runs ReceiveState objects in a loop starting with ReadHeaderState, each
 * start() doing its reads and writes and returning the next state. States call back onText,
 * onBytes and onEnd, which pass the name, data and end of data to the handler. deleteStrokes and
 * cancelOperation act on whichever state is current while connect() loops, and the way the loop
 * fails decides how the handler is finished. Most other pen commands throw NotSupportedException.
 */
package com.milador.live.protocol.session;

import android.graphics.Typeface;

import com.milador.live.bluetooth.connection.PenConnection;
import com.milador.live.bluetooth.connection.command.PenData;
import com.milador.live.penaccess.client.IPenAccessListener;
import com.milador.live.penaccess.client.SetPenDisconnectTimeListener;
import com.milador.live.penaccess.client.SetPenNameListener;
import com.milador.live.penaccess.client.SetPenNotifyMemThrshldListener;
import com.milador.live.penaccess.client.SetPenTimeListener;
import com.milador.live.penaccess.client.UpdatePenFirmwareListener;
import com.milador.live.penaccess.common.NotSupportedException;
import com.milador.live.protocol.session.receive.ReadHeaderState;
import com.milador.live.protocol.session.receive.ReceiveState;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ObexProtocol extends PenCommands implements ProtocolListener, PenConnection {

    private PenData messageHandler;
    
    /** Pending states */
    private volatile ReceiveState state;
    
    private IPenAccessListener listener;

    @Override
    public void connect(IPenAccessListener listener, InputStream input, OutputStream output) {
	this.listener = listener;
	try {
	    createHandler();
	    state = new ReadHeaderState(); // First state to use

	    // Blocks here for the whole session; only a null next state or an exception leaves the
	    // loop.
	    while (state != null) {
		state = state.start(this, input, output);
	    }
	} catch (Exception e) {
	    // The handler is finished by why the loop failed: a close() from cancelOperation finishes
	    // it as cancelled, a stop requested through deleteStrokes as deleted, anything else with a
	    // Disconnected ProtocolException. Failures in these calls are swallowed so the finally
	    // block still runs.
	    if (messageHandler != null) {
		if ((state != null && state.isClosed())) {
		    try {
			finishSession();
		    } catch (Exception e2) {
		    }
		} else if (state != null && state.isStopRequested()) {
		    try {
			handleDataDeleted();
		    } catch (Exception e2) {
		    }
		} else {
		    try {
			messageHandler.finish(new ProtocolException("Disconnected"));
		    } catch (Exception e2) {
		    }
		}
	    }
	    System.out.println("ProtocolObex loop round states Exception: " + e.toString());
	} finally {
	    // With state cleared, later deleteStrokes or cancelOperation calls do nothing.
	    state = null;
	    messageHandler = null;
	    this.listener = null;    
	}
    }

    @Override
    public void reset() {
    }

    @Override
    public void getSettings() throws IOException, NotSupportedException {
	throw new NotSupportedException();
    }

    @Override
    public void getStatus() throws IOException, NotSupportedException {
	throw new NotSupportedException();
	
    }
    
    @Override
    public void getInfo() throws IOException, NotSupportedException {
	throw new NotSupportedException();
    }

    @Override
    public void updateFirmware(byte[] fw, UpdatePenFirmwareListener l) throws NotSupportedException, IOException {
	throw new NotSupportedException();
    }

    @Override
    public void setPenName(String s, Typeface typeface, SetPenNameListener l) throws NotSupportedException, IOException {
	throw new NotSupportedException();
    }

    @Override
    public void setPenTime(long time, SetPenTimeListener l) throws NotSupportedException, IOException {
	throw new NotSupportedException();
    }

    @Override
    public void setDisconnectTime(int time, SetPenDisconnectTimeListener l) throws NotSupportedException, IOException {
	throw new NotSupportedException();
    }

    @Override
    public void setNotifyMemThreshold(int threshHold, SetPenNotifyMemThrshldListener l) throws NotSupportedException,
	    IOException {
	throw new NotSupportedException();
	
    }

    @Override
    public void deleteStrokes(String s) throws IOException, NotSupportedException {
	// Reads the volatile field once so the null check and the call use the same state.
	ReceiveState current = state;
	if (current != null) {
	    current.prepare();
	}
    }

    @Override
    public void cancelOperation() throws IOException, NotSupportedException {
	ReceiveState current = state;
	if (current != null) {
	    current.close();
	}
    }

    public void createHandler() {
	messageHandler = new PenData(null);
	messageHandler.setConnection(this);

	listener.handleData(messageHandler);
    }

    @Override
    public void onText(String text) {
	messageHandler.setName(text);
	// Encryption is flagged when the name contains .pgc2 in any letter case, for example
	// NOTES.PGC2.
	messageHandler.setEncryptionOn(text != null && text.toLowerCase().indexOf(".pgc2") != -1);
    }
    
    @Override
    public void onBytes(byte[] message) {
	messageHandler.appendData(message);
    }
    
    public void finishSession() {
	messageHandler.finishCancel(null);
	messageHandler = null;
    }

    @Override
    public void onEnd() {
	messageHandler.finish(null);
    }
    
    public void handleDataDeleted() {
	messageHandler.finishDelete(null);
	messageHandler = null;
	System.out.println("handleMessageDataDeleted!");
    }

}
