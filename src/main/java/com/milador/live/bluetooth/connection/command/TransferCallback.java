package com.milador.live.bluetooth.connection.command;

import com.milador.live.penaccess.client.PenInputStream;

/**
 * Callbacks for one pen transfer. onResponse gets the pen's answer to the pending message. Each end
 * has its own hook, with the error or null: onFinished ends the pending message (completed, or
 * failed), onCancelled ends a cancelled transfer and onDeleted ends the deletion of the strokes.
 */
public interface TransferCallback {
   void onWriteProgress(int bytes);

   void onBytes(byte[] buffer);

   void onProgress(int bytes);

   void onStream(PenInputStream stream);

   boolean expectsDelete(Exception e);

   void onResponse(Exception e);

   void onCancelled(Exception e);

   void onDeleted(Exception e);

   void onFinished(Exception error);

   void onComplete();

   Message getPendingMessage();
}
