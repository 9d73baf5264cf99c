package com.garnelix.harmony.common.device.services.learnir;

/**
 * 
 * This interface defines the learn IR service: it makes the unit learn an IR signal
 * and hands the result on to its receiver.
 *
 */

public interface ILearnIrServiceSender
{
   /**
    * Sets the receiver of the learned signal. A receiver that also implements
    * ILearnIrServiceCarrierReceiver gets the signal as carrier intervals.
    */
   public void setReceiver(ILearnIrServiceReceiver i_receiver);


   /**
    * Starts learning.
    * @return true if the unit started learning.
    */
   public boolean startLearningIr(int i_options);


   /**
    * Stops learning before the unit finishes on its own.
    */
   public void terminateLearningIrEarly();


   /**
    * Blocks until learning has stopped.
    */
   public void waitForLearningIrStop();
}
