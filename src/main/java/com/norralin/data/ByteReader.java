/*
 * Decodes big-endian numbers from a byte array at an offset, and loads a native library on class
 * initialisation.
 */
package com.norralin.data;

public final class ByteReader {	
	static {
		System.loadLibrary("nature");
	}

	public static final int readInt(byte[] data, int index) {
		// The byte at index is most significant, so bytes 00 00 01 02 give 258.
		return (data[index + 3] & 0xFF) | ((data[index + 2] & 0xFF) << 8) | ((data[index + 1] & 0xFF) << 16) | (data[index] << 24);
	}
	
	public static final short readShort(byte[] data, int index) {
		return (short) ((data[index] << 8) | (data[index + 1] & 0xFF));
	}
	
	public static final float readFloat(byte[] data, int index) {
		return Float.intBitsToFloat(readInt(data, index));
	}
}
