package com.garnelix.harmony.cappuccino.services.zwave;

import com.garnelix.harmony.common.device.protocol.tcp.Timeout;
import com.garnelix.harmony.common.device.protocol.zwave.AbstractZwaveModule;

import org.apache.log4j.Logger;

/*
 * Implmented by devices that are zwave-aware and implement the IZwaveSerialService to pass data in/out the device.
 * This module will handle communicating back and forth with the device and will expose the z-wave requests and callbacks to the zwave aware device. 
 */
public class ZwaveServiceModule extends AbstractZwaveModule
		implements
			IZwaveModuleServiceReceiver {
	private final static Logger g_logger = Logger.getLogger(ZwaveServiceModule.class);
	private final IZwaveModuleServiceSender m_zwaveModuleServiceSender;
	/**
	 * Tracks a single outstanding request. writeRequest sets it and onResponse clears it, so only
	 * one request may be in flight at a time.
	 */
	private boolean m_isWaitingForResponseToRequest = false;

	public ZwaveServiceModule(IZwaveModuleServiceSender i_zwaveModuleServiceSender) {
		super(i_zwaveModuleServiceSender.toString());

		m_zwaveModuleServiceSender = i_zwaveModuleServiceSender;
		// Registers this module so the sender pushes incoming requests and responses up to it.
		m_zwaveModuleServiceSender.setZwaveModuleServiceReceiver(this);

	}

	//////////////////////////////////////////////////////
	// Callbacks from ZWave Module Service Sender
	//////////////////////////////////////////////////////
	@Override
	public void onResponse(byte[] i_response) {
		// With assertions enabled, a response arriving when no request is outstanding fails here.
		assert(m_isWaitingForResponseToRequest);
		m_isWaitingForResponseToRequest = false;
		processResponse(i_response);
	}

	@Override
	public void onRequest(byte[] i_request) {
		// Requests from the device do not touch the outstanding-request flag.
		processRequest(i_request);
	}

	//////////////////////////////////////////////////////
	// AbstractZwaveModule Overrides - this is what uses the above
	//////////////////////////////////////////////////////
	@Override
	protected boolean writeRequest(byte[] i_request, Timeout i_timeout) {
		assert (! m_isWaitingForResponseToRequest);
		// Set before sending so a response that arrives during the send finds it already true.
		m_isWaitingForResponseToRequest = true;
		if (m_zwaveModuleServiceSender.sendRequest(i_request)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void finishTalkingToModuleImp() {
		// TODO: find out what is this supposed to do
		assert (false);
	}

	@Override
	public void reset() {
		// TODO: find out what is this supposed to do
		assert (false);
	}

	@Override
	public String getName() {
		// TODO: find out what is this supposed to do
		assert (false);
		return m_zwaveModuleServiceSender.toString();
	}
}
