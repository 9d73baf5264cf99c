/*
 * Keeps one shared ServiceManager with an API-mode flag that enterAPIMode sets, leaveAPIMode
 * clears and isAPIMode reports.
 */
package com.garnelix.harmony.common.services;

import org.apache.log4j.Logger;

public class ServiceManager extends AbstractService {
   private static Logger LOGGER = Logger.getLogger(ServiceManager.class);
   /**
    * Created once when the class loads, so getInstance always returns this same object.
    */
   private static final ServiceManager INSTANCE = new ServiceManager();
   protected boolean m_isAPIMode = false;
   
   public static ServiceManager getInstance() {
      return INSTANCE;
   }
   
   public int getVersion() {
      return 0;
   }
   
   public void enterAPIMode() {
      LOGGER.debug("Enter API mode");
      m_isAPIMode = true;
   }
   
   /**
    * Calls are not counted, so one leave clears the flag after any number of enters.
    */
   public void leaveAPIMode() {
      LOGGER.debug("Leave API mode");
      m_isAPIMode = false;
   }
   
   public boolean isAPIMode() {
      return m_isAPIMode;
   }
}
