/*
 * Static helper that unpacks a ZwavePacket into its integer destination node id, payload bytes and
 * transmission options, then forwards them with the callback to the sender's sendDataAsynchronous.
 * It returns that result unchanged and lets the sender's exception propagate.
 */
package com.garnelix.harmony.common.device.protocol.zwave;

public class ZwaveModule
{
    public static boolean sendDataAsynchronous( IZwaveModuleSender i_zwaveModuleSender
                                              , ZwavePacket i_packet
                                              , IZwaveModuleSendDataCallback i_callback
    ) throws IZwaveModuleSender.ZwaveModuleException
    {
        boolean result = i_zwaveModuleSender.sendDataAsynchronous( i_packet.getDestinationNodeId().getZwaveNodeIdAsInt()
                                                , i_packet.getData()
                                                , i_packet.getTransmissionOptions()
                                                , i_callback
        );
        return result;
    }

}
