package com.milador.live.bluetooth.connection.command;

import com.milador.live.penaccess.client.PenInputStream;

/**
 * Callbacks for one pen transfer, with separate error hooks for read, delete, write and cancel.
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
