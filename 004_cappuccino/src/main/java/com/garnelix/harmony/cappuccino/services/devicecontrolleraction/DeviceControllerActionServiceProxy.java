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

/**
 * This class is a proxy for the device controller action service. 
 * It reduces the incoming request from a composite object (like an ExecuteAction object) to 
 * a UDP command to be sent out onto the network to the UDP service.
 */
public class DeviceControllerActionServiceProxy extends AbstractTcpService implements IDeviceControllerActionService
{
	private static Logger g_logger = Logger.getLogger(DeviceControllerActionServiceProxy.class);
	/**
	 * Command id of the response being awaited, or 0 when no response is awaited. Responses
	 * carrying any other id are not stored by attemptToHandleUdpPacket.
	 */
	private int m_CurrentCommand = 0;
	/**
	 * Written by the network handler under the TCP lock. If it is still null after the wait,
	 * callers report DeviceException(0).
	 */
	private Packet m_udpResponsePacket = null;
	private UdpTcpNode m_node = null;
    private int sequence = 0;

	/**
	 * Constructor.
	 * @param i_node The node that the UDP commands are sent to.
	 * @param i_processor The processor which handles sending the UDP commands out onto the network.
	 */
    public DeviceControllerActionServiceProxy(UdpTcpNode i_node, UdpTcpProcessor i_processor)
    {
        super(i_processor);
        m_node = i_node;
    }

    /**
     * Returns the node that this proxy targets.
     * @return The target node.
     */
	public UdpTcpNode getTargetNode()
	{
	    return m_node;
	}

	/**
	 * Sets the target node for this proxy.
	 * @param i_node	The target node.
	 */
    public void setTargetNode(UdpTcpNode i_node)
    {
        m_node = i_node;
    }

    /**
     * Executes the requested action, as long as the requested configuration version
     * matches the current configuration version of the device controller.
     * @param i_version	The configuration version for which the actions are valid.
     * @param i_action	The action to execute
     * @throws ServiceException	Thrown if an error occurs.
     */    
    public void executeAction(ConfigurationVersion i_version, int i_action) throws ServiceException
    {
        // The single action is wrapped in a one-element array, so the count passed on is always 1.
        int[] action = { i_action };
        this.executeAction(i_version, 1, action);
    }
	
    /**
	 * Executes the requested actions in i_actions, as long as the requested 
	 * configuration version matches the current configuration version of the device controller.
	 * @param i_version	The configuration version for which these actions are valid.
     * @param numActions Number of actions in i_actions
	 * @param i_actions	The array of actions to execute.
	 * @throws ServiceException	Thrown if an error occurs.
	 */
	public void executeAction(ConfigurationVersion i_version, int numActions, int[] i_actions) throws ServiceException
	{
		// The sequence field is never changed in this class, so every command is sent with
		// sequence 0.
		ExecuteActionCommand command = new ExecuteActionCommand(i_version, this.sequence, numActions, i_actions);
		// A response status of 1 means success. Any other status is rethrown as a DeviceException
		// carrying that status, and no response at all is rethrown with status 0.
		sendUdpPacket(command.getRawBytes(), true, 10000);
		if(m_udpResponsePacket != null) {
            if(m_udpResponsePacket.getStatus() == 1) {
				//do nothing
			} else {
				throw new ServiceException(new DeviceException(m_udpResponsePacket.getStatus()));
			}
		} else {
			throw new ServiceException(new DeviceException(0));
		}

	}

	public int executeRepeatedAction(ConfigurationVersion i_version, int i_action, int i_timeout) throws ServiceException
	{
		ExecuteRepeatedActionCommand cmd = new ExecuteRepeatedActionCommand(i_action, i_version, i_timeout);

		sendUdpPacket(cmd.getRawBytes(), true, 10000);

		if(m_udpResponsePacket != null) {
            if(m_udpResponsePacket.getStatus() == 1) {
				// The handle for later continue and finish calls is the word at byte offset 3 of
				// the response.
				int handle = m_udpResponsePacket.GetWordAtByteOffset(3);
				return handle;
			} else {
				throw new ServiceException(new DeviceException(m_udpResponsePacket.getStatus()));
			}
		} else {
			throw new ServiceException(new DeviceException(0));
		}

	}

