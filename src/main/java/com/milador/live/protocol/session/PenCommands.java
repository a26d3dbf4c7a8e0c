package com.milador.live.protocol.session;

import com.milador.live.bluetooth.connection.PacketBuilder;

/**
 * Class that contains the replies to
 * the pen's OBEX packets as byte arrays
 * created using the PacketBuilder class.
 * 
 *
 */
public class PenCommands {
    /**
     * The 16-bit value after the first byte is the length of the whole packet, header included: 1
     * + 2 + 1 + 1 + 2 = 7 here.
     */
    public static final byte[] connectSuccess = new PacketBuilder()
	.writeByte((byte)0xa0)
	.writeShort(7)
	.writeByte((byte)0x10)
	.writeByte((byte)0x00)
	.writeShort(0x0100)
	.toByteArray();
    
    public static final byte[] disconnectSuccess = new PacketBuilder()
        .writeByte((byte)0xa0)
        .writeShort(3)
        .toByteArray();
    
    public static final byte[] putContinue = new PacketBuilder()
	.writeByte((byte)0x90)
	.writeShort(3)
	.toByteArray();
    
    public static final byte[] putSuccess = new PacketBuilder()
        .writeByte((byte)0xa0)
        .writeShort(3)
        .toByteArray();
    
}
