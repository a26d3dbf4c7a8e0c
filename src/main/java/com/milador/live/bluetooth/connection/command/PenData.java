/*
 * Tracks one pen transfer. Incoming bytes or written-byte counts go into a PenInputStream, and the
 * size, progress and outcome are reported to a listener. Only one listener side is notified: the
 * data listener when set, otherwise the write listener. The finish methods record the error and
 * mark the transfer complete, so a listener added afterwards is told the outcome at once. Delete
 * and cancel requests are forwarded to the PenConnection when one is set; otherwise they do
 * nothing.
 */
package com.milador.live.bluetooth.connection.command;

import com.milador.live.bluetooth.connection.PenConnection;
import com.milador.live.penaccess.client.IPenData;
import com.milador.live.penaccess.client.PenInputStream;
import com.milador.live.penaccess.common.NotSupportedException;

import java.io.IOException;
import java.io.InputStream;

public class PenData implements IPenData{

   private Exception error;
 
   private boolean complete;

   private String name;
 
   private IPenDataListener listener;
 
   private int progress;

   private PenInputStream stream;
 
   private long dataSize;
 
   private IPenDataWriteListener writeListener;
 
   private boolean encryptionOn;
 
   private int lastProgress;
 
   private long penId;
 
   private PenConnection connection;
 
   @Override
   public InputStream getData() {
      return getStream();
   }

   public PenData(Exception error) {
      this.error = error;
      // Built with an error, the transfer has already ended; a listener added later hears of it.
      this.complete = error != null;
      stream = new PenInputStream();
      // Starting below any real percentage makes the first progress update, even 0, get reported.
      lastProgress = -1;
   }

   public void setConnection(PenConnection connection) {
      this.connection = connection;
   }

   public void setPenId(long penId) {
      this.penId = penId;
   }
   
   public void setEncryptionOn(boolean encryptionOn) {
      this.encryptionOn = encryptionOn;
   }
 
   public void setDataSize(long size) {
      dataSize = size;
      if( listener != null ){
          listener.handleSizeHint( size );
      } else if( writeListener != null ){
          writeListener.handleDataSize( size );
      }
   }
 
   public void setName(String name) {
      this.name = name;
   }
 
   public void appendData(byte[] buffer) {
      stream.addPackage(buffer);
       
      if(listener != null) {
         if (dataSize > 0) {
            // Percentage is available() times 100 divided by dataSize: 2500 against a size of
            // 10000 gives 25. It is reported only when it changes, and capped at 100. Without a
            // positive size, every call reports -1.
            progress = (int) ((stream.available() * 100) / dataSize);
            if (progress != lastProgress) {
               lastProgress = progress;
               listener.handleProgressChange( progress > 100 ? 100 : progress );
            }
         } else {
            listener.handleProgressChange( -1 );
         }
      }
   }

   public void addWrittenBytes(int count){
      // Written bytes are counted in the same stream, so write progress uses the same formula as
      // read progress.
      stream.addPackage(count);
       
      if(writeListener != null) {
         if (dataSize > 0) {
            progress = (int) ((stream.available() * 100) / dataSize);
            if (progress != lastProgress) {
               lastProgress = progress;
               writeListener.handleProgressChange( progress > 100 ? 100 : progress );
            }
         } else {
            writeListener.handleProgressChange( -1 );
         }
      }
   }

   /**
    * With no listener set, only the error and complete flag are stored; addDataListener or
    * addDataWriteListener later reports them.
    */
   public synchronized void finish(Exception error) {
      this.error = error;
      this.complete = true;
      if(listener != null) {
         if (this.error == null) {
            listener.handleDataRetrieved();
         } else {
            listener.handleDataRetrievalFailure( error );
         }
      } else if( writeListener != null ){
            if (this.error == null) {
                writeListener.handleDataWritten();
            } else {
                writeListener.handleDataWriteFailure( error );
            }
      }
   }

   /**
    * Only the data listener is told. A failure is reported as a retrieval failure, and a write
    * listener alone gets no call here.
    */
   public synchronized void finishDelete(Exception error) {
      this.error = error;
      this.complete = true;
      if(listener != null) {
         if (this.error == null) {
            listener.handleDataDeleted();
         } else {
            listener.handleDataRetrievalFailure( error );
         }
      }
   }
      
   public synchronized void finishCancel(Exception error) {
      this.error = error;
      this.complete = true;
      if(listener != null) {
         // No error, or a PenCommandException with code 0x01 (the user abort that
         // Response.getError builds), counts as a cancel; any other error is a failure.
         if (this.error == null || (this.error instanceof PenCommandException && ((PenCommandException)this.error).getCode() == 0x01)) {
            listener.handleDataRetrievalCancelled();
         } else {
            listener.handleDataRetrievalFailure( error );
         }
      } else if( writeListener != null ){
         if (this.error == null || (this.error instanceof PenCommandException && ((PenCommandException)this.error).getCode() == 0x01)) {
             writeListener.handleDataWriteCancelled();
         } else {
             writeListener.handleDataWriteFailure( error );
         }
      }
   }
 
   @Override
   public synchronized void addDataListener(IPenDataListener listener) {
      // Replaces any earlier data listener. Because the data listener takes precedence in the
      // finish methods, setting it silences a write listener.
      this.listener = listener;
      if(complete) {
         if (this.error == null) {
            listener.handleDataRetrieved();
         } else {
            listener.handleDataRetrievalFailure( error );
         }
      }
   }

   @Override
   public synchronized void addDataWriteListener(IPenDataWriteListener listener) {
      this.writeListener = listener;
      if(complete) {
         if (this.error == null) {
            listener.handleDataWritten();
         } else {
            listener.handleDataWriteFailure( error );
         }
      }
   }

   public PenInputStream getStream() {
      return stream;
   }

   @Override
   public void deleteData() throws IOException, NotSupportedException {
      if (connection != null) {
         // Uses the same file name as the strokes commands in Command.
         connection.deleteStrokes("strokes.stf2");
      }
   }
 
   @Override
   public void cancelDataRetrieval() throws IOException, NotSupportedException {
      if (connection != null) {
         connection.cancelOperation();
      }
   }

   @Override
   public void cancelDataWrite() throws IOException,
               NotSupportedException {
      if (connection != null) {
         connection.cancelOperation();
      }
   }

   @Override
   public String getName() {
      return name;
   }

   @Override
   public long getPenId() {
      return penId;
   }
 
   @Override
   public String getPenSerial() {
      // PenSerial throws NumberFormatException when the upper 32 bits are not 1 to 26999 or the
      // lower 32 bits are not 1 to 728999999, so a penId never set (0) throws here.
      return new PenSerial(penId).toString();
   }
 
   @Override
   public boolean getEncryptionOn() {
      return encryptionOn;
   }

}
