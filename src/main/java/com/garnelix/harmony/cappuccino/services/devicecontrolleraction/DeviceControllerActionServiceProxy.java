/*
 * Client side of the device controller action service. Each public call builds a request packet,
 * sends it to the target node over UDP, waits for the reply, and turns a missing or non-OK reply
 * into a ServiceException. Replies arrive separately through attemptToHandleUdpPacket. It stores a
 * packet in m_udpResponsePacket and notifies the TCP lock only when the packet's command id
 * matches m_CurrentCommand, which the private sendUdpPacket records just before sending. Both
 * fields are shared by all calls, so only one outstanding request per proxy is tracked at a time.
 */
package com.garnelix.harmony.cappuccino.services.devicecontrolleraction;

import com.garnelix.harmony.cappuccino.services.AbstractTcpService;
import com.garnelix.harmony.cappuccino.services.Definition;
import com.garnelix.harmony.cappuccino.services.commands.Packet;
import com.garnelix.harmony.cappuccino.services.exception.DeviceException;
import com.garnelix.harmony.common.device.protocol.tcp.IUdpSender;
import com.garnelix.harmony.common.device.protocol.tcp.UdpTcpNode;
import com.garnelix.harmony.common.device.protocol.tcp.UdpTcpProcessor;
import com.garnelix.harmony.common.device.services.devicecontrolleraction.ConfigurationVersion;
import com.garnelix.harmony.common.device.services.devicecontrolleraction.IDeviceControllerActionService;

import org.apache.log4j.Logger;

/*
 * Makes use of the device controller action service over UDP
 * for all of its functionality
 */

public class DeviceControllerActionServiceProxy extends AbstractTcpService implements IDeviceControllerActionService {

    private static Logger g_logger = Logger.getLogger(DeviceControllerActionServiceProxy.class);
    /**
     * Command id of the request whose reply is awaited; COMMAND_INVALID means replies are not
     * stored.
     */
    private int m_CurrentCommand = Packet.COMMAND_INVALID;
    /**
     * Holds the response packet for the callers thread
     */
    private Packet m_udpResponsePacket = null;

    /**
     * Node to send packets to
     */
    private UdpTcpNode m_node = null;

    /**
     * Written as the sequence byte of every execute-action packet; nothing in this class changes
     * it from 0.
     */
    private int sequence = 0;

    /**
     * The node is where requests are sent; the processor is handed to the base service.
     */
    public DeviceControllerActionServiceProxy(UdpTcpNode i_node, UdpTcpProcessor i_processor) {
        super(i_processor);
        m_node = i_node;

    }

    public UdpTcpNode getTargetNode() {
        return m_node;
    }

    /**
     * Later requests go to the new node; a reply to a request already sent is still matched only
     * by command id.
     */
    public void setTargetNode(UdpTcpNode i_node) {
        m_node = i_node;
    }

    /*override*/
    public void executeAction(ConfigurationVersion i_version, int i_action) throws com.garnelix.harmony.common.services.ServiceException {
        // A single action is wrapped in a one-element array so both overloads share the same
        // packet building and status checks.
        int[] action = {i_action};
        this.executeAction(i_version, 1, action);
    }

    /*override*/
    public void executeAction(ConfigurationVersion i_version, int numActions, int[] actions) throws com.garnelix.harmony.common.services.ServiceException {
        ExecuteActionCommand packet = new ExecuteActionCommand(i_version, this.sequence, numActions, actions);

        // Blocks for up to the default UDP timeout; any matching reply is left in
        // m_udpResponsePacket by the receive handler.
        sendUdpPacket(packet.getRawBytes(), true, Definition.DEFAULT_UDP_TIMEOUT);

        // The field is cleared before sending, so a non-null value here can only be a reply to
        // this command.
        if (m_udpResponsePacket != null) {
            if (m_udpResponsePacket.getStatus() != Packet.STATUS_OK) {
                throw new com.garnelix.harmony.common.services.ServiceException(2, Packet.COMMAND_EXECUTE_ACTION,
                        2,
                        new DeviceException(m_udpResponsePacket.getStatus()),
                        false);
            }
        } else {
            // No matching reply was stored before the wait ended, which is reported as
            // STATUS_NULL.
            throw new com.garnelix.harmony.common.services.ServiceException(2, Packet.COMMAND_EXECUTE_ACTION, 2, new DeviceException(Packet.STATUS_NULL), false);
        }
    }

    /*override*/
    public int executeRepeatedAction(ConfigurationVersion i_version, int i_action, int i_timeout) throws com.garnelix.harmony.common.services.ServiceException {
        // Argument order differs from the other packet: the action id comes first and the version
        // second, but the packet writes the version bytes before the action.
        ExecuteRepeatedActionCommand packet = new ExecuteRepeatedActionCommand(i_action, i_version, i_timeout);

        sendUdpPacket(packet.getRawBytes(), true, Definition.DEFAULT_UDP_TIMEOUT);

        if (m_udpResponsePacket != null) {
            if (m_udpResponsePacket.getStatus() == Packet.STATUS_OK) {
                // handle of the repeated action
                int handle = m_udpResponsePacket.GetWordAtByteOffset(3);
                return handle;
            } else {
                throw new com.garnelix.harmony.common.services.ServiceException(2, Packet.COMMAND_EXECUTE_REPEATED_ACTION, 2, new DeviceException(m_udpResponsePacket.getStatus()), false);
            }
        } else {
            throw new com.garnelix.harmony.common.services.ServiceException(2, Packet.COMMAND_EXECUTE_REPEATED_ACTION, 2, new DeviceException(Packet.STATUS_NULL), false);
        }
    }

