/*
 * Connects a serial port to the AbstractZwaveModule base class. Outgoing requests go to a
 * ZwaveSerialProtocolSerialize built around the port, which receives this module as its receiver.
 * Incoming response and request payloads arrive through onResponseDataFrame and onRequestDataFrame
 * and are handed to the base class's processResponse and processRequest. getName, reset and finish
 * are delegated to that same sender.
 */
package com.garnelix.harmony.common.device.protocol.zwave.rs232;

import com.garnelix.harmony.common.device.protocol.tcp.Timeout;
import com.garnelix.harmony.common.device.protocol.zwave.AbstractZwaveModule;

import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

import org.apache.log4j.Logger;

public class ZwaveRs232Module extends AbstractZwaveModule
    implements IZwaveSerialProtocolReceiver
{
    private final Logger g_logger;

    private IZwaveSerialProtocolSender m_zwaveSerialProtocolSender;


    public ZwaveRs232Module( SerialPort i_serialPort )
    {
        super( i_serialPort.getName() );
        g_logger = Logger.getLogger( ZwaveRs232Module.class.getName() + ".ZwaveRs232Module(" + i_serialPort.getName() + ")" );
        // The port must arrive with no receive threshold or timeout set. A 10 ms receive timeout
        // is then enabled, so a read waiting for data gives up after about 10 ms instead of
        // blocking.
        assert !i_serialPort.isReceiveThresholdEnabled();
        assert !i_serialPort.isReceiveTimeoutEnabled();
        try
        {
            i_serialPort.enableReceiveTimeout( 10 );
        }
        catch ( UnsupportedCommOperationException e )
        {
            assert false;
        }


        // throw serial protocol details (ie: checksum, SOP, etc) into this class
        m_zwaveSerialProtocolSender = new ZwaveSerialProtocolSerialize( this, i_serialPort );
    }


    public String getName()
    {
        return m_zwaveSerialProtocolSender.getName();
    }


    public void reset()
    {
        g_logger.info( "resetting" );
        m_zwaveSerialProtocolSender.reset();
    }


    protected void finishTalkingToModuleImp()
    {
        m_zwaveSerialProtocolSender.finish();
    }


    /**
     * Logs a warning and returns false whenever the sender reports that the frame was not sent.
     */
    protected boolean writeRequest( byte[] i_request, Timeout i_timeout )
    {
        if ( m_zwaveSerialProtocolSender.sendRequestDataFrame( i_request, i_timeout ) )
        {
            return (true);
        }
        g_logger.warn( "Could not send request" );
        return (false);
    }


    public void onResponseDataFrame( byte[] i_responsePayload )
    {
        processResponse( i_responsePayload );
    }


    public void onRequestDataFrame( byte[] i_requestPayload )
    {
        processRequest( i_requestPayload );
    }
}
