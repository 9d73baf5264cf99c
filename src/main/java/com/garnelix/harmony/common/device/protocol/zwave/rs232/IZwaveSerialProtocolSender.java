/*
 * Transport side of the serial protocol: it resets, finishes, sends a request frame within a
 * timeout and reports a name.
 */
package com.garnelix.harmony.common.device.protocol.zwave.rs232;

import com.garnelix.harmony.common.device.protocol.tcp.Timeout;

public interface IZwaveSerialProtocolSender
{
    void reset();

    void finish();

    boolean sendRequestDataFrame( byte[] i_data, Timeout i_timeout );

    String getName();
}
