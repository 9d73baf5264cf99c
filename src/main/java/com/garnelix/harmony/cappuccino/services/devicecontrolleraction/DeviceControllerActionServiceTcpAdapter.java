/*
 * Device-side handler for execute-action requests received over UDP. Each request is parsed and
 * its configuration version is checked against the PcConfig given to initialise. Each contained
 * action is then sent through that config, and the sender receives a single reply with status OK,
 * UNKNOWN_ACTION or BAD_VERSION. The repeated-action commands are only logged and reported as not
 * handled. initialise must be called before any execute-action request arrives, because m_config
 * is used without a null check.
 */
package com.garnelix.harmony.cappuccino.services.devicecontrolleraction;

import com.garnelix.harmony.cappuccino.services.AbstractTcpService;
import com.garnelix.harmony.cappuccino.services.Definition;
import com.garnelix.harmony.cappuccino.services.commands.Packet;
import com.garnelix.harmony.common.device.protocol.tcp.IUdpSender;
import com.garnelix.harmony.common.device.protocol.tcp.UdpTcpNode;
import com.garnelix.harmony.common.device.protocol.tcp.UdpTcpProcessor;
import com.garnelix.harmony.common.pccontrol.DeviceControlException;
import com.garnelix.harmony.common.pccontrol.PcConfig;
import com.garnelix.harmony.common.services.ServiceException;

import org.apache.log4j.Logger;

public class DeviceControllerActionServiceTcpAdapter extends AbstractTcpService {

    private static Logger g_logger = Logger.getLogger(DeviceControllerActionServiceTcpAdapter.class);
    /**
     * Configuration that actions are executed against
     */
    private PcConfig m_config = null;

    /**
     * m_config stays null until initialise is called.
     */
    public DeviceControllerActionServiceTcpAdapter(UdpTcpProcessor i_processor) {
        super(i_processor);

    }

    /**
     * Initialise the service with the configuration that it will use to execute actions.
     *
     * @param i_config: Configuration to execute actions against
     */
    public void initialise(PcConfig i_config) {
        m_config = i_config;
    }

    /*****************************************************************************************
     * Implement abstract tcp service methods
     ****************************************************************************************
     */
    /*override*/

    public int getVersion() {
        return 0;
    }

    @Override
    public boolean attemptToHandleUdpPacket(IUdpSender i_udpSender, UdpTcpNode i_udpTcpNode, int i_udpPacketType, Packet i_data) {
        g_logger.debug("Attempting to handle UDP packet: " + i_data.toString());
        // Responses are never handled here; only incoming requests are examined.
        if (i_data.isRequest()) {
            switch (i_data.getCommandId()) {
                case Packet.COMMAND_EXECUTE_ACTION:  // execute action command
                {
                    g_logger.debug("got execute action");
                    // create packet
                    ExecuteActionCommand actionCommand = new ExecuteActionCommand(i_data.getRawBytes());

                    boolean isVersionOk = true;
                    try {
                        // A version that cannot be read or checked counts as a mismatch and leads
                        // to the BAD_VERSION reply below.
                        isVersionOk = m_config.isVersionOk(actionCommand.getConfigurationVersion());
                    } catch (ServiceException e) {
                        isVersionOk = false;
                    }
                    // is the version ok
                    if (isVersionOk) {
                        g_logger.debug("command version matches config version");
                        /// okay to execute the action
                        g_logger.debug("Sending action");
                        try {

                            int[] actions = actionCommand.getActions();
                            // getNumActions is clamped to what the packet length holds. For
                            // example, a 26-byte packet claiming 5 actions gives (26 - 20) / 3 =
                            // 2, so only two actions are sent.
                            for (int index = 0; index < actionCommand.getNumActions(); index++) {
                                // Actions are sent in packet order. A DeviceControlException on
                                // one stops the loop, and any earlier actions have already been
                                // sent before the UNKNOWN_ACTION reply.
                                m_config.sendAction(actions[index]);
                            }
                            g_logger.debug("Sending OK response packet");
                            // The reply is built from the request packet and sent back to the node
                            // the request came from.
                            sendUdpPacket(i_udpTcpNode, Definition.UDP_PACKET_TYPE_NORMAL, actionCommand.makeResponsePacket(Packet.STATUS_OK));
                        } catch (DeviceControlException e) {
                            // send an error status
                            g_logger.warn("Unknown action");
                            sendUdpPacket(i_udpTcpNode, Definition.UDP_PACKET_TYPE_NORMAL, actionCommand.makeResponsePacket(Packet.STATUS_UNKNOWN_ACTION));
                        }
                    } else {
                        // send an error status
                        g_logger.warn("bad command version");
                        g_logger.warn("Sending bad version status packet");
                        sendUdpPacket(i_udpTcpNode, Definition.UDP_PACKET_TYPE_NORMAL, actionCommand.makeResponsePacket(Packet.STATUS_BAD_VERSION));
                    }
                    // handled
                    return true;
                }
                // No break follows each case, so an execute-repeated request logs all three lines,
                // a continue logs two, and a finish logs one.
                case Packet.COMMAND_EXECUTE_REPEATED_ACTION:
                    g_logger.debug("got execute repeated action");
                case Packet.COMMAND_CONTINUE_REPEATED_ACTION:
                    g_logger.debug("got continue repeated action");
                case Packet.COMMAND_FINISH_REPEATED_ACTION:
                    g_logger.debug("got finish repeated action");
                default:
                    break;
            }
        }
        // Reached for repeated-action requests and unknown ids as well as non-requests, so none of
        // these counts as handled.
        return false;
    }
}
