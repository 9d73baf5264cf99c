/*
 * Receives the outcome of an asynchronous sendData; the calls shown pass reason 0.
 */
package com.garnelix.harmony.common.device.protocol.zwave;

public interface IZwaveModuleSendDataCallback {
    void onSendPacket(boolean i_wasPacketSent, int reason);
}
