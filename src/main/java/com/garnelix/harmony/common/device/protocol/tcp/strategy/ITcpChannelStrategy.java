package com.garnelix.harmony.common.device.protocol.tcp.strategy;

/**
 *
 * Interface that defines a TCP channel strategy
 */
public interface ITcpChannelStrategy
{
   /**
    * Gives the strategy its source for pending outgoing data. TimingStrategy reads it in
    * shouldCreatePacket, so set it before that is called.
    */
   void setInformation(ITcpChannelStrategyInformation i_information);

   // allows a strategy instance to enforce order-of-callbacks
   void startPacket();

   /**
    * We have received some data and believe it is from a valid packet
    */
   void notifyPositiveReceiveData();

   /**
    * We have some neutral data that doesn't necessarily make us believe
    * we have received a packet or one that was in error or incomplete
    */
   void notifyNeutralReceiveData();

   /**
    * We have received data that appears to be definately from packet that is invalid
    * either due to a checksum error or junk data from somewhere.
    */
   void notifyNegativeReceiveData();

   /**
    * Called after the code processing input data decides to finish processing the packet
    * and await subsequent packet. Shouldn't be called on buffer that is only partially
    * processed.
    */
   void finishPacket();

   /**
    * Allows strategy to detect error states
    * @return true if errored state, false otherwise
    */
   boolean isInErrorState();

   /**
    * Returns whether to create a packet now. Every implementation here returns true when
    * i_mustCreatePacket is true.
    */
   boolean shouldCreatePacket(boolean i_mustCreatePacket);
}
