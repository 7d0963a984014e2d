package com.calvibex.audio.system.utils;

/**
 * OAD image header: version, length in 4-byte words, slot type and uid.
 */
public class ImgHdr {
    public short ver;
    /**
     * A 4096-byte image has len 1024.
     */
    public short len;
    public Character imgType;
    public byte[] uid = new byte[4];
}
