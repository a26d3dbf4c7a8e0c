package com.milador.live.penaccess.client;

/**
 * Callback for the outcome of PenManager.setPenNotifyMemThrshld.
 */
public interface SetPenNotifyMemThrshldListener {

    void setPenNotifyMemThrshldFailed(Exception error);

    void setPenNotifyMemThrshldCompleted();
}
