package com.garnelix.harmony.common.device.services.devicecontrolleraction;

import com.garnelix.harmony.common.services.ServiceException;

/**
 * 
 * This interface defines the device controller action service: it executes the
 * actions of a configuration, once or repeated.
 *
 */

public interface IDeviceControllerActionService
{
   /**
    * Executes the requested action, as long as the requested configuration version
    * matches the current configuration version of the device controller.
    * @param i_version The configuration version for which the action is valid.
    * @param i_action The action to execute.
    * @throws ServiceException Thrown if an error occurs.
    */
   public void executeAction(ConfigurationVersion i_version, int i_action) throws ServiceException;


   /**
    * Executes the requested actions in i_actions, as long as the requested
    * configuration version matches the current configuration version of the device controller.
    * @param i_version The configuration version for which these actions are valid.
    * @param i_numActions Number of actions in i_actions.
    * @param i_actions The array of actions to execute.
    * @throws ServiceException Thrown if an error occurs.
    */
   public void executeAction(ConfigurationVersion i_version, int i_numActions, int[] i_actions) throws ServiceException;


   /**
    * Starts repeating an action.
    * @return the handle of the repeated action.
    */
   public int executeRepeatedAction(ConfigurationVersion i_version, int i_action, int i_timeout) throws ServiceException;


   /**
    * Keeps a repeated action going. i_handle is the value returned by executeRepeatedAction.
    */
   public void continueRepeatedAction(int i_handle, int i_timeout) throws ServiceException;


   /**
    * Ends the repeated action with the given handle, which executeRepeatedAction returned.
    */
   public void finishRepeatedAction(int i_handle) throws ServiceException;
}
