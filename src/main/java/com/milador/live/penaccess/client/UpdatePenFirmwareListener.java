package com.milador.live.penaccess.client;

/**
 * fwWriteStarted hands over an IPenData to follow and cancel the firmware write.
 */
public interface UpdatePenFirmwareListener {

    /**
     * This method is called when the firmware write to the pen has started.
     * @param data An interface that is used to control data and monitor the progress
     */
    void fwWriteStarted(IPenData data);

}
