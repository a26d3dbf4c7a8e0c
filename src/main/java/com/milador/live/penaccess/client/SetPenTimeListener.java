package com.milador.live.penaccess.client;

/**
 * Callback for the outcome of PenManager.setPenTime.
 */
public interface SetPenTimeListener {

    void setPenTimeFailed(Exception error);

    void setPenTimeCompleted();
}
