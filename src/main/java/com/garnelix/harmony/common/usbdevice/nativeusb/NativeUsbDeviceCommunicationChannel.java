/*
 * Represents one native I/O pipe of a device. Construction attaches the pipe token natively and
 * builds input and output streams over it. open and close call the native open and close, and
 * report sizes come from native code. finishCommunication tears the pipe down and removes the
 * channel from its device, which invalidates the device once no pipe is left.
 */
package com.garnelix.harmony.common.usbdevice.nativeusb;

import com.garnelix.harmony.common.usbdevice.IUsbDevice;
import com.garnelix.harmony.common.usbdevice.IUsbDeviceCommunicationChannel;
import com.garnelix.harmony.common.usbdevice.IUsbDeviceToken;
import com.garnelix.harmony.common.usbdevice.NumberToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class NativeUsbDeviceCommunicationChannel implements IUsbDeviceCommunicationChannel {

    private static final Logger LOGGER =
            Logger.getLogger(NativeUsbDeviceCommunicationChannel.class);

    private int m_UsbToken;
    private int m_Token;
    private IUsbDevice m_UsbDevice;
    private boolean m_Valid;
    private boolean m_IsOpen;
    private InputStream m_InputStream;
    private OutputStream m_OutputStream;

    NativeUsbDeviceCommunicationChannel(IUsbDevice usbDevice, int i_UsbToken,
            int i_IoToken) {

        m_UsbDevice = usbDevice;
        m_UsbToken = i_UsbToken;
        m_Token = i_IoToken;

        nativeAttach(m_Token);
        m_Valid = true;
        // The streams receive the token value now, so zeroing m_Token later does not change what
        // they hold.
        m_InputStream = new NativeUsbInputStream(this, m_Token);
        m_OutputStream = new NativeUsbOutputStream(this, m_Token);
    }

    public IUsbDeviceToken getToken() {
        return new NumberToken(m_Token);
    }

    public synchronized void finishCommunication() {
        // Marked invalid first, so isValid already reports false while the teardown below runs.
        m_Valid = false;
        try {
            // A failed close is ignored, so detaching and removal still happen.
            close();
        } catch (IOException e) {
        }

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
        }
        nativeDetach(m_Token);
        // After the detach, getToken returns token 0.
        m_Token = 0;

        m_UsbDevice.removeCommunicationChannel(this);
    }

    public synchronized void open() throws IOException {
        try {
            nativeOpen();
            m_IsOpen = true;
        } catch (IOException e) {
            m_IsOpen = false;
            throw e;
        }
    }

    public synchronized void close() throws IOException {
        // If nativeClose throws, m_IsOpen keeps its old value.
        nativeClose();
        m_IsOpen = false;
    }

    public boolean isValid() {
        return (m_Valid && m_UsbDevice.isValid());
    }

    public boolean isOpen() {
        return m_IsOpen;
    }

    public boolean isHidInterface() {
        return true;
    }

    public int getHidInputReportSize() {
        return nativeGetInputPacketSize();
    }

    public int getHidOutputReportSize() {
        return nativeGetOutputPacketSize();
    }

    public InputStream getInputStream() {
        return m_InputStream;
    }

    public OutputStream getOutputStream() {
        return m_OutputStream;
    }

    public synchronized native void nativeAttach(int i_IoToken);

    public synchronized native void nativeDetach(int i_IoToken);

    public synchronized native void nativeOpen() throws IOException;

    public synchronized native void nativeClose() throws IOException;

    public synchronized native int nativeGetInputPacketSize();

    public synchronized native int nativeGetOutputPacketSize();
}
