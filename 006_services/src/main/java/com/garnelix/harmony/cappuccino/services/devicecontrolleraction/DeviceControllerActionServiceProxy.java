/*
 * Sends action commands to a single target node over UDP and blocks until the matching response
 * arrives or the wait times out. Each public action method builds a command, sends its raw bytes
 * through the private sendUdpPacket, then checks the packet stored in m_udpResponsePacket. The
 * incoming side, attemptToHandleUdpPacket, stores a response under the lock from getTcpLock and
 * notifies it. Because m_CurrentCommand and m_udpResponsePacket are single fields shared by both
 * sides, only one command can be outstanding at a time.
 */
package com.garnelix.harmony.cappuccino.services.devicecontrolleraction;

import com.garnelix.harmony.cappuccino.services.AbstractTcpService;
import com.garnelix.harmony.cappuccino.services.commands.Packet;
import com.garnelix.harmony.cappuccino.services.exception.DeviceException;
import com.garnelix.harmony.common.device.protocol.tcp.IUdpSender;
import com.garnelix.harmony.common.device.protocol.tcp.UdpTcpNode;
import com.garnelix.harmony.common.device.protocol.tcp.UdpTcpProcessor;
import com.garnelix.harmony.common.device.services.devicecontrolleraction.ConfigurationVersion;
import com.garnelix.harmony.common.device.services.devicecontrolleraction.IDeviceControllerActionService;
import com.garnelix.harmony.common.services.ServiceException;

import org.apache.log4j.Logger;

public class DeviceControllerActionServiceProxy extends AbstractTcpService implements IDeviceControllerActionService {
    private static Logger g_logger = Logger.getLogger(DeviceControllerActionServiceProxy.class);

    /**
     * Command id whose response is awaited, or COMMAND_INVALID when none is;
     * attemptToHandleUdpPacket drops responses that do not match it.
     */
    private int m_CurrentCommand = Packet.COMMAND_INVALID;
    /**
     * Set by the receive handler and read after the wait; still null afterwards means no matching
     * response came in time.
     */
    private Packet m_udpResponsePacket = null;
    private UdpTcpNode m_node = null;
    private int sequence = 0;

    public DeviceControllerActionServiceProxy(UdpTcpNode i_node, UdpTcpProcessor i_processor) {
        super(i_processor);
        m_node = i_node;
    }
    
    public UdpTcpNode getTargetNode() {
        return m_node;
    }
    
    public void setTargetNode(UdpTcpNode i_node) {
        m_node = i_node;
    }

    /* (non-Javadoc)
     * @see com.garnelix.harmony.common.device.services.devicecontrolleraction.IDeviceControllerActionService#executeAction(ConfigurationVersion, int)
     */
    public void executeAction(final ConfigurationVersion i_version, final int i_action) throws ServiceException {
        // Wraps the single action in a one-element array so both overloads share one send and
        // check path.
        int[] action = new int[1];
        action[0] = i_action;
        executeAction(i_version, 1, action);
    }
    
    public void executeAction(final ConfigurationVersion i_version, final int numActions, final int[] i_actions) throws ServiceException {
    	// The response status must equal STATUS_OK; any other status is wrapped in a
    	// DeviceException carrying that code, and a missing response uses code 0.
    	sendUdpPacket(new ExecuteActionCommand(i_version, sequence, numActions, i_actions).getRawBytes(), true, 10000);
        if (m_udpResponsePacket != null) {
            if (m_udpResponsePacket.getStatus() != Packet.STATUS_OK)
                throw new ServiceException(2, 1, 2,
                        new DeviceException(m_udpResponsePacket.getStatus()), false);
        }
        else {
            // no response arrived within the timeout
            throw new ServiceException(2, 1, 2, new DeviceException(0), false);
        }
    }
    
    /* (non-Javadoc)
     * @see com.garnelix.harmony.common.device.services.devicecontrolleraction.IDeviceControllerActionService#executeRepeatedAction(ConfigurationVersion, int, int)
     */
    public int executeRepeatedAction(final ConfigurationVersion i_version, final int i_action, final int i_timeout) throws ServiceException {
        // The returned handle is the value that continueRepeatedAction and finishRepeatedAction
        // later take.
        sendUdpPacket(new ExecuteRepeatedActionCommand(i_action, i_version, i_timeout).getRawBytes(), true, 10000);
        if (m_udpResponsePacket != null) {
            if (m_udpResponsePacket.getStatus() != Packet.STATUS_OK)
                throw new ServiceException(2, 2, 2,
                        new DeviceException(m_udpResponsePacket.getStatus()), false);
            else {
                // The handle sits right after the status: a response is laid out as type at byte
                // 0, command id at byte 1 and status at byte 2, so response data starts at byte 3.
                int handle = m_udpResponsePacket.GetWordAtByteOffset(3); 
                return handle;
            }
        }
        else {
            throw new ServiceException(2, 2, 2, new DeviceException(0), false);
        }
    }

