/*
 * Value holder set only in its constructor. UpdateActivity builds it from two image addresses and
 * the imageA and imageB strings of version.json, then passes it as an intent extra, which
 * implementing Serializable allows.
 */
package com.calvibex.audio.system.utils;

import java.io.Serializable;

/**
 * Download addresses of both firmware slots and their MD5 sums.
 */
public class FwData implements Serializable {
    private String m_systemA;
    private String m_systemB;
    private String m_md5A;
    private String m_md5B;

    public FwData(String systemA, String systemB, String md5A, String md5B) {
        m_systemA = systemA;
        m_systemB = systemB;
        m_md5A = md5A;
        m_md5B = md5B;
    }

    public String getSystemA() {
        return m_systemA;
    }

    public String getSystemB() {
        return m_systemB;
    }

    public String getMd5A() {
        return m_md5A;
    }

    public String getMd5B() {
        return m_md5B;
    }
}
