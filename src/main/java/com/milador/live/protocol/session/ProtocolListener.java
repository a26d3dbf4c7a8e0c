package com.milador.live.protocol.session;

/**
 * Entity listener interface to receive callbacks
 * from protocol states. 
 */
public interface ProtocolListener {
    
    /**
     * Receives the decoded text of a type 1 entry.
     */
    void onText(String message);
    
    void onBytes(byte[] message);
    
    /**
     * Called once all entries of an end packet have been delivered.
     */
    void onEnd();
    
}
