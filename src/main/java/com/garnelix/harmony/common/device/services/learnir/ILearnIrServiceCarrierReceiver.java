package com.garnelix.harmony.common.device.services.learnir;

/**
 * 
 * This interface receives a learned IR signal as carrier and space intervals.
 *
 */

public interface ILearnIrServiceCarrierReceiver
{
   /**
    * Notification that a carrier signal has been detected.
    * @param i_initialOnTimeInMicroseconds on time of the first pulse
    * @param i_initialEnvelopeTimeInMicroseconds time of the first carrier envelope
    * @param i_numClocksInInitialEnvelope number of carrier clocks in the first envelope
    */
   public void onCarrierIrDetected(int i_initialOnTimeInMicroseconds, int i_initialEnvelopeTimeInMicroseconds, int i_numClocksInInitialEnvelope);


   /**
    * Notification of the next interval of the signal.
    * @param i_isCarrier true for a carrier interval, false for a space
    * @param i_timeInMicroseconds length of the interval
    */
   public void onCarrierIrDuration(boolean i_isCarrier, int i_timeInMicroseconds);


   /**
    * Notification that the carrier signal has ended.
    * @param i_wasError true if the signal ended with an error.
    */
   public void onCarrierIrFinished(boolean i_wasError);
}
