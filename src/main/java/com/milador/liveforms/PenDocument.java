/*
 * Holds one pen-written document: its strokes collection, send status, server message, retry time,
 * attachments and submit count. Only setStatus notifies the registered listeners; the other
 * setters just store values. isSendable and isReSendable combine the strokes collection's COMPLETE
 * state with the document status, and isSendable also checks the retry time, to decide whether the
 * document may be sent. Documents sort by date, and merge moves attachments and the submit count
 * over from an older instance.
 */
package com.milador.liveforms;

import android.location.Location;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

public class PenDocument implements Comparable<PenDocument> {

    private static final String TAG = "PenDocument";
    /**
     * Stays -1 until setId assigns a real id.
     */
    private long id = -1;
    private String name = "";
    private IStrokesCollection strokesCollection;
    private Status status;
    private ServerMessage serverMessage;
    private Date date;
    private String unsavedValues;
    private int formidableId = -1;
    /**
     * Long.MAX_VALUE keeps a FAILED or RETRY document from passing isSendable's time check until
     * setRetryIn or setRetryTime sets an earlier time.
     */
    private Date retryTime = new Date(Long.MAX_VALUE);

    private String message;
    private Location location;
    private ArrayList<PenDocumentListener> listeners = new ArrayList<PenDocumentListener>();
    private int submitCount;

    private String firstPage;
    private Collection<Attachment> attachments = new ArrayList<Attachment>();

    /**
     * Leaves status, date and serverMessage null, so callers must set status before toString and
     * date before compareTo.
     */
    public PenDocument() {
        super();
    }

