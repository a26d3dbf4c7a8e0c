package com.milador.live.bluetooth.connection.command;

import com.milador.live.penaccess.client.PenInputStream;

/**
 * Callbacks for one pen transfer. Each end has its own hook, with the error or null: onCancelError
 * ends the pending message (completed, or failed), onDeleteError ends a cancelled transfer and
 * onWriteError ends the deletion of the strokes.
 */
public interface TransferCallback {
   void onWriteProgress(int bytes);

   void onBytes(byte[] buffer);

   void onProgress(int bytes);

   void onStream(PenInputStream stream);

   boolean shouldRetry(Exception e);

   void onError(Exception e);

   void onDeleteError(Exception e);

   void onWriteError(Exception e);

   void onCancelError(Exception error);

   void onComplete();

   Message getPendingMessage();
}
