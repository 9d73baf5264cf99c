/*
 * Finds remote devices reachable over the network and keeps a registry of them as USB devices,
 * announcing each connect and disconnect through the base class. The constructor starts a daemon
 * thread that calls refreshUSBList once a second. When the set of network interfaces changes, or a
 * hard refresh is asked for, every JmDNS instance is closed and createJmDNS builds new ones. On
 * macOS, devices come from JmDNS service events that RemoteServiceListener resolves; on Windows,
 * createJmDNS probes one fixed host and port over a plain socket. Both paths end in addUsbDevice,
 * which checks the supported-type list filled by refreshSuppportedUSBDevices; removeUsbDevice
 * undoes it.
 */
package com.garnelix.harmony.common.usbdevice.usblan;

import com.garnelix.harmony.common.usbdevice.AbstractUsbDeviceManager;
import com.garnelix.harmony.common.usbdevice.IUsbDevice;
import com.garnelix.harmony.common.usbdevice.UsbType;
import com.garnelix.harmony.util.ByteUtil;
import com.garnelix.harmony.util.OSUtil;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import org.apache.log4j.Logger;

public class UsbLanDeviceManager extends AbstractUsbDeviceManager {
    protected static final Logger LOGGER = Logger.getLogger(UsbLanDeviceManager.class);
    /**
     * Service type registered on each JmDNS and checked in every listener callback; events of any
     * other type are ignored.
     */
    protected static final String COGNAC_REMOTE_SERVICE_TYPE = "_remotesrv._tcp.local.";
    /**
     * Static, so it is shared by every manager instance; on macOS it holds one JmDNS per
     * non-loopback IPv4 address, and refreshUSBList empties and refills it.
     */
    private static List mJmDNSList = new ArrayList();
    /**
     * Static lock that RequestServiceRunnable holds, so only one service-info request runs at a
     * time across all threads.
     */
    private static Object m_Lock = new Object();
    /**
     * addUsbDevice drops any device whose vendor/product pair is not in this list, so nothing is
     * registered until refreshSuppportedUSBDevices fills it.
     */
    private List m_SupportUSBTypes = Collections.synchronizedList(new ArrayList());
    /**
     * Device name to device; the name is the key for both adding and removing.
     */
    private Map m_UsbDevices = new HashMap();
    /**
     * Keyed by the JmDNS interface IP, or the list index if that IP cannot be read, so
     * refreshUSBList can detach the right listener before closing.
     */
    private Map m_JmDNSListeners = new HashMap();
    /**
     * Hosts of registered devices; a second device at a host already present is ignored even under
     * a different name.
     */
    private Set m_UsbDevicesHost = new HashSet();
    /**
     * Interface set seen on the previous poll, compared on each soft refresh.
     */
    private Set m_NetworkInterfaces = new HashSet();
    // true means terminated.
    private boolean m_Terminate;

    public UsbLanDeviceManager() {
        Thread monitorServiceThread = new Thread(new MonitorServiceRunnable(), "USBLanMonitorThread");
        // Daemon, so the polling thread does not keep the JVM running.
        monitorServiceThread.setDaemon(true);
        monitorServiceThread.start();
    }

    @Override
    public void releaseUsbDevice(IUsbDevice usbDevice) {
        // Works only if the token string equals the name the device was stored under in
        // addUsbDevice; any other string removes nothing.
        removeUsbDevice(usbDevice.getToken().getString());
    }

    public static boolean initialize() {
        // Does no setup and always reports success.
        return true;
    }

