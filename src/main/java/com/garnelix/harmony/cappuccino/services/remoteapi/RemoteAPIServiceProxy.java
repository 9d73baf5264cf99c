/*
 * Forwards raw remote API commands to one UDP/TCP node and passes the replies back to a registered
 * receiver. executeCommand sends the bytes as a normal UDP packet. Replies that arrive on the TCP
 * channel reach onTcpPacket, which hands them on only while a parent ServiceManager reports API
 * mode and a receiver is set. In API mode, UDP response packets are also claimed by
 * attemptToHandleUdpPacket, but they are not forwarded.
 */
package com.garnelix.harmony.cappuccino.services.remoteapi;

import com.garnelix.harmony.cappuccino.services.AbstractTcpService;
import com.garnelix.harmony.cappuccino.services.Definition;
import com.garnelix.harmony.cappuccino.services.commands.Packet;
import com.garnelix.harmony.common.device.protocol.tcp.ITcpChannelReceiver;
import com.garnelix.harmony.common.device.protocol.tcp.IUdpSender;
import com.garnelix.harmony.common.device.protocol.tcp.UdpTcpNode;
import com.garnelix.harmony.common.device.protocol.tcp.UdpTcpProcessor;
import com.garnelix.harmony.common.device.services.remoteapi.IRemoteAPIReceiver;
import com.garnelix.harmony.common.device.services.remoteapi.IRemoteAPISender;
import com.garnelix.harmony.common.services.ServiceManager;
import com.garnelix.harmony.util.ByteUtil;

import java.util.Iterator;

/**
 * Proxy for the remote API service
 * 
 */
public class RemoteAPIServiceProxy extends AbstractTcpService implements IRemoteAPISender, ITcpChannelReceiver
{

	// VARIABLES
	//

	// Node object
	private UdpTcpNode m_node = null;

	/**
	 * Set through setReceiver; while it is null, TCP replies are dropped.
	 */
	IRemoteAPIReceiver m_Receiver = null;

	// CONSTRUCTORS
	//

	public RemoteAPIServiceProxy(UdpTcpNode i_node, UdpTcpProcessor i_processor)
	{
		super(i_processor);
		m_node = i_node;
	}

	// IMPLEMENTS METHODS
	//
	// INTERFACE: IRemoteAPISender
	//
	@Override
    public void executeCommand(byte[] cmd)
	{
		sendUdpPacket(m_node, Definition.UDP_PACKET_TYPE_NORMAL, cmd);
	}
	
	public void setReceiver(IRemoteAPIReceiver receiver)
	{
		this.m_Receiver = receiver;
	}
	
	public boolean isInAPIMode()
	{		
		// Takes the API mode of the first parent that is a ServiceManager; with no such parent,
		// the proxy counts as not in API mode.
		Iterator iter = this.getParents().iterator();
		
		while(iter.hasNext())
		{
			Object obj = iter.next();
			if(obj instanceof ServiceManager)
			{
				ServiceManager mgr = (ServiceManager)obj;
				return mgr.isAPIMode();
			}
		}
		
		return false;
	}

	@Override
    public int getVersion()
	{
		return 0;
	}

	//
	// INTERFACE: ITcpChannelReceiver
	//
	@Override
    public void onSourceStoppedSending()
	{
		// Nothing
	}

	@Override
    public void onTcpPacket(byte[] data)
	{
		if (isInAPIMode() && m_Receiver != null)
		{
			// Prints the reply bytes as space-separated hex to standard output before forwarding
			// them.
			System.out.println("/API OK 00: " + ByteUtil.getHexStringFromBytes(data, " "));
			m_Receiver.onResponseReceived(data);
		}
	}

	@Override
    public boolean attemptToHandleUdpPacket(IUdpSender sender, UdpTcpNode tcpNode, int type, Packet i_data)
	{
		// Returning true claims the response without passing it to m_Receiver.
		if (i_data.isResponse() && isInAPIMode()) {			
            return true;
		}
		else
		{
			return false;
		}
    }

}
