/*
 * Implements the channel strategy with logging only: isInErrorState is constant false, and
 * shouldCreatePacket hands back the caller's flag. The per-packet callbacks each hold a bare
 * assert false, so they throw AssertionError when assertions are enabled and do nothing otherwise.
 */
package com.garnelix.harmony.common.device.protocol.tcp.strategy;

import org.apache.log4j.Logger;

/**
 * Logging strategy. Logs valid and invalid packet notifications; never reports an error state.
 */
public class LoggingStrategy implements ITcpChannelStrategy
{

   private static final Logger g_logger = Logger.getLogger(LoggingStrategy.class);      
      
   public void notifyValidPacket()
   {
      g_logger.warn("Received Valid packet");
   }
   
   /**
    * Both notifications log at warn level; the flag is appended to the text as true or false.
    */
   public void notifyInvalidPacket(boolean i_isFromPast)
   {
      g_logger.warn("Received invalid packet " + i_isFromPast);
   }
   
   public boolean isInErrorState()
   {
      return false;
   }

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
      assert false;
      return i_mustCreatePacket;
   }
}
