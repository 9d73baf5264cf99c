package com.garnelix.harmony.common.web.transfer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A key/value pair used as a transfer parameter or header.
 */
public class TransferOption
{
   /*********************************************************************
    * DATA MEMBERS
    *********************************************************************/
   private String m_Key = null;
   private String m_Value = null;

   /*********************************************************************
    * CONSTRUCTION / DESTRUCTION / FINALIZATION
    *********************************************************************/
   /**
    * Constructor
    * @param i_Key 
    * @param i_Value
    */
   public TransferOption(String i_Key, String i_Value)
   {
      // Null keys or values are caught only when assertions are enabled.
      m_Key = i_Key;
      m_Value = i_Value;
      assert m_Key != null;
      assert m_Value != null;
   }

   /**
    * @return String The key.
    */
   public String getKey()
   {
      return m_Key;
   }

   /**
    * @return String The value.
    */
   public String getValue()
   {
      return m_Value;
   }
   /**
    * Set the value.
    * @param i_Value
    */
   public void setValue(String i_Value)
   {
      m_Value = i_Value;
      assert m_Value != null;
   }
   
   /**
    * Create the form encoded key=value string.
    * @return String
    */
   public String getAsFormEncodedString()
   {
      // Both parts are encoded separately. Key "a b" with value "x&y" gives "a+b=x%26y".
      return new StringBuffer().append(formEncode(m_Key)).append("=").append(formEncode(m_Value)).toString();
   }
   
   /**
    * Encode a string.
    * @param i_String
    * @return String
    */
   private String formEncode(String i_String)
   {
      String s = null;
      try
      {
         // UTF-8 must be supported on every Java platform, so the catch is not expected to run.
         s = URLEncoder.encode(i_String, "UTF-8");
      }
      catch(UnsupportedEncodingException uee)
      {
          // Just eat it
      }
      return s;
   }
}
