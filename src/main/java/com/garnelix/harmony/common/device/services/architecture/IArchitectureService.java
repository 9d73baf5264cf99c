package com.garnelix.harmony.common.device.services.architecture;

import com.garnelix.harmony.common.device.progress.IProgressContext;
import com.garnelix.harmony.common.services.ServiceException;

import java.util.Calendar;
import java.util.Iterator;

/**
 * 
 * This interface defines the architecture service: the memory layout of the unit
 * (configuration, event and data areas), its timing constants and the start of
 * a configuration.
 *
 */

public interface IArchitectureService
{
   /**
    * @return an iterator over the data records (UnitData) of the unit.
    */
   public Iterator getDataIterator();


   /**
    * @return an iterator over the events (UnitEvent) recorded by the unit.
    */
   public Iterator getEventIterator();


   /**
    * @return the time in seconds the unit takes to reboot.
    */
   public int getRebootDelaySeconds();


   /**
    * @return the time out in milliseconds to wait for an answer of the unit.
    */
   public int getCommunicationTimeConstant();


   /**
    * The configuration base address is separate from the two virtual start addresses below. This
    * interface does not define how they map.
    */
   public int getConfigurationBaseAddress();


   public int getEmbeddedConfigurationStartVirtualAddress();


   public int getUserConfigurationStartVirtualAddress();


   /**
    * @return the address range holding the events, or null if the unit has none.
    */
   public AddressRange getEventAddressRange() throws ServiceException;


   /**
    * @return the address range holding the data records, or null if the unit has none.
    */
   public AddressRange getDataAddressRange() throws ServiceException;


   /**
    * @return the date from which the unit counts the time of its events.
    */
   public Calendar getConfigurationBaseDate() throws ServiceException;


   /**
    * i_Locked selects locking or unlocking. Progress goes to the given context, and failures
    * surface as ServiceException.
    */
   public boolean setBootLock(IProgressContext i_ProgressContext, boolean i_Locked) throws ServiceException;


   /**
    * Both arguments are passed through as plain ints. Failures surface as ServiceException.
    */
   public void startConfiguration(int i_EntryPoint, int i_Configuration) throws ServiceException;
}
