/*
 * Public mutable pair: a byte array, null at first, and an int count from zero.
 */
package com.calvibex.audio.system.utils;

public class ResendData {
    public int m_sendCount = 0;
    public byte[] m_sendData = null;
}