    private void createJmDNS(int retry) throws IOException {
        LOGGER.debug("Creating JmDNS...");

        // retry is the number of socket attempts for each address on Windows; it is counted down
        // per address, so the starting value is kept here.
        int maxRetry = retry;
        Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces.hasMoreElements()) {
            NetworkInterface networkInterface = (NetworkInterface) interfaces.nextElement();
            LOGGER.debug("Testing network interface: " + networkInterface.getName());
            int addressSize = 0;

            Enumeration addresses = networkInterface.getInetAddresses();
            while (addresses.hasMoreElements()) {
                InetAddress address = (InetAddress) addresses.nextElement();
                LOGGER.debug("Testing Inet address: " + address.getHostAddress());

                // Skip 127.0.0.1; only IPv4 addresses are used
                if (!address.isLoopbackAddress() && address instanceof Inet4Address) {

                    if (OSUtil.isMacOsx()) {
                        try {
                            LOGGER.debug("Adding JmDNS: " + address.getHostAddress());
                            // A failure on one address is logged and skipped, so the other
                            // addresses still get instances.
                            JmDNS jmdns = new JmDNS(address);

                            jmdns.registerServiceType(COGNAC_REMOTE_SERVICE_TYPE);
                            mJmDNSList.add(jmdns);
                        } catch (IOException jmdnsException) {
                            LOGGER.error("Error adding JmDNS, ignore it: ", jmdnsException);
                        }
                    } else if (OSUtil.isWindowsOS()) {
                        // Reset for every address because the loop below counts it down to zero.
                        retry = maxRetry;
                        while (retry > 0) {
                            String host = "169.254.1.2";
                            int port = 3074;
                            Socket socket = null;
                            // Resolved outside the try, so an UnknownHostException here leaves
                            // createJmDNS and is caught in refreshUSBList.
                            InetAddress inetAddress = InetAddress.getByName(host);
                            try {
                                InetSocketAddress socketAddress = new InetSocketAddress(inetAddress,
                                                port);

                                socket = new Socket();
                                // Both the connect and the read wait 500 ms; a timeout is caught
                                // below as SocketTimeoutException and uses up one attempt.
                                socket.connect(socketAddress, 500);
                                socket.setSoTimeout(500);

                                byte Version = 2;
                                int Command = 0x61;
                                // Traced: Version 2 shifted left 4 gives 0x20; 0x61 has no bits in
                                // 0xF00, so the top nibble adds 0; LowCommand is 0x61, Format is
                                // 0x80 and Length is 0, so the request is the four bytes 0x20 0x61
                                // 0x80 0x00.
                                byte HighVersionAndCommand = (byte) (Version << 4
                                             | ((Command & 0xF00) >> 8));
                                byte LowCommand = (byte) (Command & 0xFF);
                                byte Format = (byte) (1 << 7);
                                byte Length = 0;
                                byte[] buf = new byte[] { HighVersionAndCommand, LowCommand, Format, Length };

                                socket.getOutputStream().write(buf, 0, buf.length);

                                byte[] headerBuffer = new byte[4];

                                // A read of -1 means the peer closed; nothing is registered, but
                                // the loop still ends at the break below.
                                int len = socket.getInputStream().read(headerBuffer);

                                if (len != -1) {
                                    // The mask 0x7F keeps the low seven bits of the third header
                                    // byte, so 0x01 and 0x81 both pass and 0x82 does not.
                                    if ((headerBuffer[2] & (byte) (~(1 << 7))) == 1) {

                                        byte[] buffer = new byte[23];
                                        len = socket.getInputStream().read(buffer);

                                        if (len != -1) {
                                            // Two-byte big-endian fields at offsets 1, 4, 7 and 18
                                            // of the 23-byte body.
                                            int vendorID = ByteUtil.getIntFromByteArray(buffer,
                                                        1, 2, ByteOrder.BIG_ENDIAN);
                                            int productID = ByteUtil.getIntFromByteArray(buffer,
                                                        4, 2, ByteOrder.BIG_ENDIAN);
                                            int versionNumber = ByteUtil.getIntFromByteArray(buffer,
                                                        7, 2, ByteOrder.BIG_ENDIAN);
                                            int skin = ByteUtil.getIntFromByteArray(buffer,
                                                        18, 2, ByteOrder.BIG_ENDIAN);

                                            String ID = inetAddress.getHostAddress();
                                            String name = new StringBuffer().append("Remote3_")
                                                        .append(ID).toString();

                                            // Packs the two values into one: versionNumber 3 and
                                            // skin 0x0105 give 0x0300 | 0x05 = 0x0305, because
                                            // only the low byte of each is kept.
                                            addUsbDevice(name, vendorID, productID,
                                                        ((versionNumber << 8) & 0xff00)
                                                                    | (skin & 0xff), ID, host, port);
                                        }
                                    }
                                }
                                // the exchange completed, stop retrying
                                break;
                            } catch (UnknownHostException uhe) {
                                LOGGER.error("Unknown Host: ", uhe);
                            } catch (SocketTimeoutException ste) {
                                LOGGER.debug(new StringBuffer().append("No device found (timeout). Retry remaining: ").append(retry).toString());
                            } catch (IOException ioe) {
                                LOGGER.error("Socket IO ERROR: ", ioe);
                            } finally {
                                try {
                                    socket.close();
                                } catch (IOException ioe) {
                                }
                            }
                            // Reached only after a caught exception, since a finished exchange
                            // breaks out first; each address gets at most maxRetry attempts.
                            retry--;
                        }
                    }
                }
                // Counts every address, skipped ones too, so the error below fires only for an
                // interface with no addresses at all.
                addressSize++;
            }
            if (addressSize == 0) {
                LOGGER.error(new StringBuffer().append("Network interface : ").append(networkInterface).append(" is missing address.").toString());
            }
        }

