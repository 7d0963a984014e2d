package com.calvibex.cmd;

public class Coding {

    /**
     * Reads an unsigned 16-bit value, high byte first.
     */
    public static int read2Byte(byte[] data, int offset) {
        // offset + 1 must lie inside data. Bytes 0x01 0xF4 give 500.
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }
}
