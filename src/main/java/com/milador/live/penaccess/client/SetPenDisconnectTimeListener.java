package com.milador.live.penaccess.client;

/**
 * Callback for the outcome of PenManager.setPenDisconnectTime.
 */
public interface SetPenDisconnectTimeListener {

    void setPenDisconnectTimeFailed(Exception error);

    void setPenDisconnectTimeCompleted();
}