        LOGGER.debug("Adding listeners...");
        // i moves on only on success; a ConcurrentModificationException retries the same index
        // after one second, with no limit on retries.
        for (int i = 0; i < mJmDNSList.size();) {
            try {
                JmDNS jmDNS = (JmDNS) mJmDNSList.get(i);
                // Uses the same key rule as refreshUSBList, so the listener stored here can be
                // found again when the instance is closed.
                String hostIp = getJmDnsIp(jmDNS, String.valueOf(i));

                LOGGER.debug(new StringBuffer().append("Adding lisener for: ").append(hostIp).toString());
                RemoteServiceListener listener = new RemoteServiceListener(hostIp);

                m_JmDNSListeners.put(hostIp, listener);
                jmDNS.addServiceListener(COGNAC_REMOTE_SERVICE_TYPE, listener);
                i++;
            } catch (ConcurrentModificationException cme) {
                LOGGER.info("Concurrent exception in JmDNS due to cache setup.  Wait 1 second to the cache to complete.");
                try {
                    Thread.sleep(1000);
                } catch (Exception ex) {
                    // left blank intentionally
                }
            }
        }
    }

    @Override
    public synchronized Set getUsbDevices() {
        // Returns the valid devices; invalid ones are gathered first and removed after the loop,
        // because removing them while iterating the map's values would break the iterator.
        Set returnValue = new HashSet();
        Iterator it;
        ArrayList removedUsbDevices = new ArrayList();

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(new StringBuffer().append("Found USB LAN devices: ").append(m_UsbDevices.size()).toString());
        }
        it = m_UsbDevices.values().iterator();
        while (it.hasNext()) {
            IUsbDevice usbDevice = (IUsbDevice) it.next();

            if (usbDevice.isValid()) {
                returnValue.add(usbDevice);
            } else {
                removedUsbDevices.add(usbDevice);
            }
        }

        it = removedUsbDevices.iterator();
        while (it.hasNext()) {
            LOGGER.info("remove USB Device");
            IUsbDevice usbDevice = (IUsbDevice) it.next();

            // Fires the disconnect notice for each invalid device found.
            removeUsbDevice(usbDevice.getToken().getString());

        }
        return returnValue;
    }

    /**
     * A null value gives 0, a value starting with "0x" goes to ByteUtil, and anything else is read
     * as decimal ("12" gives 12); other text throws NumberFormatException, which serviceResolved
     * catches.
     */
    private static int parseInt(String value) {
        if (value == null) {
            return 0;
        }
        if (value.startsWith("0x")) {
            return ByteUtil.getIntFromHexString(value);
        } else {
            return Integer.parseInt(value);
        }
    }

    /**
     * Synchronized with removal, listing and refresh, so both maps change together; a duplicate
     * name or host is silently ignored.
     */
    protected synchronized void addUsbDevice(String name, int vendorId, int productId, int versionNumber, String localHostAddress, String host, int portNo) {
        IUsbDevice usbDevice;
        UsbType usbType = new UsbType(vendorId, productId);

        if (m_SupportUSBTypes.contains(usbType)) {
            if (!m_UsbDevices.containsKey(name) && !m_UsbDevicesHost.contains(host)) {
                LOGGER.info(new StringBuffer().append("Adding new USB LAN Device : ").append(name).append("; vendor: ").append(vendorId).append("; product:").append(productId).toString());
                usbDevice = new UsbLanDevice(name, vendorId, productId, versionNumber, localHostAddress, host, portNo);
                m_UsbDevices.put(name, usbDevice);
                m_UsbDevicesHost.add(host);
                // sending out notification
                this.fireUsbDeviceConnected(usbDevice);
            }
        } else {
            LOGGER.warn(new StringBuffer().append("Usb Device type [").append(usbType).append("] not supported. The number of supported USB types is:").append(m_SupportUSBTypes.size()).toString());
        }
    }

    protected synchronized void removeUsbDevice(String name) {
        LOGGER.info(new StringBuffer().append("Removing UDB LAN device: ").append(name).toString());

        // An unknown name removes nothing; only the log line is written.
        IUsbDevice usbDevice = (IUsbDevice) m_UsbDevices.remove(name);
        if (usbDevice != null) {
            // The cast holds because addUsbDevice stores only UsbLanDevice objects; the host is
            // freed before listeners are told of the disconnect and before the device is
            // invalidated.
            m_UsbDevicesHost.remove(((UsbLanDevice) usbDevice).getHost());
            this.fireUsbDevicedDisconnected(usbDevice);
            usbDevice.invalid();
        }
    }

    @Override
    public void refreshSuppportedUSBDevices(Collection usbTypes) {
        Iterator it;

        LOGGER.debug("Hard USB LAN device refresh requested...");
        // Only the type list is replaced; devices already in the map stay registered.
        this.clearUsbDevices();
        it = usbTypes.iterator();
        while (it.hasNext()) {
            UsbType usbType = (UsbType) it.next();

            this.addUSBDevice(usbType);
        }

        // recreate the JmDNS instances and rescan.
        this.refreshUSBList(true);
    }

    /**
     * One listener per JmDNS; m_id is appended to service names, so the same service seen on two
     * interfaces gets two names, though the host check in addUsbDevice keeps only the first.
     */
    private class RemoteServiceListener implements ServiceListener {
        private String m_id;

        public RemoteServiceListener(String id) {
            m_id = id;
        }

        public void serviceAdded(ServiceEvent event) {
            String name = event.getName();
            String type = event.getType();
            LOGGER.debug(new StringBuffer().append("JmDNS event: ").append(name).append(" -> ").append(m_id).toString());
            if (COGNAC_REMOTE_SERVICE_TYPE.equals(type)) {
                // The request runs on its own thread; its answer comes later through
                // serviceResolved.
                new Thread(new RequestServiceRunnable(name, type, event.getDNS()), "RequestServiceThread").start();
            }
        }

        public void serviceRemoved(ServiceEvent event) {
            String name = event.getName();

            LOGGER.debug(new StringBuffer().append("JmDNS event: ").append(name).append(" -> ").append(m_id).toString());
            if (COGNAC_REMOTE_SERVICE_TYPE.equals(event.getType())) {
                // Builds the key the same way serviceResolved does, so a removal matches the
                // device that was added.
                removeUsbDevice(new StringBuffer().append(name).append("_").append(m_id).toString());
            }
        }

        public void serviceResolved(ServiceEvent event) {
            String name = event.getName();
            LOGGER.debug(new StringBuffer().append("JmDNS event: ").append(name).append(" -> ").append(m_id).toString());
            if (COGNAC_REMOTE_SERVICE_TYPE.equals(event.getType())) {
                ServiceInfo info = event.getInfo();
                String host = info.getHostAddress();
                int port = info.getPort();

                try {
                    // Missing properties become 0 through parseInt; malformed numbers end in the
                    // NumberFormatException catch below, and no device is added.
                    String productId = info.getPropertyString("UsbProductId"); // Cognac remote advertise
                                                                               // "UsbProductId"
                    String vendorId = info.getPropertyString("UsbVendorId");
                    String versionNumber = info.getPropertyString("UsbVersionNumber");

                    // verify this is a simulator, only accept if it is from this machine.
                    boolean isValid = true;
                    String deviceType = info.getPropertyString("DeviceType");
                    // A simulator is accepted only when its address equals this machine's local
                    // host address; if that lookup fails, it is rejected.
                    if (deviceType != null && deviceType.equalsIgnoreCase("simulator")) {
                        try {
                            // make sure the device is from this computer
                            isValid = info.getInetAddress().equals(InetAddress.getLocalHost());
                            LOGGER.debug(new StringBuffer().append("Simulator device is from localhost = ").append(isValid).toString());
                        } catch (UnknownHostException uhe) {
                            isValid = false;
                        }
                    }

                    if (isValid) {
                        // The version is passed through as parsed, with no byte packing as in the
                        // Windows path.
                        addUsbDevice(new StringBuffer().append(name).append("_").append(m_id).toString(),
                                    parseInt(vendorId), parseInt(productId), parseInt(versionNumber), m_id, host, port);
                    }
                } catch (NumberFormatException nfe) {
                    LOGGER.error("Error adding USB device (ignore): ", nfe);
                }
            }
        }
    }

    private class RequestServiceRunnable implements Runnable {
        private String m_Name;
        private String m_Type;
        private JmDNS m_jmdns;

        RequestServiceRunnable(String name, String type, JmDNS jmdns) {
            m_Name = name;
            m_Type = type;
            m_jmdns = jmdns;
        }

        public void run() {
            // The static lock is held across all JmDNS instances and all managers.
            synchronized (m_Lock) {
                try {
                    if (m_jmdns != null) {
                        m_jmdns.requestServiceInfo(m_Type, m_Name);
                    }
                } catch (Throwable e) {
                    // Any failure is printed and the thread ends; the device is simply not
                    // resolved.
                    e.printStackTrace();
                }
            }
        }
    }

    private String getJmDnsIp(JmDNS jmdns, String defaultval) {
        // fall back to defaultval on any failure, e.g. when getInterface() returns null.
        String retval = defaultval;

        try {
            // A null interface throws here and is caught by the Throwable branch.
            retval = jmdns.getInterface().getHostAddress();
        } catch (IOException ioe) {
            LOGGER.debug(new StringBuffer().append("Error getting IP for an instance of JmDNS, use default value: ").append(defaultval).toString(), ioe);
        } catch (Throwable t) {
            LOGGER.debug(new StringBuffer().append("Error getting IP for an instance of JmDNS, use default value: ").append(defaultval).toString(), t);
        }
        return retval;
    }

    /**
     * add a supported USB type.
     */
    private void addUSBDevice(UsbType usbType) {
        // Private helper behind refreshSuppportedUSBDevices; the synchronized list makes each add
        // atomic.
        m_SupportUSBTypes.add(usbType);
    }

    /**
     * clear the list of supported USB types.
     */
    private void clearUsbDevices() {
        m_SupportUSBTypes.clear();
    }

    protected class MonitorServiceRunnable implements Runnable {

        public MonitorServiceRunnable() {
        }

        /**
         * Runs a soft refresh once a second until m_Terminate is set.
         */
        public void run() {
            while (!m_Terminate) {
                try {
                    refreshUSBList(false);
                } catch (IllegalStateException ise) {
                    LOGGER.error("USB LAN device Monitor thread to quit: ", ise);
                    // Only IllegalStateException stops the thread; any other exception is logged
                    // and polling goes on.
                    m_Terminate = true;
                } catch (Exception ex) {
                    // catch this exception and log it and no need to worry about it.
                    LOGGER.debug("Error monitoring USB LAN devices (continue): ", ex);
                } finally {
                    try {
                        // In finally, so even a failing pass waits one second before the next try.
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        // left blank intentionally
                    }
                }
            }
        }
    }

    /**
     * Synchronized on the manager, like add and remove, so a rebuild never overlaps device
     * changes; the addUsbDevice calls made inside createJmDNS re-enter the same lock.
     */
    protected synchronized void refreshUSBList(boolean hardRefresh) {
        // Default number of Windows socket attempts for each address.
        int retry = 2;
        boolean refreshInterface = false;

        if (hardRefresh) {
            refreshInterface = true;
        } else {
            // check for network interface changes on every poll.
            Set currNIs = new HashSet();
            try {
                Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
                while (interfaces.hasMoreElements()) {
                    NetworkInterface nI = (NetworkInterface) interfaces.nextElement();
                    currNIs.add(nI);
                }
                // A change in size forces a rebuild; with equal sizes, any interface not seen
                // before also forces one, which covers one interface being swapped for another.
                if (m_NetworkInterfaces.size() != currNIs.size()) {
                    refreshInterface = true;
                } else {
                    Iterator it = currNIs.iterator();
                    while (it.hasNext()) {
                        NetworkInterface nI = (NetworkInterface) it.next();
                        if (!m_NetworkInterfaces.contains(nI)) {
                            LOGGER.info(new StringBuffer().append("USBLanDeviceManager::  add new ").append(nI.getName()).toString());
                            refreshInterface = true;
                        }
                    }
                }
                // Growth in the interface count raises attempts to 10.
                if (m_NetworkInterfaces.size() < currNIs.size()) {
                    retry = 10;
                }
                // Saved on every poll, so the next comparison is against this one.
                m_NetworkInterfaces = currNIs;
            } catch (SocketException se) {
                LOGGER.error("Error detecting network interface, refresh anyway.", se);
                // If the interfaces cannot be listed, rebuild anyway.
                refreshInterface = true;
            }
        }
        if (refreshInterface) {
            LOGGER.debug("Refreshing network interface...");
            // Each listener is detached and each instance closed before the list is emptied, so no
            // old instance stays open or keeps sending events.
            for (int i = 0; i < mJmDNSList.size(); i++) {
                JmDNS jmDNS = (JmDNS) mJmDNSList.get(i);
                String hostIp = getJmDnsIp(jmDNS, String.valueOf(i));
                RemoteServiceListener listener = (RemoteServiceListener) m_JmDNSListeners.get(hostIp);

                if (listener != null) {
                    jmDNS.removeServiceListener(COGNAC_REMOTE_SERVICE_TYPE, listener);
                }
                jmDNS.close();
            }
            // clear out old ones.
            mJmDNSList.clear();
            m_JmDNSListeners.clear();
            // create new ones.
            try {
                // An IOException is only logged, and the list may be left partly filled until the
                // next rebuild.
                createJmDNS(retry);
            } catch (IOException ioe) {
                LOGGER.error("Error creating JmDNS, ignore error.", ioe);
            }
        }
    }
}