    /*override*/
    public void continueRepeatedAction(int i_handle, int i_timeout) throws com.garnelix.harmony.common.services.ServiceException {
        // The handle comes from an earlier executeRepeatedAction; the timeout is sent to the
        // device as a word beside it.
        ContinueRepeatedActionCommand packet = new ContinueRepeatedActionCommand(i_handle, i_timeout);

        // try to send the packet
        sendUdpPacket(packet.getRawBytes(), true, Definition.DEFAULT_UDP_TIMEOUT);

        if (m_udpResponsePacket != null) {
            if (m_udpResponsePacket.getStatus() != Packet.STATUS_OK) {
                throw new com.garnelix.harmony.common.services.ServiceException(2, Packet.COMMAND_CONTINUE_REPEATED_ACTION, 2, new DeviceException(m_udpResponsePacket.getStatus()), false);
            }
        } else {
            throw new com.garnelix.harmony.common.services.ServiceException(2, Packet.COMMAND_CONTINUE_REPEATED_ACTION, 2, new DeviceException(Packet.STATUS_NULL), false);
        }
    }

    /*override*/

    public void finishRepeatedAction(int i_handle) throws com.garnelix.harmony.common.services.ServiceException {
        // Ends the repeated action identified by the handle; the reply is checked like the other
        // commands.
        FinishRepeatedActionCommand packet = new FinishRepeatedActionCommand(i_handle);

        sendUdpPacket(packet.getRawBytes(), true, Definition.DEFAULT_UDP_TIMEOUT);

        if (m_udpResponsePacket != null) {
            if (m_udpResponsePacket.getStatus() != Packet.STATUS_OK) {
                throw new com.garnelix.harmony.common.services.ServiceException(2, Packet.COMMAND_FINISH_REPEATED_ACTION, 2, new DeviceException(m_udpResponsePacket.getStatus()), false);
            }
        } else {
            throw new com.garnelix.harmony.common.services.ServiceException(2, Packet.COMMAND_FINISH_REPEATED_ACTION, 2, new DeviceException(Packet.STATUS_NULL), false);
        }
    }

    /*****************************************************************************************
     * Private Methods
     ****************************************************************************************
     */
    /**
     * Send a packet over UDP and if required wait for an async response packet
     *
     * @param i_data             : data to send
     * @param i_waitForResponse  : if true, wait for async response
     * @param i_timeout          : timeout - used if i_waitForResponse is true
     */
    private void sendUdpPacket(byte[] i_data, boolean i_waitForResponse, int i_timeout) {
        // Only the array reference is logged, not the packet bytes.
        g_logger.debug("Sending UDP packet: " + i_data.toString());
        // The second raw byte is taken as the command id and compared with getCommandId of
        // incoming replies. A send without waiting sets COMMAND_INVALID so that no reply is
        // stored.
        m_CurrentCommand = i_waitForResponse ? i_data[1] : Packet.COMMAND_INVALID;
        // Cleared before sending so that a reply stored by an earlier call cannot be read as the
        // answer to this one.
        m_udpResponsePacket = null;
        /// send packet
        sendUdpPacket(m_node, Definition.UDP_PACKET_TYPE_NORMAL, i_data);
        /// wait for an async response if required

        if (i_waitForResponse) {
            // Returns when notified by attemptToHandleUdpPacket or after the timeout; the caller
            // then inspects m_udpResponsePacket.
            waitForAsyncPacket(i_timeout);
        }
    }

    /*****************************************************************************************
     * Implement abstract tcp service methods
     ****************************************************************************************
     */
    /*override*/

    public int getVersion() {
        // This service reports version 0.
        return 0;
    }

    @Override
    public boolean attemptToHandleUdpPacket(IUdpSender i_udpSender, UdpTcpNode i_udpTcpNode, int i_udpPacketType, Packet i_data) {
        g_logger.debug("Attempting to handle UDP packet: " + i_data.toString());
        /// we only care about responses packets
        if (i_data.isResponse()) {
            // The four action command ids are claimed and return true even if they do not match
            // the pending command, so stray replies are consumed and dropped.
            switch (i_data.getCommandId()) {
                case Packet.COMMAND_EXECUTE_ACTION:
                case Packet.COMMAND_EXECUTE_REPEATED_ACTION:
                case Packet.COMMAND_CONTINUE_REPEATED_ACTION:
                case Packet.COMMAND_FINISH_REPEATED_ACTION: {

                    // The name is built only for the debug log line below.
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
                    // unblock and pass the response packet back to our method
                    synchronized (getTcpLock()) {
                        g_logger.debug("got udp packet response");
                        // A reply for a different action command than the one pending is ignored.
                        // For example, a late execute-action reply arriving while a finish is
                        // awaited is dropped.
                        if (i_data.getCommandId() == m_CurrentCommand) {
                            m_udpResponsePacket = i_data;
                            // notify wakes a single thread waiting on the lock, which matches the
                            // single outstanding request this proxy tracks.
                            getTcpLock().notify();
                        }
                    }
                    return true;
                }
                default:
                    return false;
            }
        }
        // Requests and any other non-response packets are left unhandled.
        return false;
    }
}
