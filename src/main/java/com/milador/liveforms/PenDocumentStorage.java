/*
 * Keeps the loaded PenDocument objects in one process-wide list, which is itself the storage
 * object. A SQLite helper persists the documents, and each document's files live in a folder under
 * the cache directory. getInstance builds the list on first use from the database rows, turning
 * documents and attachments left in SENDING into RETRY. add, save, remove and
 * mergeWithExistingPenDocument change the list, the database or the files, then tell each
 * registered PenDocumentStorageChangeListener. Listeners run on the thread that made the change,
 * and no locking is done beyond first creation.
 */
package com.milador.liveforms;

import android.util.Log;

import com.milador.liveforms.db.PenDocumentSQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class PenDocumentStorage extends ArrayList<PenDocument> {

    private static final String TAG = "PenDocumentStorage";

    /**
     * Cache directory path ending in a separator, set in loadOrCreate; a document's file folder is
     * fileDir followed by its formidable id.
     */
    public static String fileDir;
    /**
     * Assigned in loadOrCreate before the instance exists, then used by every save, remove and
     * merge.
     */
    private static PenDocumentSQLiteOpenHelper databaseHelper;
    private static PenDocumentStorage instance = null;
    /**
     * Guards only the null check and creation in getInstance, not later list changes.
     */
    private static Object loadLock = new Object();
    /**
     * Initialised before the constructor body runs and still empty then, so the adds done while
     * loading notify nobody; a listener added twice is called twice.
     */
    private ArrayList<PenDocumentStorageChangeListener> listeners = new ArrayList<PenDocumentStorageChangeListener>();

    /**
     * Takes the raw database rows. The cast sits outside the try, so a non-PenDocument element
     * throws out of the constructor, and loadOrCreate then falls back to an empty storage.
     */
    private PenDocumentStorage(List list) {
        Iterator i = list.iterator();
        while (i.hasNext()) {
            PenDocument penDocument = (PenDocument) i.next();
            try {
                // a document still marked SENDING when loaded is reset to RETRY
                if(penDocument.getStatus() == PenDocument.Status.SENDING){
                    penDocument.setStatus(PenDocument.Status.RETRY);
                    penDocument.setRetryIn(0);
                }
                // same for attachments still marked SENDING
                for(Attachment attachment : penDocument.getAttachments()){
                    if(attachment.getStatus()  == Attachment.Status.SENDING){
                        attachment.setStatus(Attachment.Status.RETRY);
                        attachment.setRetryIn(0);
                    }
                }
                add(penDocument);
            }catch (Exception ex){
                // drop documents that fail to load
                remove(penDocument);
                // The remove above goes through this class's override, so a document that throws
                // while loading also has its files and database row deleted.
                Log.e(TAG, "Failed to load document, StrokesFile might be missing", ex);
            }
        }
    }

    /**
     * Runs under loadLock from getInstance. It derives fileDir from the app cache directory and
     * gets the helper, then builds the instance; if reading the database throws, the storage
     * starts empty rather than leaving instance null.
     */
    private static void loadOrCreate() {
        Log.i(TAG, "Loading stored PenDocuments");
        fileDir = App.getContext().getCacheDir().getPath()+File.separator;
        databaseHelper = PenDocumentSQLiteOpenHelper.getInstance(App.getContext());
        try {
            instance = new PenDocumentStorage(databaseHelper.getPenDocuments());

            Log.i(TAG, "Loaded " + instance.size()+" documents");
        } catch (Exception ex){
            Log.e(TAG, "Failed to load PenDocumentStorage", ex);
            instance = new PenDocumentStorage(new ArrayList<PenDocument>());
        }
    }

    /**
     * Creates the singleton once; every later call returns the same object, so all callers share
     * one list and one listener set.
     */
    public static PenDocumentStorage getInstance() {
        synchronized (loadLock) {
            if (instance == null) {
                loadOrCreate();
            }
        }
        return instance;
    }

    /**
     * Writes only documents whose strokes collection exists and reports COMPLETE; otherwise
     * nothing is stored and no listener is told. createOrUpdate covers both a first write and a
     * later one.
     */
    public void save(PenDocument penDocument) {
        if(penDocument.getStrokesCollection() != null && penDocument.getStrokesCollection().getStatus() == IStrokesCollection.Status.COMPLETE){
            databaseHelper.createOrUpdate(penDocument);
            notifyListenersPenDocumentSaved(penDocument);
        }
    }

    /**
     * Sorts in place in reverse of PenDocument's natural order by swapping the compareTo
     * arguments: if A.compareTo(B) is negative, B ends up before A. No listener is told.
     */
    public void sort() {
        Collections.sort(PenDocumentStorage.this, new Comparator<PenDocument>() {
            @Override
            public int compare(PenDocument lhs, PenDocument rhs) {
                return rhs.compareTo(lhs);
            }
        });
    }

    /**
     * The argument must be a PenDocument or a ClassCastException is thrown. Files, the cached
     * folder and the database row are deleted and listeners are told before the list removal, even
     * when the document is not in the list; the return value only reflects the list removal.
     */
    @Override
    public boolean remove(Object o) {
        PenDocument penDocument = (PenDocument) o;
        penDocument.deleteFiles();
        deleteCachedDocumentFiles(penDocument.getFormidableId());
        deletePenDocumentFromDatabase(penDocument);
        databaseHelper.deletePenDocument(penDocument);
        notifyListenersPenDocumentDeleted(penDocument);
        return super.remove(o);
    }

    /**
     * Listeners hear of an add only when the list accepted it, which for an ArrayList is every
     * call; nothing reaches the database until save is called.
     */
    @Override
    public boolean add(PenDocument object) {
        boolean result = super.add(object);
        if(result) {
            notifyListenersPenDocumentAdded(object);
        }
        return result;
    }

    private void deletePenDocumentFromDatabase(PenDocument penDocument) {
        databaseHelper.deletePenDocument(penDocument);
    }

    /**
     * Deletes the plain files directly inside fileDir plus the id; the folder itself stays, and a
     * missing folder does nothing. Example: id 42 clears the files in the cache folder 42.
     */
    public void deleteCachedDocumentFiles(int documentId) {
        File files = new File(fileDir+documentId);
        if(files.exists()){
            for (File file : files.listFiles()) {
                file.delete();
            }
        }
    }

    /**
     * An id of -1 skips everything, including the save. Matches that are re-sendable are left
     * untouched. Each other match is merged into newPenDocument, and those COMPLETED or
     * FAILED_PERMANENTLY are also removed. Example: match A is COMPLETED and match B is not
     * re-sendable in another status; both merge, only A is removed.
     */
    public void mergeWithExistingPenDocument(PenDocument newPenDocument) {
        if(newPenDocument.getFormidableId() != -1) {
            // Removals wait until save(newPenDocument) has run, so the merged data is stored
            // before the old rows and files are deleted.
            ArrayList<PenDocument> docsToDelete = new ArrayList<PenDocument>();
            for (PenDocument penDocument : getPenDocumentsWithSameFormidableId(newPenDocument)) {
                // Only merge documents that are not re-sendable
                if(!penDocument.isReSendable()) {
                    // Completed or permanently failed documents are replaced by the merged document
                    if(penDocument.getStatus() == PenDocument.Status.FAILED_PERMANENTLY || penDocument.getStatus() == PenDocument.Status.COMPLETED){
                        docsToDelete.add(penDocument);
                    }
                    newPenDocument.merge(penDocument);
                }
            }
            save(newPenDocument);
            for(PenDocument docToDelete : docsToDelete){
                notifyListenersPenDocumentReplaced(docToDelete, newPenDocument);
                remove(docToDelete);
            }
        }
    }

    /**
     * Skips the given document by identity, not equality. It returns a new list, so callers may
     * change the storage while walking the result.
     */
    private List<PenDocument> getPenDocumentsWithSameFormidableId(PenDocument penDocument) {
        ArrayList<PenDocument> docs = new ArrayList<PenDocument>();
        for(PenDocument aPenDocument : this){
            if(penDocument == aPenDocument){
                continue;
            }
            if(aPenDocument.getFormidableId() == penDocument.getFormidableId()){
                docs.add(aPenDocument);
            }
        }
        return docs;
    }

    /**
     * Linear scan returning the first document with that id, or null when none matches.
     */
    public PenDocument getDocumentById(long id){
        PenDocument ret = null;
        for(PenDocument penDocument : this){
            if(penDocument.getId()== id){
                ret =  penDocument;
                break;
            }
        }
        return ret;
    }

    public void addPenDocumentStorageChangeListener(PenDocumentStorageChangeListener l) {
        listeners.add(l);
    }
    /**
     * Removes one occurrence only; a listener added twice stays registered once.
     */
    public void removePenDocumentStorageChangeListener(PenDocumentStorageChangeListener l) {
        if(listeners.contains(l)) {
            listeners.remove(l);
        }
    }

    private void notifyListenersPenDocumentDeleted(PenDocument penDocument) {
        for(PenDocumentStorageChangeListener l : listeners){
            l.onPenDocumentDeleted(penDocument);
        }
    }

    private void notifyListenersPenDocumentAdded(PenDocument penDocument) {
        for(PenDocumentStorageChangeListener l : listeners){
            l.onPenDocumentAdded(penDocument);
        }
    }

    private void notifyListenersPenDocumentSaved(PenDocument penDocument) {
        for(PenDocumentStorageChangeListener l : listeners){
            l.onPenDocumentSaved(penDocument);
        }
    }

    /**
     * Called by the merge before each old document is removed, so it is still in the list when
     * listeners see it.
     */
    private void notifyListenersPenDocumentReplaced(PenDocument oldDocument, PenDocument newDocument) {
        for(PenDocumentStorageChangeListener l : listeners){
            l.onPenDocumentReplaced(oldDocument, newDocument);
        }
    }
}
