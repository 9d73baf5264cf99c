/*
 * Handles execute-action requests that arrive over UDP (command id 1) by checking the packet's
 * configuration version against the PcConfig, sending each action through it, and replying to the
 * sending node with a status packet: 1 when every action was sent, 5 when an action fails, 3 when
 * the version does not match. initialise must be called before a request arrives, because the
 * handler uses m_config without a null check.
 */
package com.garnelix.harmony.cappuccino.services.devicecontrolleraction;

import com.garnelix.harmony.cappuccino.services.AbstractTcpService;
import com.garnelix.harmony.cappuccino.services.commands.Packet;
import com.garnelix.harmony.common.device.protocol.tcp.IUdpSender;
import com.garnelix.harmony.common.device.protocol.tcp.UdpTcpNode;
import com.garnelix.harmony.common.device.protocol.tcp.UdpTcpProcessor;
import com.garnelix.harmony.common.pccontrol.DeviceControlException;
import com.garnelix.harmony.common.pccontrol.PcConfig;
import com.garnelix.harmony.common.services.ServiceException;

import org.apache.log4j.Logger;

/**
 * A class which receives execute action requests over UDP
 * and carries them out through the PC configuration.
 */
public class DeviceControllerActionServiceTcpAdapter extends AbstractTcpService
{
    private PcConfig m_config = null;
    private static Logger g_logger = Logger.getLogger(DeviceControllerActionServiceTcpAdapter.class);
    
	public DeviceControllerActionServiceTcpAdapter(UdpTcpProcessor i_processor)
	{
	    super(i_processor);
	}
	 
	/**
	 * Must run before the first request packet; until then m_config is null.
	 */
	public void initialise(PcConfig i_config)
	{
	    m_config = i_config;
	}

	public int getVersion()
	{
		return 0;
	}
	
	/* 
	 * Handles execute action request packets: checks the configuration version, sends the
	 * actions and replies with a status packet. Other packets are not handled.
	 * @param i_data	Data coming in on the network.
	 */
	public boolean attemptToHandleUdpPacket(IUdpSender i_udpSender, UdpTcpNode i_udpTcpNode, int i_udpPacketType, Packet i_data)
	{
		g_logger.debug("Attempting to handle UDP packet: " + i_data.toString());

		if(i_data.isRequest()) {
			switch(i_data.getCommandId()) {
			case 1:
			    {
			        g_logger.debug("got execute action");
			        ExecuteActionCommand cmd = new ExecuteActionCommand(i_data.getRawBytes());
			        boolean versionMatches = true;
			        
			        try {
						// If the version cannot be checked, the request is treated like a version
						// mismatch.
						versionMatches = m_config.isVersionOk(cmd.getConfigurationVersion());
					} catch (ServiceException e) {
						versionMatches = false;
					}
					
					if (versionMatches)
					{
						g_logger.debug("command version matches config version");
						g_logger.debug("Sending action");
						
						try
						{
							// getActions trims the count to the action triples actually present in
							// the packet.
							int[] actions = cmd.getActions();
							
							// Actions go out in packet order; if one throws, the earlier ones have
							// already been sent, the rest are skipped, and the reply carries
							// status 5.
							for(int i = 0; i < actions.length; i++)
							{
								m_config.sendAction(actions[i]);
							}
							g_logger.debug("Sending OK response packet");
							sendUdpPacket(i_udpTcpNode, 1, cmd.makeResponsePacket(1));
						}
						catch(DeviceControlException e)
						{
							g_logger.warn("Unknown action");
							sendUdpPacket(i_udpTcpNode, 1, cmd.makeResponsePacket(5));
						}
					}
					else
					{
						g_logger.warn("bad command version");
						g_logger.warn("Sending bad version status packet");
						sendUdpPacket(i_udpTcpNode, 1, cmd.makeResponsePacket(3));
					}					
					return true;
			    }
			// Cases 2 to 4 have no break, so each falls through to the later log lines, and the
			// method returns false. For example, id 2 logs three lines.
			case 2:
			    g_logger.debug("got execute repeated action");
			case 3:
			    g_logger.debug("got continue repeated action");
			case 4:
			    g_logger.debug("got finish repeated action");
			default:
				return false;
				
			}
		}
		
		// Non-request packets, such as responses, are not handled here.
		return false;
	}	
}