    public PenDocument(IStrokesCollection strokesCollection) {
        super();
        this.status = Status.RECEIVING;
        // A collection with no name gets the pending-document string; every document built here
        // starts in RECEIVING.
        this.name = strokesCollection.getName() == null ? App.getContext().getString(R.string.document_pending) : strokesCollection.getName();
        this.date = new Date();
        this.strokesCollection = strokesCollection;
        // Starts with an empty message, so the first setServerMessage has an id to carry over.
        this.serverMessage = new ServerMessage("");
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setStrokesCollection(IStrokesCollection strokesCollection) {
        this.strokesCollection = strokesCollection;
    }

    /**
     * A failure deleting strokes is logged and does not stop attachment deletion; errors from
     * attachments are not caught here.
     */
    public void deleteFiles() {
        try {
            if (this.strokesCollection != null) {
                this.strokesCollection.delete();
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed deleting strokes file", e);
        }

        for (Attachment attachment : this.attachments) {
            attachment.deleteFiles();
        }
    }

    public String getUnsavedValues() {
        return unsavedValues;
    }

    public void setUnsavedValues(String unsavedValues) {
        this.unsavedValues = unsavedValues;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getRetryTime() {
        return retryTime;
    }

    public void setRetryTime(Date retryTime) {
        this.retryTime = retryTime;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMessage() {
        return this.message;
    }

    /**
     * Returns -1 for statuses that show no icon.
     */
    public int getIconId() {
        if (this.status == Status.FAILED
                || this.status == Status.FAILED_PERMANENTLY)
            return R.drawable.red_plupp;
        else if (this.status == Status.COMPLETED)
            return R.drawable.green_plupp;
        else
            return -1;
    }

    public Status getStatus() {
        return this.status;
    }

    /**
     * Listeners are told in registration order, and returning this allows chained calls.
     */
    public PenDocument setStatus(Status status) {
        this.status = status;

        for (PenDocumentListener listener : this.listeners) {
            listener.onStatusChanged(status);
        }
        return this;
    }

    /**
     * setRetryIn(30) at time t sets retryTime to t + 30 s; setRetryIn(0) sets it to now.
     */
    public void setRetryIn(int delaySeconds) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.SECOND, delaySeconds);

        retryTime = c.getTime();
    }

    public IStrokesCollection getStrokesCollection() {
        return strokesCollection;
    }

    public ServerMessage getServerMessage() {
        return serverMessage;
    }

    public void setServerMessage(ServerMessage serverMessage) {
        // Carries the current message's id over to the new one, so the new message must be
        // non-null whenever one is already set.
        if (this.serverMessage != null)
            serverMessage.setId(this.serverMessage.getId());

        this.serverMessage = serverMessage;
    }

    public void setMessage(String msg) {
        this.message = msg;
    }

    public enum Status {
        RECEIVING, NEW, SENDING, FAILED, RETRY, COMPLETED, FAILED_PERMANENTLY
    }

    public boolean isSendable() {
        boolean ret = false;
        // Both send checks first require a strokes collection whose status is COMPLETE.
        if (strokesCollection != null && strokesCollection.getStatus() == IStrokesCollection.Status.COMPLETE) {

            if (status == Status.NEW)
                ret = true;
            else if (status == Status.FAILED || status == Status.RETRY) {
                // With retryTime one second in the past, a FAILED document is sendable; with the
                // default Long.MAX_VALUE it never is.
                if (this.retryTime.getTime() < (new Date()).getTime())
                    ret = true;
            }
        }
        return ret;
    }

    public boolean isReSendable() {
        boolean ret = false;
        if (strokesCollection != null && strokesCollection.getStatus() == IStrokesCollection.Status.COMPLETE) {
            // Unlike isSendable, this ignores the retry time and excludes NEW.
            if (status == Status.FAILED || status == Status.RETRY)
                ret = true;
        }
        return ret;
    }

    @Override
    public String toString() {
        StringBuilder output = new StringBuilder();

        output.append(" [" + this.getId() + "]");
        output.append(" - ");
        output.append(this.name);
        output.append(" (formidableId: " + this.formidableId + ")");
        if (this.getFirstPage() != null) {
            output.append(" (firstpage: " + this.getFirstPage() + ")");
        }

        if (this.strokesCollection != null) {
            output.append(" (" + this.strokesCollection.getName() + ")");
        }

        output.append(" (status: " + this.status.name() + ")");
        return output.toString();
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public int getSubmitCount() {
        return submitCount;
    }

    public void setSubmitCount(int submitCount) {
        this.submitCount = submitCount;
    }

    public void addSubmitCount(int value) {
        this.submitCount += value;
    }

    public String getFirstPage() {
        return firstPage;
    }

    public void setFirstPage(String firstPage) {
        this.firstPage = firstPage;
    }

    public int getFormidableId() {
        return formidableId;
    }

    public void setFormidableId(int formidableId) {
        this.formidableId = formidableId;
    }

    public void addAttachment(Attachment attachment) {
        this.attachments.add(attachment);
    }

    /**
     * Returns a new list, so adding or removing through it leaves this document unchanged; the
     * Attachment objects are shared.
     */
    public ArrayList<Attachment> getAttachments() {
        return new ArrayList<Attachment>(this.attachments);
    }

    public ArrayList<Attachment> getAttachments(Attachment.Type type) {
        ArrayList<Attachment> ret = new ArrayList<Attachment>();
        Iterator<Attachment> i = this.attachments.iterator();

        while (i.hasNext()) {
            Attachment current = i.next();
            if (current.getType() == type)
                ret.add(current);
        }
        return ret;
    }

    @Override
    public int compareTo(PenDocument d) {

        // Sorting with this order puts the oldest document first.
        return this.getDate().compareTo(d.getDate());
    }

    public interface PenDocumentListener {
        void onStatusChanged(PenDocument.Status status);
    }

    public void addListener(PenDocumentListener listener) {
        // A listener already present by equals is not added twice.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(PenDocumentListener listener) {
        listeners.remove(listener);
    }

    /**
     * Attachments move from the old document, whose list is then cleared so no attachment belongs
     * to both. Submit counts are summed, e.g. 2 here plus 3 there gives 5. Name, status and the
     * other fields of this document are kept.
     */
    public void merge(PenDocument oldPenDocument) {
        this.mergeAttachments(oldPenDocument);
        this.addSubmitCount(oldPenDocument.getSubmitCount());
    }

    private void mergeAttachments(PenDocument oldPenDocument) {
        this.attachments.addAll(oldPenDocument.attachments);
        oldPenDocument.attachments.clear();
    }

}
