/*
 * Holds one queued command: its type, a code byte, the payload bytes to send, an optional name,
 * and an optional zero-terminated copy of extra bytes. matchesType compares the type by identity.
 */
package com.milador.live.bluetooth.connection.command;

public class Message {

   private Command.CommandType type;

   public Command.CommandType getType() {
      return type;
   }

   private byte code;

   private byte[] payload;

   private String name;

   private byte[] terminatedPayload;

   public Message(Command.CommandType type, byte code, byte[] payload) {
      // Passing null leaves terminatedPayload null.
      this(type, code, payload, null);
   }

   public Message(Command.CommandType type, byte code, byte[] payload,
               byte[] terminatedPayload) {
      this.type = type;
      this.code = code;
      this.payload = payload;
      if (terminatedPayload != null) {
         // we add room for zero-termination
         this.terminatedPayload = new byte[terminatedPayload.length + 1];
         System.arraycopy(terminatedPayload, 0, this.terminatedPayload, 0,
                     terminatedPayload.length);
         // zero-terminate
         this.terminatedPayload[terminatedPayload.length] = 0;
      }
   }

   public void setName(String name) {
      this.name = name;
   }

   public byte getCode() {
      return code;
   }

   public byte[] getPayload() {
      return payload;
   }

   public String getName() {
      return name;
   }

   public byte[] getTerminatedPayload() {
      return terminatedPayload;
   }

   public boolean matchesType(Command.CommandType type) {
      return this.type == type;
   }
}
