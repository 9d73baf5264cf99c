/*
 * Connects AbstractZwaveModule to an IZwaveModuleServiceSender. At construction it registers
 * itself as the sender's receiver. It writes requests through the sender and passes incoming
 * requests and responses to the base class's processRequest and processResponse.
 */
package com.garnelix.harmony.cappuccino.services.zwave;

import com.garnelix.harmony.common.device.protocol.tcp.Timeout;
import com.garnelix.harmony.common.device.protocol.zwave.AbstractZwaveModule;

import org.apache.log4j.Logger;

public class ZwaveServiceModule extends AbstractZwaveModule implements IZwaveModuleServiceReceiver {
	
	private static final Logger g_logger = Logger.getLogger(ZwaveServiceModule.class);
	
	private final IZwaveModuleServiceSender m_zwaveModuleServiceSender;
	
	/**
	 * Set by writeRequest and cleared by onResponse. Only assertions read it; they require a
	 * response between any two requests.
	 */
	private boolean m_isWaitingForResponseToRequest = false;
	
	public ZwaveServiceModule(IZwaveModuleServiceSender i_zwaveModuleServiceSender) {
		super(i_zwaveModuleServiceSender.toString());

		m_zwaveModuleServiceSender = i_zwaveModuleServiceSender;
		m_zwaveModuleServiceSender.setZwaveModuleServiceReceiver(this);
	}
	
	// From IZwaveModuleServiceReceiver
	@Override
	public void onResponse(byte[] i_response) {
		assert m_isWaitingForResponseToRequest;
		m_isWaitingForResponseToRequest = false;
		processResponse(i_response);
	}
	
	// From IZwaveModuleServiceReceiver
	@Override
	public void onRequest(byte[] i_request) {
        processRequest(i_request);
	}
	
	protected boolean writeRequest(byte[] i_request, Timeout i_timeout) {
		assert !m_isWaitingForResponseToRequest; // One must be processed before another
		m_isWaitingForResponseToRequest = true;
		// The timeout is not used; the result is the sender's success flag.
		return m_zwaveModuleServiceSender.sendRequest(i_request);
	}
	
	protected void finishTalkingToModuleImp() {
		assert false;
	}
	
	public String getName() {
		assert false;
		return m_zwaveModuleServiceSender.toString();
	}
	
	public void reset() {
		assert false;
	}

}
