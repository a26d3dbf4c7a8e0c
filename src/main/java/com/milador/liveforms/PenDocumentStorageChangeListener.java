/*
 * Callbacks through which PenDocumentStorage reports adds, removals, saves, and an old document
 * being replaced by a merged one.
 */
package com.milador.liveforms;

public interface PenDocumentStorageChangeListener {

    void onPenDocumentAdded(PenDocument penDocument);
    void onPenDocumentDeleted(PenDocument penDocument);
    void onPenDocumentSaved(PenDocument penDocument);
    void onPenDocumentReplaced(PenDocument penDocument, PenDocument newPenDocument);
}
