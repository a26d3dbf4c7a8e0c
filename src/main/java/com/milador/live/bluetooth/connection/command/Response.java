/*
 * Holds a pen reply's command code, flags and data. getError turns the first data byte into a
 * PenCommandException for every command code except 0x00, 0x01, 0x02, 0x05 and 0x07; for those it
 * returns null.
 */
package com.milador.live.bluetooth.connection.command;

import java.nio.ByteBuffer;

public class Response extends Command {

   private int command;

   private int flags;

   private byte[] data;

   public Response(int command, int flags) {
      this.command = command;
      this.flags = flags;
   }

   public int getCommand() {
      return command;
   }

   public int getFlags() {
      return flags;
   }

   public void setData(byte[] data) {
      this.data = data;
   }

   public byte[] getData() {
      return data;
   }

   /**
    * Gets an exception representing the error code returned by the pen, if applicable.
    */
   public Exception getError() {
      PenCommandException err = null;

      // For the other command codes, data must be set and hold at least one byte. ByteBuffer.wrap
      // throws NullPointerException on null, and get throws BufferUnderflowException on an empty
      // array.
      if (command != 0x00 && command != 0x01 && command != 0x02
                  && command != 0x05 && command != 0x07) {
         ByteBuffer bb = ByteBuffer.wrap(data);
         // Masking with 0xff reads the status as unsigned, so byte 0xFF is 255 and falls to
         // default rather than being -1.
         switch (bb.get() & 0xff) {
         case 0x00: // PEN_OK
            break;
         case 0x01: // USER_ABORT
            // Only this case stores a code; the others leave it 0, which is how
            // PenData.finishCancel tells a user abort from a real failure.
            err = new PenCommandException("User aborted", 0x01);
            break;
         case 0x02: // GENERIC_ERROR
            err = new PenCommandException("Generic error");
            break;
         case 0x03: // UNKNOWN_CMD
            err = new PenCommandException("Unknown command");
            break;
         case 0x04: // OBJECT_NOT_FOUND
            err = new PenCommandException("Object not found");
            break;
         case 0x05: // MEMORY_FULL
            err = new PenCommandException("Memory full");
            break;
         case 0x06: // BATTERY_LOW
            err = new PenCommandException("Battery low");
            break;
         case 0x07: // IN_PROGRESS
            err = new PenCommandException("In progress");
            break;
         case 0x08: // NOT_PERMITTED
            err = new PenCommandException("Not permitted");
            break;
         case 0x09: // OBJECT_REFUSED
            err = new PenCommandException("Object refused");
            break;
         // Any status from 0x0A to 0xFF ends up here.
         default:
            err = new PenCommandException("Unknown");
            break;
         }
      }
      return err;
   }

}
