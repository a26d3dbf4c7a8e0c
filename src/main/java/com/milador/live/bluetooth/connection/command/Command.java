package com.milador.live.bluetooth.connection.command;

import com.milador.live.bluetooth.connection.PacketBuilder;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

public class Command {

	public enum CommandType{GetStrokes ,DeleteStrokes,GetStatus,GetSettings,GetInfo,PutFwBin,PutDisplayBin,PutPenName,PutPenTime,PutDisconnectTime,PutNotifyMemThrshld};

	private static final byte[] MAGIC_BYTES = { (byte) 0xfa, (byte) 0x57, (byte) 0x5a, (byte) 0xab };

	/**
	 * The four magic bytes follow three fixed bytes, seven bytes in all.
	 */
	public static final byte[] HELLO_HEADER = new byte[] { (byte) 0x00, (byte) 0x00, (byte) 0x04, MAGIC_BYTES[0],
		MAGIC_BYTES[1], MAGIC_BYTES[2], MAGIC_BYTES[3] };

	public static final byte[] ACK_PREFIX = new byte[] { (byte) 0x06, (byte) 0x00, (byte) 0x01, (byte) 0x00 };

	public static final byte[] PUT_PREFIX = new byte[] { (byte) 0x06, (byte) 0x00, (byte) 0x01, (byte) 0x01 };

	public static final byte[] MODE_PREFIX = new byte[] { (byte) 0x08, (byte) 0x00, (byte) 0x01, (byte) 0x00 };

	public static final byte[] QUERY_PREFIX = new byte[] { (byte) 0x04, (byte) 0x00, (byte) 0x01, (byte) 0x00 };

	public static final byte[] getStrokesCommand() {
		return buildFileCommand("strokes.stf2", (byte)0x00);
	}

	public static final byte[] getStatusCommand() {
		return buildFileCommand("status.json", (byte)0x00);
	}

	public static final byte[] getSettingsCommand() {
		return buildFileCommand("settings.json", (byte)0x00);
	}

	public static final byte[] getInfoCommand() {
		return buildFileCommand("info.json", (byte)0x00);
	}

	public static final byte[] getDeleteStrokesCommand() {
		return buildFileCommand("strokes.stf2", (byte)0x02);
	}

	public static final byte[] putPenNameCommand(String name){
		byte[] result=null;
		try{
			// The value goes into the JSON text as a quoted, escaped string. Every Java platform
			// supports UTF-8, so result is not null in practice.
			result=StringReplacer.replace("{\"name\":@}", "@", JSONObject.quote(name+"")).getBytes("UTF-8");
		}catch(UnsupportedEncodingException uee){
		}
		return result;
	}

	public static final byte[] putPenTimeCommand(long time){
		byte[] result=null;
		try{
			result=StringReplacer.replace("{\"time\":@}", "@", time+"").getBytes("UTF-8");
		}catch(UnsupportedEncodingException uee){
		}
		return result;
	}

	public static final byte[] putDisconnectTimeCommand(int time){
		byte[] result=null;
		try{
			result=StringReplacer.replace("{\"disconnectTime\":@}", "@", time+"").getBytes("UTF-8");
		}catch(UnsupportedEncodingException uee){
		}
		return result;
	}

	public static final byte[] putNotifyMemThresholdCommand(int thrshld){
		byte[] result=null;
		try{
			result=StringReplacer.replace("{\"notifyMemThrshld\":@}", "@", thrshld+"").getBytes("UTF-8");
		}catch(UnsupportedEncodingException uee){
		}
		return result;
	}

	public static final byte[] putFileCommand(String name){
		return buildFileCommand(name, (byte)0x01);
	}

	public static final byte[] dataChunkCommand(byte[] payload, int start, int length){
		// Chunk layout: 0x05, a 16-bit big-endian length, then the bytes. Lengths up to 65535
		// encode correctly, e.g. 512 gives 05 02 00 and then 512 bytes.
		return new PacketBuilder().writeByte((byte)0x05).writeShort(length).writeBytesRange(payload, start, length).toByteArray();
	}

	private static final byte[] buildFileCommand(String name, byte recordType){
		byte[] fn=null;
		try{
			fn=name.getBytes("UTF-8");
		}catch(Exception e){
		}
		// Layout: 0x02, a 16-bit length, the record type, the UTF-8 name and 0x00. The length
		// counts the name plus the type and terminator bytes. For "info.json" (9 bytes) the length
		// is 11 and the packet is 14 bytes. Record type 0x00 is used to get, 0x01 to put
		// and 0x02 to delete.
		return new PacketBuilder().writeByte((byte)0x02).writeShort(fn.length+1+1).writeByte(recordType).writeBytes(fn).writeByte((byte)0x00).toByteArray();
	}
}
