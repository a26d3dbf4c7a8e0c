package com.milador.live.penaccess.client;

/**
 * Callback for the outcome of PenManager.setPenName.
 */
public interface SetPenNameListener {

    /**
     * This method is called if setting the pen name fails
     * @param error The cause of the failure
     */
    void setPenNameFailed(Exception error);
        
    /**
     * This method is called once a name of a pen has been updated to a new name
     */
    void setPenNameCompleted();
}
