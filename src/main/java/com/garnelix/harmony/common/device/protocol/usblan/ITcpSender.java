/*
 * Contract for queuing outgoing TCP data, linking the receiver of incoming bytes, waking waiters
 * and ending communication.
 */
package com.garnelix.harmony.common.device.protocol.usblan;

public interface ITcpSender
{

    public void sendTcpPackets(byte[][] i_data);

    public void sendTcpPacket(byte[] i_data);

    public void clearBuffer();

    public void setTcpReceiver(ITcpReceiver i_TcpReceiver);

    public void notifyReceiverHasPendingTcpPackets();

    public boolean isValid();
    
    public void finishCommunication();
}
