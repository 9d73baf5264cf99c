/*
 * Wraps one USB device held by a native library and identified by an integer token. Construction
 * attaches the token natively, then reads the IDs and path. It then asks the native side for I/O
 * pipe tokens, which come back through addCandidateIoPipeToken, and builds one channel per pipe.
 * Channels leave the set through removeCommunicationChannel. When the last one leaves, invalid
 * detaches the device and zeroes the token. The channel set and the methods that change it are
 * guarded by the object lock.
 */
package com.garnelix.harmony.common.usbdevice.nativeusb;

import com.garnelix.harmony.common.usbdevice.IUsbDevice;
import com.garnelix.harmony.common.usbdevice.IUsbDeviceCommunicationChannel;
import com.garnelix.harmony.common.usbdevice.IUsbDeviceToken;
import com.garnelix.harmony.common.usbdevice.NumberToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class NativeUsbDevice implements IUsbDevice {

    private static final Logger LOGGER = Logger.getLogger(NativeUsbDevice.class);

    /**
     * Set to 0 once the device is detached; invalid uses 0 to skip a second detach.
     */
    private int m_Token;
    private final int m_ProductId;
    private final int m_VendorId;
    private final int m_VersionNumber;
    private final String m_UsbDevicePath;

    /**
     * Synchronized because native code appends to it through addCandidateIoPipeToken.
     */
    private List m_CandidateIoPipeTokens =
            Collections.synchronizedList(new ArrayList());
    private Set m_TokensIoPipeSet = new HashSet();

    private boolean mValid = true;

    NativeUsbDevice(int i_TokenId) {
        m_Token = i_TokenId;
        nativeAttach(m_Token);
        // These getters take no token, so they read from the device attached just above.
        m_ProductId = nativeGetProductId();
        m_VendorId = nativeGetVendorId();
        m_VersionNumber = nativeGetVersionNumber();
        m_UsbDevicePath = nativeGetUsbDevicePath();

        updateIoPipe();
    }

    public IUsbDeviceToken getToken() {
        return new NumberToken(m_Token);
    }

    public synchronized void invalid() {
        // The channels are copied first because each finishCommunication removes its channel from
        // m_TokensIoPipeSet, through removeCommunicationChannel, while the loop runs.
        List i_com = new ArrayList();
        Set set = getCommunicationChannels();
        for (Iterator iterator = set.iterator(); iterator.hasNext();) {
            IUsbDeviceCommunicationChannel object =
                    (IUsbDeviceCommunicationChannel) iterator.next();
            i_com.add(object);
        }

        Iterator i = i_com.iterator();
        while (i.hasNext()) {
            IUsbDeviceCommunicationChannel c =
                    (IUsbDeviceCommunicationChannel) i.next();
            c.finishCommunication();
        }

        // Finishing the last channel re-enters invalid through removeCommunicationChannel. The
        // inner call detaches the device and zeroes the token, so the outer call skips this block.
        // The lock is reentrant, so these nested synchronized calls on the same thread do not
        // block.
        if (m_Token != 0) {
            m_TokensIoPipeSet.clear();
            nativeDetach(m_Token);
            mValid = false;
            m_Token = 0;
        }
    }

    public boolean isValid() {
        return mValid;
    }

    public int getUsbProductId() {
        return m_ProductId;
    }

    public int getUsbVendorId() {
        return m_VendorId;
    }

    public int getUsbVersionNumber() {
        return m_VersionNumber;
    }

    public String getUsbDevicePath() {
        return m_UsbDevicePath;
    }

    private void updateIoPipe() {
        List tokens = getCandidateIoPipeTokens();
        // Each channel's constructor attaches its pipe token natively, so the pipes are attached
        // here in list order.
        m_TokensIoPipeSet.clear();

        for (Iterator iter = tokens.iterator(); iter.hasNext();) {
            Integer ioPipeToken = (Integer) iter.next();
            IUsbDeviceCommunicationChannel communicationChannel =
                    new NativeUsbDeviceCommunicationChannel(this, m_Token,
                            ioPipeToken.intValue());
            m_TokensIoPipeSet.add(communicationChannel);
        }
    }

    // remove this channel; the device is invalidated once no channel is left
    public synchronized void removeCommunicationChannel(IUsbDeviceCommunicationChannel channel) {
        m_TokensIoPipeSet.remove(channel);
        if (m_TokensIoPipeSet.isEmpty()) {
            invalid();
        }
    }

    // the native call fills the list through addCandidateIoPipeToken
    protected synchronized List getCandidateIoPipeTokens() {
        // This holds only while the candidate list is filled once; nothing in this class clears
        // it.
        assert m_CandidateIoPipeTokens.size() == 0;
        nativeGetCandidateIoPipeTokens();
        LOGGER.info(new StringBuffer().append("Found candidates: ").append(m_CandidateIoPipeTokens.size()).toString());
        return m_CandidateIoPipeTokens;
    }

    public synchronized Set getCommunicationChannels() {
        return m_TokensIoPipeSet;
    }

    protected synchronized void addCandidateIoPipeToken(int i_Token) {
        m_CandidateIoPipeTokens.add(new Integer(i_Token));
    }

    private synchronized native void nativeGetCandidateIoPipeTokens();

    public synchronized native void nativeAttach(int i_TokenId);

    public synchronized native void nativeDetach(int i_TokenId);

    public synchronized native int nativeGetProductId();

    public synchronized native int nativeGetVendorId();

    public synchronized native int nativeGetVersionNumber();

    public synchronized native String nativeGetUsbDevicePath();

}
