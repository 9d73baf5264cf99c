package com.garnelix.harmony.common.device.services.learnir;

/**
 * 
 * This interface receives the notifications of the learn IR service.
 *
 */

public interface ILearnIrServiceReceiver
{
   /**
    * Notification that the unit received a signal it can not learn.
    */
   public void onUnsupportedSignalType();


   /**
    * Notification that learning has finished.
    * @param i_wasError true if learning ended with an error.
    */
   public void onLearnFinished(boolean i_wasError);
}
