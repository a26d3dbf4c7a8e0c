/*
 * Builds a byte packet in memory with chained calls, writing values big-endian through a
 * DataOutputStream over a ByteArrayOutputStream. toByteArray returns everything written so far and
 * keeps it, so a later call returns those bytes again plus anything added since.
 */
package com.milador.live.bluetooth.connection;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public class PacketBuilder {

   private ByteArrayOutputStream bos;

   private DataOutputStream dos;

   public PacketBuilder() {
      bos = new ByteArrayOutputStream();
      dos = new DataOutputStream(bos);
   }

   public PacketBuilder writeByte(byte b) {
      try {
         dos.writeByte(b);
      } catch (Exception e) {
      }
      return this;
   }

   /**
    * Only the low 16 bits are written, high byte first: 300 becomes 0x01 0x2C, and 65536 becomes
    * 0x00 0x00.
    */
   public PacketBuilder writeShort(int b) {
      try {
         dos.writeShort(b);
      } catch (Exception e) {
      }
      return this;
   }

   public PacketBuilder writeBytes(byte[] data) {
      try {
         dos.write(data);
      } catch (Exception e) {
      }
      return this;
   }

   /**
    * A range outside data throws IndexOutOfBoundsException inside the write; it is swallowed and
    * nothing is added.
    */
   public PacketBuilder writeBytesRange(byte[] data, int offset, int length) {
      try {
         dos.write(data, offset, length);
      } catch (Exception e) {
      }
      return this;
   }

   public byte[] toByteArray() {
      byte[] result = null;
      try {
         dos.flush();
         bos.flush();
         result = bos.toByteArray();
      } catch (Exception e) {
      }
      return result;
   }

}
