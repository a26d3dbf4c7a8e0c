/*
 * An IOException that carries a pen status text, returned by toString, and a status code that
 * stays 0 unless the two-argument constructor sets it.
 */
package com.milador.live.bluetooth.connection.command;

import java.io.IOException;

public class PenCommandException extends IOException {

   private int code;

   private String message;

   private static final long serialVersionUID = 1L;

   public PenCommandException(String message) {
      this.message = message;
   }

   /**
    * An error with the pen's status code, e.g. 0x01 for USER_ABORT.
    */
   public PenCommandException(String message, int code) {
      this(message);
      this.code = code;
   }

   @Override
   public String toString() {
      return message;
   }

   public int getCode() {
      return code;
   }
}
