/*
 * Registers the receiver for callbacks and sends raw request bytes, reporting a boolean result.
 */
package com.garnelix.harmony.cappuccino.services.zwave;

public interface IZwaveModuleServiceSender
{
   public void setZwaveModuleServiceReceiver(IZwaveModuleServiceReceiver i_ZWaveModuleServiceReceiver);

   public boolean sendRequest(byte[] i_data);
}
