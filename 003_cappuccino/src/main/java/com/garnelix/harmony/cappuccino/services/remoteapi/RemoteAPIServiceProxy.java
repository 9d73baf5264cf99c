/*
 * Forwards remote API command bytes to one node as UDP packets of type 1 and hands TCP packets
 * coming back to the registered IRemoteAPIReceiver. Both directions are gated by isInAPIMode,
 * which asks the first ServiceManager among the parents. The receiver must be set with setReceiver
 * before responses can be delivered. In API mode, every UDP response is claimed by
 * attemptToHandleUdpPacket, and its data is not passed on.
 */
package com.garnelix.harmony.cappuccino.services.remoteapi;

import com.garnelix.harmony.cappuccino.services.AbstractTcpService;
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

public class RemoteAPIServiceProxy extends AbstractTcpService implements IRemoteAPISender, ITcpChannelReceiver {

    private UdpTcpNode m_node = null;
    /**
     * Stays null until setReceiver is called; while null, incoming TCP packets are dropped.
     */
    IRemoteAPIReceiver m_Receiver=null;
    
    // ============================================================================
    //                                Public methods
    // ============================================================================

    public RemoteAPIServiceProxy(UdpTcpNode i_node, UdpTcpProcessor i_processor) {
        super(i_processor);
        m_node = i_node;
    }
    
    // ============================================================================
    //                            IRemoteAPISender implementation
    // ============================================================================
        
    public void executeCommand(byte[] buffer)
    {
    	// UDP packet type 1: command
    	sendUdpPacket(m_node,1,buffer);
    }

    public void setReceiver(IRemoteAPIReceiver rapir)
    {
    	m_Receiver = rapir;
    }

    /**
     * Asks the first ServiceManager parent whether API mode is on.
     * @return false if there is no ServiceManager parent
     */
    public boolean isInAPIMode()
    {
    	// Parents are checked in iteration order, so only the first ServiceManager found decides;
    	// any later ones are never consulted.
    	Iterator i = getParents().iterator();
    	while(i.hasNext()){
    		Object o = i.next();
    		if (o instanceof ServiceManager){
    			ServiceManager sm = (ServiceManager)o;    			
    			return sm.isAPIMode();
    		}
    	}
    	return false;
    }

    public int getVersion() {
    	return 0;
    }

    public void onSourceStoppedSending() {
        // ignore
    }

    public void onTcpPacket(byte[] tcpPacket) {
    	// Packets that arrive outside API mode, or before a receiver is set, are dropped silently
    	// and not printed.
    	if (isInAPIMode())
    	{
			if (null != m_Receiver)
			{
				System.out.println("/API OK 00: " + ByteUtil.getHexStringFromBytes(tcpPacket, " "));
		
				m_Receiver.onResponseReceived(tcpPacket);
    		}
    	}
    }

    public boolean attemptToHandleUdpPacket(IUdpSender i_udpSender, UdpTcpNode i_udpTcpNode, int i_udpPacketType, Packet i_data) {
        
    	// Any response is claimed in API mode whatever its packet type or command id; the data is
    	// not stored or forwarded here, and non-responses are always left to others.
    	if (i_data.isResponse() && isInAPIMode())
    	{
    		return true;
    	}
    	else 
    	{
    		return false;
    	}
    }
   
}
