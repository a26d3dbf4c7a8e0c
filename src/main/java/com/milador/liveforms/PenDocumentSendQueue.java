/*
 * Uploads pen documents and their attachments one at a time. A single-thread scheduler fires every
 * second and only posts run() to the main looper, so queue decisions happen on the main thread.
 * Each run() starts at most one upload, preferring the first sendable document over any
 * attachment. The queueIsRunning flag blocks further starts until the upload's HTTP callback
 * clears it. The callbacks record the outcome status and, on failure, a retry delay parsed from
 * response headers, then notify the optional listener.
 */
package com.milador.liveforms;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.milador.liveforms.formidableconnection.FormidableConnection;
import com.milador.liveforms.formidableconnection.FormidableResponse;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PenDocumentSendQueue {
    /**
     * Response header giving the wait before a retry; its name is matched ignoring case, and
     * setRetryTime gives 0 and -1 special meaning.
     */
    private static final String RETRY_HEADER = "X-XMS-AutoRetry";
    private static final String TAG = "PenDocumentSendQueue";
    /**
     * Also used when the retry header is missing or is not a valid integer.
     */
    private static final int RETRY_TIME = 30; // Default time to retry upload when an error has occurred.

    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    private ScheduledFuture queueHandler;

    private PenDocumentStorage penDocuments;
    private FormidableConnection formidableConnection;
    private IPenPusherServiceListener serviceListener;
    /**
     * True while an upload is in flight. It is set before each request and cleared by every
     * completion path, including the synchronous exception path of attachment sends; a path that
     * left it set would stop run() from ever starting another upload.
     */
    private boolean queueIsRunning = false;

    public PenDocumentSendQueue(PenDocumentStorage penDocuments, FormidableConnection formidableConnection) {
        this.penDocuments = penDocuments;
        this.formidableConnection = formidableConnection;
    }

    /**
     * Starts a timer that calls the run() method every second
     */
    public void start() {
        if (queueHandler != null) {
            // Queue already started
            Log.w(TAG, "Queue already started");
        } else {
            // The scheduler thread does no queue work itself; it hands run() to the main looper
            // each second, so run() always executes on the main thread.
            Runnable handler = new Runnable() {
                @Override
                public void run() {
                    // Run the queue on the main thread
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            PenDocumentSendQueue.this.run();
                        }
                    });
                }
            };
            // With an initial delay of 0 and a period of 1 second, the first tick is posted
            // immediately.
            queueHandler = scheduler.scheduleAtFixedRate(handler, 0, 1, TimeUnit.SECONDS);
        }
    }

    public void stop() {
        Log.i(TAG, "Stopping queue");
        if (queueHandler != null) {
            // cancel(true) stops future ticks, but a run() already posted to the main looper still
            // executes.
            queueHandler.cancel(true);
        }
        scheduler.shutdown();
    }

    private void run() {
        // Nothing is sent until the connection reports sufficient details and the storage is set.
        if (!queueIsRunning && formidableConnection.hasSufficientDetails()) {
            if (penDocuments != null) {
                // Iteration order decides priority: only the first sendable document is sent this
                // tick, and the return leaves the rest for later ticks.
                for (PenDocument penDocument : penDocuments) {
                    if (penDocument.isSendable()) {
                        sendDocument(penDocument);
                        return;
                    }
                }

                // No document was ready to be sent - check the attachments
                for (PenDocument penDocument : penDocuments) {
                    // Reached only when no document is sendable; the first sendable attachment
                    // found is sent and the tick ends.
                    if (!penDocument.getAttachments().isEmpty()) {
                        for (Attachment attachment : penDocument.getAttachments()) {
                            if (attachment.isSendable()) {
                                // The flag is set here by the caller, whereas sendDocument sets it
                                // itself.
                                queueIsRunning = true;
                                sendDocumentAttachment(penDocument, attachment);
                                return;
                            }
                        }
                    }
                }
            } else {
                Log.d(TAG, "PenDocumentStorage is null, probably not initialized yet");
            }
        }
    }

    private void sendDocumentAttachment(final PenDocument penDocument, final Attachment attachment) {
        try {
            // SENDING is set before the request starts, and every outcome below replaces it with
            // SENT or FAILED.
            attachment.setStatus(Attachment.Status.SENDING);

            formidableConnection.sendDocumentAttachment(
                    penDocument,
                    attachment,
                    new JsonHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                            Log.d(TAG, String.format("success from thread %s (%s) ", Thread.currentThread().getName(), Thread.currentThread().getId()));
                            try {
                                // Any status but "success", or none, reaches the FAILED branch.
                                if (response.getString("status").equals("success")) {
                                    attachment.setStatus(Attachment.Status.SENT);
                                } else {
                                    throw new JSONException("Attachment refused: " + response.getString("status"));
                                }
                            } catch (JSONException e) {
                                // A missing status key also lands here, since getString throws
                                // JSONException for it. The delay comes straight from
                                // parseRetryTime: the header value, or RETRY_TIME when the header
                                // is absent or invalid.
                                attachment.setStatus(Attachment.Status.FAILED);
                                attachment.setRetryIn(parseRetryTime(headers));
                                Log.e(TAG, "Failed sending attachment", e);
                            }

                            // Clears any earlier error message whether or not the attachment was
                            // accepted.
                            penDocument.setMessage("");

                            Log.i(TAG, "Persisting pen document with formidable id: " + penDocument.getFormidableId());
                            penDocuments.save(penDocument);

                            queueIsRunning = false;
                            if (serviceListener != null) {
                                serviceListener.notifyPenDocumentsChanged();
                            }
                        }

                        // The three onFailure overloads cover an error body that arrives as a JSON
                        // array, as plain text or as a JSON object. Each marks the attachment
                        // FAILED and applies setRetryTime, where a header value of 0 means no
                        // automatic retry. Only this overload stores the attachment error message
                        // on the document.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, java.lang.Throwable throwable, JSONArray errorResponse) {
                            Log.e(TAG, String.format("failure from thread %s (%s) ", Thread.currentThread().getName(), Thread.currentThread().getId()), throwable);
                            queueIsRunning = false;
                            attachment.setStatus(Attachment.Status.FAILED);
                            setRetryTime(attachment, headers);

                            penDocument.setMessage(App.getContext().getResources().getString(R.string.error_sending_attachment));

                            Log.i(TAG, "Persisting pen document with formidable id: " + penDocument.getFormidableId());
                            penDocuments.save(penDocument);

                            if (serviceListener != null) {
                                serviceListener.notifyPenDocumentsChanged();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            Log.e(TAG, String.format("failure from thread %s (%s) ", Thread.currentThread().getName(), Thread.currentThread().getId()), throwable);
                            queueIsRunning = false;
                            attachment.setStatus(Attachment.Status.FAILED);
                            setRetryTime(attachment, headers);

                            Log.i(TAG, "Persisting pen document with formidable id: " + penDocument.getFormidableId());
                            penDocuments.save(penDocument);

                            if (serviceListener != null) {
                                serviceListener.notifyPenDocumentsChanged();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, java.lang.Throwable throwable, JSONObject errorResponse) {
                            Log.e(TAG, String.format("failure from thread %s (%s) ", Thread.currentThread().getName(), Thread.currentThread().getId()), throwable);
                            queueIsRunning = false;
                            attachment.setStatus(Attachment.Status.FAILED);
                            setRetryTime(attachment, headers);

                            Log.i(TAG, "Persisting pen document with formidable id: " + penDocument.getFormidableId());
                            penDocuments.save(penDocument);

                            if (serviceListener != null) {
                                serviceListener.notifyPenDocumentsChanged();
                            }
                        }
                    });
        } catch (Exception e) {
            // Exceptions thrown while starting the request land here. The flag is cleared so the
            // next tick can try other items, but the document is neither saved nor announced to
            // the listener.
            Log.e(TAG, "Unhandled exception", e);

            penDocument.setMessage(App.getContext().getResources().getString(R.string.error_sending_attachment));
            attachment.setStatus(Attachment.Status.FAILED);
            attachment.setRetryIn(RETRY_TIME);
            queueIsRunning = false;
        }
    }

    private void sendDocument(final PenDocument penDocument) {

        // Set first, so a tick arriving while this request is pending does nothing.
        queueIsRunning = true;
        Log.d(TAG, String.format("starting from thread %s (%s) ", Thread.currentThread().getName(), Thread.currentThread().getId()));

        // The listener is told before the request starts, so observers can see the SENDING state
        // while it is in flight.
        penDocument.setStatus(PenDocument.Status.SENDING);
        if (serviceListener != null) {
            serviceListener.notifyPenDocumentsChanged();
        }

        formidableConnection.sendDocumentStrokes(penDocument, new TextHttpResponseHandler() {                     // Call the api to submit the document
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {

                String contentType = getContentType(headers);
                if (contentType == null)
                    contentType = "text/plain"; // none specified: the reply is read as text
                FormidableResponse formidableResponse = new FormidableResponse(responseString, contentType);
                onUploadComplete(penDocument, formidableResponse);
            }

            // Returns the value of the first header named Content-Type, in any case, or null when
            // there is none or headers is null.
            private String getContentType(Header[] headers) {

                String contentType = null;

                if (headers != null) {
                    for (int i = 0; i < headers.length; i++) {
                        if (headers[i].getName().equalsIgnoreCase("Content-Type")) {
                            contentType = headers[i].getValue();
                            break;
                        }
                    }
                }

                return contentType;
            }


            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                                  Throwable throwable) {
                Log.e(TAG, String.format("failure from thread %s (%s) ", Thread.currentThread().getName(), Thread.currentThread().getId()));
                Log.e(TAG, "Upload of pen document '" + penDocument + "' failed!", throwable);

                FormidableResponse formidableResponse;
                // These defaults are set before the header check, so without a usable response the
                // document retries after RETRY_TIME. setRetryTime below may replace the delay, or
                // for -1 replace the FAILED status.
                penDocument.setRetryIn(RETRY_TIME);
                penDocument.setStatus(PenDocument.Status.FAILED);
                if (responseString != null && headers != null) {
                    // The content type is passed as found and may be null when no Content-Type
                    // header is present.
                    formidableResponse = new FormidableResponse(responseString, getContentType(headers));
                    setRetryTime(penDocument, headers);
                } else {
                    // With no body or no headers, the exception text becomes the plain-text
                    // message stored on the document.
                    formidableResponse = new FormidableResponse(throwable.getMessage(), "text/plain");
                }
                // Name, id and server message are overwritten from the error response as well.
                updatePenDocument(penDocument, formidableResponse);
                Log.i(TAG, "Persisting pen document with formidable id: " + penDocument.getFormidableId());
                penDocuments.save(penDocument);
                if (serviceListener != null) {
                    serviceListener.notifyPenDocumentsChanged();
                }

                queueIsRunning = false;
            }
        });
    }

    /**
     * Each call adds one to the submit count and merges the server's data. Persistence here goes
     * only through the merge in updatePenDocument, with no separate save call.
     */
    protected void onUploadComplete(PenDocument penDocument, FormidableResponse formidableResponse) {
        Log.i(TAG, "Upload of pen document '" + penDocument + "' complete");
        penDocument.setStatus(PenDocument.Status.COMPLETED);
        penDocument.addSubmitCount(1);
        updatePenDocument(penDocument, formidableResponse);

        if (serviceListener != null) {
            serviceListener.notifyPenDocumentsChanged();
        }

        queueIsRunning = false;
    }

    /**
     * Copies the server's name, id, first page and message onto the document, then merges it into
     * storage. The first page is replaced only when the response lists pages, so an empty list
     * keeps the old one.
     */
    private void updatePenDocument(PenDocument penDocument, FormidableResponse formidableResponse) {
        penDocument.setName(formidableResponse.getDocumentName());
        penDocument.setFormidableId(formidableResponse.getDocumentId());
        if (formidableResponse.getDocumentPages().size() > 0) {
            penDocument.setFirstPage(formidableResponse.getDocumentPages().get(0));
        }
        penDocument.setServerMessage(formidableResponse.getMessage());
        penDocuments.mergeWithExistingPenDocument(penDocument);
    }

    /**
     * Returns the value of the first header named X-XMS-AutoRetry, ignoring case, or RETRY_TIME
     * when none is present. Scanning stops at that first match even if its value is not a number:
     * 120 gives 120, while abc logs an error and gives 30.
     */
    private int parseRetryTime(Header[] headers) {
        int retryTime = RETRY_TIME;
        if (headers != null) {
            for (int i = 0; i < headers.length; i++) {
                Header h = headers[i];
                String name = h.getName();
                if (!RETRY_HEADER.toLowerCase().equals(name.toLowerCase())) {      // Treating names as case insensitive
                    continue;
                }
                try {
                    retryTime = Integer.parseInt(h.getValue());
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Could not parse " + RETRY_HEADER + " header. Invalid number format: " + h.getValue());
                }
                break;
            }
        }
        return retryTime;
    }

    /**
     * Maps the header value: 0 sets the largest int as the delay, -1 marks the document
     * FAILED_PERMANENTLY and leaves the delay unchanged, and any other value is used as the delay.
     */
    private void setRetryTime(PenDocument penDocument, Header[] headers) {
        int retryTime = parseRetryTime(headers);
        if (retryTime == 0) {
            penDocument.setRetryIn(Integer.MAX_VALUE); // Never retry automatically
        } else if (retryTime == -1) {
            penDocument.setStatus(PenDocument.Status.FAILED_PERMANENTLY);
        } else {
            penDocument.setRetryIn(retryTime);
        }
    }

    /**
     * Same as the document version, except there is no permanent-failure case, so -1 is stored as
     * the delay.
     */
    private void setRetryTime(Attachment attachment, Header[] headers) {
        int retryTime = parseRetryTime(headers);
        if (retryTime == 0) {
            attachment.setRetryIn(Integer.MAX_VALUE);
        } else {
            attachment.setRetryIn(retryTime);
        }
    }

    /**
     * May be null; every notification checks for that before calling it.
     */
    public void setServiceListener(IPenPusherServiceListener listener) {
        this.serviceListener = listener;
    }
}
