/*
 * An OutputStream whose three write overloads are all native, so every byte is handled outside
 * Java; the constructor only stores a lock object and an integer token.
 */
package com.garnelix.harmony.common.usbdevice.nativeusb;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A citizen class for UsbOutputStream wrapper
 */
public class NativeUsbOutputStream extends OutputStream {
    private Object m_Lock;
    private int m_Token;

    // Constructors
    public NativeUsbOutputStream(Object i_Lock, int i_Token){
        m_Lock = i_Lock;
        m_Token = i_Token;
    }

    // Instance methods native methods
    public native void write(int b) throws IOException;
    public native void write(byte[] b) throws IOException;
    public native void write(byte[] b, int off, int len) throws IOException;
}
