/*
 * Receives the payloads of incoming frames, split into response and request types.
 */
package com.garnelix.harmony.common.device.protocol.zwave.rs232;

public interface IZwaveSerialProtocolReceiver
{

    void onResponseDataFrame( byte[] i_responsePayload );

    void onRequestDataFrame( byte[] i_requestPayload );
}
