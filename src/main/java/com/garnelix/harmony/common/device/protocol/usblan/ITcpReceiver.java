/*
 * Receives incoming TCP data one byte per call and can drop anything it has buffered.
 */
package com.garnelix.harmony.common.device.protocol.usblan;

public interface ITcpReceiver
{
    public void onTcpPacket(byte i_packet);

    public void clearBuffer();
}
