/*
 * Splits a short into high and low bytes and joins two bytes back, masking off sign extension.
 */
package com.calvibex.blelibrary;

public class Conversion {

	public static short buildUint16(byte hi, byte lo) {
		return (short) (((hi & 0xFF) << 8) | (lo & 0xFF));
	}

	public static byte loUint16(short v) {
		return (byte) (v & 0xFF);
	}

	public static byte hiUint16(short v) {
		return (byte) ((v >> 8) & 0xFF);
	}
}
