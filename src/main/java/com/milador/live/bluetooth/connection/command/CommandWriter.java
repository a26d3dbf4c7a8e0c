package com.milador.live.bluetooth.connection.command;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Single writer thread. It sends one queued message, then waits for signalReady before sending the
 * next, so the pen paces the traffic. ready starts false, so nothing is sent until the first
 * signalReady.
 */
public class CommandWriter implements Runnable {

   private Vector<Message> queue = new Vector<Message>();

   private OutputStream output;

   private boolean stopped;

   private boolean ready;

   private Message current;

   CommandWriter(OutputStream output) {
      this.output = output;
      // run() holds the monitor except while waiting, so enqueue calls block while a write is in
      // progress.
      new Thread(this).start();
   }

   /**
    * Add a command to the queue.
    */
   public synchronized void enqueue(Command.CommandType type,byte cmd,byte[] data) {
      queue.add(new Message(type, cmd, data));
      this.notify();
   }

   /**
    * Add a named command with extra data to the queue.
    */
   public synchronized void enqueueWithData(Command.CommandType type,String name,byte cmd,byte[] data,byte[] dataName) {
      Message message = new Message(type, cmd, data,dataName);
      message.setName(name);
      queue.add(message);
      this.notify();
   }
   
   /**
    * Add a named command as first in queue
    */
   public synchronized void enqueueFirst(Command.CommandType type,String name,byte cmd,byte[] data) {
      Message message = new Message(type, cmd, data);
      message.setName(name);
      queue.insertElementAt(message , 0);
      this.notify();
   }

   /**
    * Signal that the worker should stop.
    */
   public synchronized void stop() {
      this.stopped = true;
      this.notify();
   }

   /**
    * Signal that the receiving end is ready to receive another command.
    */
   public synchronized void signalReady() {
      this.ready = true;
      this.notify();
   }

   public Message getCurrent() {
      return current;
   }

   @Override
   public synchronized void run() {
      while (true) {
         /*
          * Wait until we have at least one command in queue, and receiver ready.
          */
         while ((queue.isEmpty() || !ready) && !stopped) {
            try {
               this.wait();
            } catch (Exception e) {
            }
         }
         if (stopped) {
            return;
         }
         // Cleared before writing so one signalReady lets exactly one message through.
         this.ready = false;

         try {
            // The message is removed before the write, so after an IOException it is not sent
            // again.
            current = queue.remove(0);
            output.write(current.getPayload());
            output.flush();
         } catch (IOException e) {
         }
      }
   }
}
