/*
 * An InputStream whose reads are all native methods; the Java side only keeps the lock object and
 * int token passed to the constructor.
 */
package com.garnelix.harmony.common.usbdevice.nativeusb;

import java.io.IOException;
import java.io.InputStream;

/**
 * A citizen class for UsbInputStream wrapper
 */
public class NativeUsbInputStream extends InputStream {
    private Object m_Lock;
    private int m_Token;

    // Constructors
    public NativeUsbInputStream(Object i_Lock, int i_Token){
        m_Lock = i_Lock;
        m_Token = i_Token;
    }

    // Instance methods native methods
    public native int read() throws IOException;
    /**
     * Overriding both array reads keeps InputStream's default byte-by-byte loop over read() from
     * being used.
     */
    public native int read(byte[] b) throws IOException;
    public native int read(byte[] b, int off, int len) throws IOException;
}
