package com.garnelix.harmony.common.web.transfer;

/**
 * Results of a transfer.
 */
public class TransferResult
{
   /*********************************************************************
    * DATA MEMBERS
    *********************************************************************/
   private boolean m_WasSuccessful = false;
   /**
    * -1 means no code was set.
    */
   private int m_transferCode = -1;
   private String m_transferMsg = null;
   private String m_Data = null;
   
   /*********************************************************************
    * CONSTRUCTION / DESTRUCTION / FINALIZATION
    *********************************************************************/

   /**
    * @param i_WasSuccessful
    */
   public TransferResult(boolean i_WasSuccessful)
   {
      m_WasSuccessful = i_WasSuccessful; 
   }
 
   public boolean wasSuccessful()
   {
      return m_WasSuccessful;
   }
   
   /**
    * Success can be changed after construction, independently of any data already set.
    */
   public void setResult(boolean result)
   {
      m_WasSuccessful = result; 
   }
   
   /**
    * Gets the transfer result code.  Will return -1 if not set (or not supported).
    * @return The result code.
    */
   public int getTransferCode()
   {
      return m_transferCode;
   }
   /**
    * Sets the transfer result code.
    * @param i_code
    */
   public void setTransferCode(int i_code)
   {
      m_transferCode = i_code;
   }
   /**
    * Gets the transfer result message.  Will return null if not set.
    * @return The string message specified (or null if none).
    */
   public String getTransferMessage()
   {
      return m_transferMsg;
   }
   /**
    * Sets the transfer result message.
    * @param i_message
    */
   public void setTransferMessage(String i_message)
   {
      m_transferMsg = i_message;
   }

   
   /**
    * @return true if some data was returned.
    */
   public boolean wasDataReturned()
   {
      // Data implies success. Setting data on a result built as unsuccessful breaks this
      // assertion.
      if (m_Data != null)
      {
         assert wasSuccessful();
         return true;
      }
      else
      {
         return false;
      }
   }
   
   /**
    * @return String The returned data.
    */
   public String getReturnedData()
   {
      // Call only after wasDataReturned() is true. Without assertions, null is returned.
      assert (m_Data != null);
      
      return m_Data;
   }
   
   /**
    * Set the returned data.
    * @param i_Data
    */
   public void setReturnedData(String i_Data)
   {
      // Data may be set only once, and never to null. With assertions off, a second call
      // overwrites the first.
      assert (i_Data != null);
      assert (m_Data == null);
      
      m_Data = i_Data;
   }
   
}
