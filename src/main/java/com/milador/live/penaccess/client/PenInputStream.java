/*
 * Buffers data received from a pen as a list of byte-array packages and reads them back in order
 * as one continuous stream. addPackage appends data, and read walks a package index plus a byte
 * offset within it. The reported size is a separate counter: addPackage and setDataSize set it,
 * and reading never lowers it. reset rewinds to the first byte so the same content can be read
 * again.
 */
package com.milador.live.penaccess.client;

import java.io.InputStream;
import java.util.Vector;

public class PenInputStream extends InputStream {

    /**
     * Packages in arrival order; _bufferPtr is the index of the current package and _bytePtr the
     * offset inside it.
     */
    private Vector<byte[]> _arrays = new Vector<byte[]>();
    private int _bufferPtr;
    private int _bytePtr;
    /**
     * Total size as reported by available(); it only changes through addPackage and setDataSize,
     * never by reading.
     */
    private int _available;

    public void addPackage(byte[] data) {
        _arrays.add(data);
        _available += data.length;
    }
    
    /**
     * Raises the reported size by packetSize without storing any bytes.
     */
    public void addPackage(int packetSize) {
    	_available += packetSize;
    }
    
    public byte[] getCommand() {
    	return null;
    }
    
 
    public void setDataSize(int size) {
    	_available = size;
    }

    public int available() {
        return _available;
    }

    /**
     * Reads available() bytes starting at the current read position, so calling it after some
     * reads, or a second time, starts further along.
     */
    public byte[] toArray() {
        byte[] result = new byte[available()];
        for (int i=0;i < result.length;i++) {
            result[i] = (byte)read();
        }
        return result;
    }

    /**
     * Same as toArray but one byte shorter than available().
     */
    public byte[] toJSONArray() {
        byte[] result = new byte[available()-1];
        for (int i=0;i < result.length;i++) {
            result[i] = (byte)read();
        }
        return result;
    }


    /**
     * Moves to the next package when the current one is used up, so empty packages are skipped.
     * With packages of 2 and 3 bytes, calls 1 to 5 return those bytes in order and call 6 returns
     * -1.
     */
    public int read() {
        if (_bufferPtr < _arrays.size()) {
            byte[] array = _arrays.elementAt(_bufferPtr);
            if (_bytePtr < array.length) {
                return array[_bytePtr++] & 0xff;
            } else {
                _bufferPtr++;
                _bytePtr = 0;
                return read();
            }
        }
        return -1;
    }

    /**
     * Returns -1 once every stored byte has been read.
     */
    public int read(byte[] buffer) {
        int counter = 0, value;
        int maxBytes = available();
        // Stops at whichever comes first: the buffer is full, available() bytes have been copied,
        // or the packages are used up.
        while ((counter < buffer.length) && (counter < maxBytes) && (value = this.read()) != -1) {
            buffer[counter++] = (byte)value;
        }
        return (counter == 0 && buffer.length > 0) ? -1 : counter;
    }

    public int read(byte[] buffer, int start, int length) {
        int i, value;
        for (i=0;i < length && (value = this.read()) != -1;i++) {
            buffer[i + start] = (byte)value;
        }
        // Fills buffer from index start and returns the count copied, or -1 when nothing was read
        // and length was positive.
        return (i == 0 && length > 0) ? -1 : i;
    }

    public void close() {
    }

    /**
     * Rewinds to the first byte of the first package; the packages and the reported size are kept.
     */
    public void reset() {
        _bufferPtr = 0;
        _bytePtr = 0;
    }
}
