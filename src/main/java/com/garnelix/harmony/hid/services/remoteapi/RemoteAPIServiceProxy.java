/*
 * Sends raw remote-API command bytes to the device over HID, and passes incoming HID packets to a
 * registered receiver. Packets are passed on only while the owning ServiceManager reports API
 * mode.
 */
package com.garnelix.harmony.hid.services.remoteapi;

import com.garnelix.harmony.common.device.protocol.hid.IHIDSender;
import com.garnelix.harmony.common.device.services.remoteapi.IRemoteAPIReceiver;
import com.garnelix.harmony.common.device.services.remoteapi.IRemoteAPISender;
import com.garnelix.harmony.common.services.ServiceManager;
import com.garnelix.harmony.hid.services.AbstractHidService;
import com.garnelix.harmony.util.ByteUtil;

import java.util.Iterator;

import org.apache.log4j.Logger;

public class RemoteAPIServiceProxy extends AbstractHidService implements IRemoteAPISender {
	private final static Logger m_logger = Logger.getLogger(RemoteAPIServiceProxy.class);
	
	/**
	 * Stays null until setReceiver is called; packets are not forwarded while it is null.
	 */
	IRemoteAPIReceiver m_Receiver = null;
	
	public RemoteAPIServiceProxy(IHIDSender i_HIDSender) {
		super(i_HIDSender);
	}

	public void executeCommand(byte[] i_Command) {
		sendHIDData(i_Command);
		m_logger.debug("Packet sent: "+ByteUtil.getHexStringFromBytes(i_Command, " "));
	}
	
	@Override
	public void onHIDPacket(byte[] i_bytes) {
		// Base handling runs first for every packet, whether or not it is then forwarded.
		super.onHIDPacket(i_bytes);
		if (isInAPIMode() && m_Receiver != null) {
			System.out.println("/API OK 00: "+ByteUtil.getHexStringFromBytes(i_bytes, " "));
			m_Receiver.onResponseReceived(i_bytes);
		}
	}
	
	public void setReceiver(IRemoteAPIReceiver i_Receiver) {
		m_Receiver = i_Receiver;
	}

	public boolean isInAPIMode() {
		boolean status = false;
		// Only the first ServiceManager among the parents is consulted; with none, API mode reads
		// as false.
		for (Iterator<?> iterator = getParents().iterator(); iterator.hasNext();) {
			Object parent = iterator.next();
			if (parent instanceof ServiceManager) {
				ServiceManager serviceManager = (ServiceManager) parent;
				status = serviceManager.isAPIMode();
				break;
			}
		}
		
		return status;
	}

	public int getVersion() {
		return 0;
	}	

}
