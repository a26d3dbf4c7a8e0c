package com.milador.live.bluetooth.connection;

import android.graphics.Typeface;

import com.milador.live.penaccess.client.IPenAccessListener;
import com.milador.live.penaccess.client.SetPenDisconnectTimeListener;
import com.milador.live.penaccess.client.SetPenNameListener;
import com.milador.live.penaccess.client.SetPenNotifyMemThrshldListener;
import com.milador.live.penaccess.client.SetPenTimeListener;
import com.milador.live.penaccess.client.UpdatePenFirmwareListener;
import com.milador.live.penaccess.common.NotSupportedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Pen protocol over a pair of streams. ConnectionWorker calls connect once per accepted link, on
 * its accept thread. When connect returns or throws, the worker closes both streams and the link,
 * so the other operations only apply while connect is running.
 */
public interface PenConnection {

   /**
    * Connects the pen using the given streams.
    */
   public void connect(IPenAccessListener listener, InputStream streamPen,
               OutputStream streamComputer);

   /**
    * Asks the pen for its info
    */
   public void getInfo() throws IOException, NotSupportedException;

   /**
    * Cancels the ongoing operation.
    */
   public void cancelOperation() throws IOException,
               NotSupportedException;

   /**
    * Asks the pen for its settings
    */
   public void getSettings() throws IOException, NotSupportedException;

   /**
    * Asks the pen for its status
    */
   public void getStatus() throws IOException, NotSupportedException;

   /**
    * Delete data from the pen
    * 
    * @param fileName
    *            the name of the file to delete
    */
   public void deleteStrokes(String fileName) throws IOException,
               NotSupportedException;

   /**
    * Sets the pen name
    */
   public void setPenName(String name, Typeface font,
               SetPenNameListener listener) throws NotSupportedException,
               IOException;

   /**
    * Sets the pens time (in UTC).
    */
   public void setPenTime(long value, SetPenTimeListener listener)
               throws NotSupportedException, IOException;

   /**
    * Sets the amount of time before pen disconnects automatically
    */
   public void setDisconnectTime(int value,
               SetPenDisconnectTimeListener listener) throws NotSupportedException,
               IOException;

   /**
    * Sets the pen's memory notification threshold.
    */
   public void setNotifyMemThreshold(int value,
               SetPenNotifyMemThrshldListener listener) throws NotSupportedException,
               IOException;

   /**
    * Performs a firmware upgrade of the pen, using the given file.
    * 
    * @param fw
    *            the firmware file
    */
   public void updateFirmware(byte[] fw, UpdatePenFirmwareListener listener)
               throws NotSupportedException, IOException;

   public void reset();
}
