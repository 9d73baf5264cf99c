/*
 * Callback through which Z-Wave requests and responses arrive as raw bytes.
 */
package com.garnelix.harmony.cappuccino.services.zwave;

public interface IZwaveModuleServiceReceiver
{
   public void onRequest(byte[] i_data);

   public void onResponse(byte[] i_data);
}
