package com.milador.liveforms;

/**
 * Implemented by code that reacts to attachment send status changes.
 */
public interface PenDocumentAttachmentListener {

    /**
     * Called when the status of an attachment has changed.
     * @param attachment the attachment whose status changed
     */
    public void onStatusChanged(Attachment attachment);
}
