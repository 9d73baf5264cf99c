/*
 * Declares access to a device's state variables: fetching the whole set, replacing it, and reading
 * or writing one value by its index.
 */
package com.garnelix.harmony.common.device.services.statevariable;

import com.garnelix.harmony.common.services.ServiceException;

public interface IStateVariableService
{

  public abstract StateVariables getStateVariables();
  public abstract void          updateStateVariables(StateVariables i_StateVariables) throws ServiceException;

  public abstract int           readStateVariable(int i_Index) throws ServiceException;
  public abstract void          writeStateVariable(int i_Index, int i_Value) throws ServiceException;

}