    /* (non-Javadoc)
     * @see com.garnelix.harmony.common.device.services.devicecontrolleraction.IDeviceControllerActionService#continueRepeatedAction(int, int)
     */
    public void continueRepeatedAction(final int i_handle, final int i_timeout) throws ServiceException {
        sendUdpPacket(new ContinueRepeatedActionCommand(i_handle, i_timeout).getRawBytes(), true, 10000);
        if (m_udpResponsePacket != null) {
            if (m_udpResponsePacket.getStatus() != Packet.STATUS_OK)
                throw new ServiceException(2, 3, 2,
                        new DeviceException(m_udpResponsePacket.getStatus()), false);
        }
        else {
            throw new ServiceException(2, 3, 2, new DeviceException(0), false);
        }

    }

    /* (non-Javadoc)
     * @see com.garnelix.harmony.common.device.services.devicecontrolleraction.IDeviceControllerActionService#finishRepeatedAction(int)
     */
    public void finishRepeatedAction(final int i_handle) throws ServiceException {
        // Shares the same timeout and status check as the other commands, differing only in the
        // exception's second argument.
        sendUdpPacket(new FinishRepeatedActionCommand(i_handle).getRawBytes(), true, 10000);
        if (m_udpResponsePacket != null) {
            if (m_udpResponsePacket.getStatus() != Packet.STATUS_OK)
                throw new ServiceException(2, 4, 2,
                        new DeviceException(m_udpResponsePacket.getStatus()), false);
        }
        else {
            throw new ServiceException(2, 4, 2, new DeviceException(0), false);
        }
    }
    
    private void sendUdpPacket(byte[] i_data, boolean i_waitForResponse, int i_timeout) {
        g_logger.debug("Sending UDP packet: " + i_data.toString());
        // Byte 1 of a command is its id, so sending an execute-action command sets
        // m_CurrentCommand to 0x01. When no response is awaited it becomes COMMAND_INVALID, and no
        // response will match.
        m_CurrentCommand = i_waitForResponse ? i_data[1] : Packet.COMMAND_INVALID;
        // Cleared before sending, so a response left over from an earlier command cannot be taken
        // as this one's answer.
        m_udpResponsePacket = null;
        sendUdpPacket(m_node, 1, i_data);
        if (i_waitForResponse) {
            waitForAsyncPacket(i_timeout);   
        }
    }

    public int getVersion() {
        return 0;
    }

    public boolean attemptToHandleUdpPacket(IUdpSender i_udpSender, UdpTcpNode i_udpTcpNode, int i_udpPacketType, Packet i_data) {
        g_logger.debug("Attempting to handle UDP packet: " + i_data.toString());
        // Only response packets whose id is one of the four action commands are claimed; requests
        // and other ids return false.
        if (i_data.isResponse()) {
            switch (i_data.getCommandId()) {
            case Packet.COMMAND_EXECUTE_ACTION: 
            case Packet.COMMAND_EXECUTE_REPEATED_ACTION:
            case Packet.COMMAND_CONTINUE_REPEATED_ACTION:
            case Packet.COMMAND_FINISH_REPEATED_ACTION: {
                // The name is used only in the debug log line below.
                String commandType = "";
                switch (i_data.getCommandId()) {
                    case Packet.COMMAND_EXECUTE_ACTION: 
                        commandType = "COMMAND_EXECUTE_ACTION";
                        break;
                    case Packet.COMMAND_EXECUTE_REPEATED_ACTION:
                        commandType = "COMMAND_EXECUTE_REPEATED_ACTION";
                        break;
                    case Packet.COMMAND_CONTINUE_REPEATED_ACTION:
                        commandType = "COMMAND_CONTINUE_REPEATED_ACTION"; 
                        break;
                    case Packet.COMMAND_FINISH_REPEATED_ACTION:
                        commandType = "COMMAND_FINISH_REPEATED_ACTION";
                        break;
                }
                g_logger.debug("Handling udp response packet " + commandType);
                Object lock = getTcpLock();
                // The packet is stored and notify is called while holding the same lock object
                // that getTcpLock returns.
                synchronized (lock) {
                    g_logger.debug("got udp packet response");
                    // A response for a command other than the one in flight, such as a late reply
                    // after a timeout, is dropped, yet the method still returns true.
                    if (i_data.getCommandId() == m_CurrentCommand) {
                        m_udpResponsePacket = i_data;
                        // notify wakes at most one thread waiting on this lock, which fits a
                        // single outstanding command.
                        lock.notify();
                    }
                }
                return true;
            }
            default:
                break;
            }
        }
        return false;
    }

}
