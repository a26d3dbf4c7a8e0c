/*
 * Works out which pen document a tab fragment shows and keeps that choice across recreation. The
 * id comes from the arguments bundle or, after recreation, from saved state, and
 * PenDocumentStorage turns it into the protected penDocument field that subclasses read.
 * onSaveInstanceState writes the same "documentId" key back. Subclasses implement setPenDocument
 * to take a new document.
 */
package com.milador.liveforms.documenttabs;

import android.app.Fragment;
import android.os.Bundle;

import com.milador.liveforms.PenDocument;
import com.milador.liveforms.PenDocumentStorage;

public abstract class BaseDocumentViewFragment extends Fragment {
    protected PenDocument penDocument;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 means no id was found in either bundle, and it is still passed to getDocumentById.
        long firstDocumentId = -1;
        Bundle arguments = getArguments();
        if (arguments != null) {
            firstDocumentId = arguments.getLong("documentId", -1);
        }
        
        // Saved state is read after the arguments, so its id wins when both bundles are present.
        if (savedInstanceState != null) {
            firstDocumentId = savedInstanceState.getLong("documentId", -1);
        }
        // The storage lookup is skipped when the field already holds the document with that id.
        if (penDocument == null || penDocument.getId() != firstDocumentId) {
            penDocument = PenDocumentStorage.getInstance().getDocumentById(firstDocumentId);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (penDocument != null) {
            // With no document nothing is written, so a recreated fragment falls back to its
            // arguments.
            outState.putLong("documentId", penDocument.getId());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            long firstDocumentId = savedInstanceState.getLong("documentId", -1);
            if (penDocument == null || penDocument.getId() != firstDocumentId) {
                penDocument = PenDocumentStorage.getInstance().getDocumentById(firstDocumentId);
            }
        }
    }
    
    protected abstract void setPenDocument(PenDocument penDocument);

}
