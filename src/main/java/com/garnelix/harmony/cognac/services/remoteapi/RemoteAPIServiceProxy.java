/*
 * Sends raw command bytes to the device over the TCP sender and forwards incoming packets, as raw
 * bytes, to a registered receiver. executeCommand wraps the caller's bytes in a Packet and sends
 * it. attemptToHandlePacket claims a packet only while a ServiceManager among the parents reports
 * API mode and a receiver is set; otherwise it returns false.
 */
package com.garnelix.harmony.cognac.services.remoteapi;

import com.garnelix.harmony.cognac.commands.Packet;
import com.garnelix.harmony.cognac.services.AbstractTcpService;
import com.garnelix.harmony.common.device.protocol.usblan.ITcpSender;
import com.garnelix.harmony.common.device.services.remoteapi.IRemoteAPIReceiver;
import com.garnelix.harmony.common.device.services.remoteapi.IRemoteAPISender;
import com.garnelix.harmony.common.services.ServiceManager;
import com.garnelix.harmony.util.ByteUtil;

import java.util.Iterator;

import org.apache.log4j.Logger;

public class RemoteAPIServiceProxy extends AbstractTcpService implements IRemoteAPISender {
    private static final Logger m_logger;
    IRemoteAPIReceiver m_Receiver;

    public void executeCommand(byte[] i_data) {
        sendPacket(new Packet(i_data));
        m_logger.debug("Packet sent: " + ByteUtil.getHexStringFromBytes(i_data, " "));
    }

    /**
     * There is no filtering by service or command id. In API mode with a receiver, every packet
     * offered is claimed, and its bytes are also printed to standard output.
     */
    public boolean attemptToHandlePacket(Packet i_data) {
        if (isInAPIMode() && m_Receiver != null) {
            byte[] data = i_data.getRawBytes();
            System.out.println("/API OK 00: " + ByteUtil.getHexStringFromBytes(data, " "));
            m_Receiver.onResponseReceived(data);
            return true;
        }
        return false;
    }

    public void setReceiver(IRemoteAPIReceiver i_receiver) {
        m_Receiver = i_receiver;
    }

    /**
     * Only the first ServiceManager found among the parents is consulted. With none, the result is
     * false.
     */
    public boolean isInAPIMode() {
        Iterator it = getParents().iterator();
        while (it.hasNext()) {
            Object obj = it.next();
            if (obj instanceof ServiceManager) {
                ServiceManager manager = (ServiceManager) obj;
                return manager.isAPIMode();
            }
        }
        return false;
    }

    public int getVersion() {
        return 0;
    }

    public RemoteAPIServiceProxy(ITcpSender i_tcpSender) {
        super(i_tcpSender);
        // Starting with no receiver means every packet is declined until setReceiver is called.
        this.m_Receiver = null;
    }

    static {
        m_logger = Logger.getLogger(RemoteAPIServiceProxy.class);
    }
}