	public void continueRepeatedAction(int i_handle, int i_timeout) throws ServiceException
	{
		ContinueRepeatedActionCommand cmd = new ContinueRepeatedActionCommand(i_handle, i_timeout);

		sendUdpPacket(cmd.getRawBytes(), true, 10000);

		if(m_udpResponsePacket != null) {
            if(m_udpResponsePacket.getStatus() == 1) {
				//do nothing
			} else {
				throw new ServiceException(new DeviceException(m_udpResponsePacket.getStatus()));
			}
		} else {
			throw new ServiceException(new DeviceException(0));
		}
	}

	public void finishRepeatedAction(int i_handle) throws ServiceException
	{
		FinishRepeatedActionCommand cmd = new FinishRepeatedActionCommand(i_handle);

		sendUdpPacket(cmd.getRawBytes(), true, 10000);

		if(m_udpResponsePacket != null) {
            if(m_udpResponsePacket.getStatus() == 1) {
				//do nothing
			} else {
				throw new ServiceException(new DeviceException(m_udpResponsePacket.getStatus()));
			}
		} else {
			throw new ServiceException(new DeviceException(0));
		}
	}

	/**
	 * Sends a UDP packet to the target node, optionally waiting for the response.
	 * @param i_data	The raw packet bytes.
	 * @param i_waitForResponse	Whether to wait for a response packet.
	 * @param i_timeout	How long to wait for the response.
	 */
	private void sendUdpPacket(byte[] i_data, boolean i_waitForResponse, int i_timeout)
	{
		g_logger.debug("Sending UDP packet: " + i_data.toString());
		// Byte 1 of the raw packet is the command id that the response must carry. It is set
		// before sending so that a response arriving quickly is still matched.
		m_CurrentCommand = i_waitForResponse ? (int)i_data[1] : 0;
		// Clearing the response before sending stops a response left over from an earlier call
		// being read as the answer to this one.
		m_udpResponsePacket = null;
		sendUdpPacket(m_node, 1, i_data);
		
		if(i_waitForResponse) {
			waitForAsyncPacket(i_timeout);
		}		

	}
	
	/* 
	 * Not part of the public interface
	 */
	public int getVersion()
	{
		return 0;
	}
	
	/* 
	 * Handles response packets for the execute, execute repeated, continue repeated and
	 * finish repeated action commands, and wakes up the thread waiting for the response.
	 * @param i_data	Data coming in on the network.
	 */
	public boolean attemptToHandleUdpPacket(IUdpSender i_udpSender, UdpTcpNode i_udpTcpNode, int i_udpPacketType, Packet i_data)
	{
		g_logger.debug("Attempting to handle UDP packet: " + i_data.toString());
		
		if(i_data.isResponse()) {
			switch(i_data.getCommandId()) {
			case 1:
			case 2:
			case 3:
			case 4:
				{
					String commandType = "";
					
					switch(i_data.getCommandId()) {
					case 1:
						commandType = "COMMAND_EXECUTE_ACTION";
						break;
					case 2:
						commandType = "COMMAND_EXECUTE_REPEATED_ACTION";
						break;
					case 3:
						commandType = "COMMAND_CONTINUE_REPEATED_ACTION";
						break;
					case 4:
						commandType = "COMMAND_FINISH_REPEATED_ACTION";
						break;
					}	

					g_logger.debug("Handling udp response packet " + commandType );
					//The recipient of this message is the calling thread that is waiting
					//for the response in sendUdpPacket.
					Object lockMonitor = getTcpLock();								
					// The response is stored and the waiter notified only while holding the same
					// lock the sender waits on. A response whose id is not the one awaited, such
					// as a late reply to an earlier command, is dropped.
					synchronized(lockMonitor)
					{
						g_logger.debug("got udp packet response");
						if(i_data.getCommandId() == m_CurrentCommand) {
							m_udpResponsePacket = i_data;
							lockMonitor.notify();
						}
					}
					// Ids 1 to 4 are always reported as handled, even when the packet was dropped.
					return true;
				}
				default:
					return false;
			}
		}
		return false;
	}

}
