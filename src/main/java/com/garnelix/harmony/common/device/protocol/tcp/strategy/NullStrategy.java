/*
 * Implements the channel strategy as a no-op: no error is ever reported, and shouldCreatePacket
 * returns the caller's flag, so a packet is built only when one is required. The per-packet
 * callbacks assert false, failing only when assertions are enabled.
 */
package com.garnelix.harmony.common.device.protocol.tcp.strategy;

/**
 * Null strategy. Always "succeeds." Makes no effect on the ability of the TcpClientChannel to do its work.
 */
public class NullStrategy implements ITcpChannelStrategy
{
   public void notifyValidPacket()
   {
   }

   public void notifyInvalidPacket(boolean i_isFromPast)
   {
   }

   public boolean isInErrorState()
   {
      return false;
   }

   /**
    * Keeps no information object, since nothing here asks whether send data is pending.
    */
   public void setInformation(ITcpChannelStrategyInformation i_information)
   {
      assert false;
   }

   public void startPacket()
   {
      assert false;
   }

   public void notifyPositiveReceiveData()
   {
      assert false;
   }

   public void notifyNeutralReceiveData()
   {
      assert false;
   }

   public void notifyNegativeReceiveData()
   {
      assert false;
   }

   public void finishPacket()
   {
      assert false;
   }

   public boolean shouldCreatePacket(boolean i_mustCreatePacket)
   {
      return i_mustCreatePacket;
   }
}
