package com.garnelix.harmony.common.web.transfer;

import com.garnelix.harmony.util.DomUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Helpers for sending data through an ITransfer using POSTOPTIONS.
 */
public class TransferHelper
{
   /*********************************************************************
    * STATIC DATA MEMBERS
    *********************************************************************/
   private static final Logger g_logger = Logger.getLogger(TransferHelper.class);

   /*********************************************************************
    * STATIC METHODS
    *********************************************************************/

   /**
    * This will transfer both the POSTOPTIONS and the passed in parameters.
    * PARAMETERS then HEADERS .
    * 
    * @param i_pTransfer
    * @param i_Server
    * @param i_Path
    * @param i_Parameters
    * @param i_pPostOptions
    * @return TransferResult The results of the transfer.
    */
   public static TransferResult transferWithPostOptions(ITransfer i_pTransfer, String i_Server, String i_Path, Map i_Parameters,
         Element i_pPostOptions)
   {
      // Put in a default value
      Element pPostOptions = i_pPostOptions;
      // A missing options element becomes an empty POSTOPTIONS, so every lookup below falls back
      // to its default and the arguments are used as given.
      if (pPostOptions == null)
      {
         pPostOptions = DomUtil.newXmlDocument("POSTOPTIONS");
      }
      assert pPostOptions != null;

      // Get the url
      String destinationUrl = new StringBuffer().append(DomUtil.getXmlValue(pPostOptions, "PROTOCOL", "http://")).append(
            DomUtil.getXmlValue(pPostOptions, "SERVER", i_Server)).append("/").append(DomUtil.getXmlValue(pPostOptions, "PATH", i_Path))
            .toString();

      // Get all the parameters into one map
      Map parameters = new HashMap();

      // Get all the xml
      Element pXmlParameters = DomUtil.getSingleChild(pPostOptions, "PARAMETERS");
      if (pXmlParameters != null)
      {
         for (Iterator it = pXmlParameters.elementIterator("PARAMETER"); it.hasNext();)
         {
            Element pXmlParameter = (Element) it.next();
            // XML parameters go in first, so a programmatic option with the same key replaces the
            // XML value.
            addTransferOption(parameters, DomUtil.getXmlValue(pXmlParameter, "KEY"), DomUtil.getXmlValue(pXmlParameter, "VALUE"));
         }
      }

      // Add all the programmatic parameters
      if (i_Parameters != null)
      {
         // Only the values of i_Parameters are read, and each must be a TransferOption. The map's
         // own keys are ignored and the option's key is used.
         for (Iterator ParameterIt = i_Parameters.values().iterator(); ParameterIt.hasNext();)
         {
            TransferOption pOption = (TransferOption) ParameterIt.next();
            addTransferOption(parameters, pOption.getKey(), pOption.getValue());
         }
      }

      // Set the timeout out
      String defaultTimeOutString = Integer.toString(i_pTransfer.getTimeoutInMilliseconds());
      String timeoutTag = DomUtil.getXmlValue(pPostOptions, "TIMEOUT", defaultTimeOutString);
      // A TIMEOUT that is not an integer makes parseInt throw. The new timeout stays set on
      // i_pTransfer after this call, even when a fake result is returned.
      i_pTransfer.setTimeoutInMilliseconds(Integer.parseInt(timeoutTag));

      // Get the headers
      Map headers = new HashMap();

      // Get all the xml
      Element pXmlHeaders = DomUtil.getSingleChild(pPostOptions, "HEADERS");
      if (pXmlHeaders != null)
      {
         for (Iterator it = pXmlHeaders.elementIterator("HEADER"); it.hasNext();)
         {
            Element pXmlHeader = (Element) it.next();
            // Content-Type is added after the XML headers, so it replaces any HEADER whose key is
            // exactly "Content-Type". Keys are case-sensitive.
            addTransferOption(headers, DomUtil.getXmlValue(pXmlHeader, "KEY"), DomUtil.getXmlValue(pXmlHeader, "VALUE"));
         }
      }

      // Add the standard header
      addTransferOption(headers, "Content-Type", "application/x-www-form-urlencoded");

      // See if there was a fake result
      Element pFakeResult = DomUtil.getSingleChild(pPostOptions, "FAKERESULT");
      // A FAKERESULT element skips the transfer entirely. The URL and parameters built above are
      // not used.
      if (pFakeResult != null)
      {
         // This is just to fake it out and not transfer out anything
         TransferResult pReturnValue = null;
         // Get the result as string
         String fakeResultString = DomUtil.getXml(pFakeResult);
         if (fakeResultString.startsWith("<?xml"))
         {
            // Get rid of the xml expression
            int endTag = fakeResultString.indexOf("?>");
            // endTag + 2 skips past the "?>" that closes the declaration.
            fakeResultString = fakeResultString.substring(endTag + 2, fakeResultString.length());
         }
         // Get the actual return value
         String ResultString = StringUtils.substringBefore(StringUtils.substringAfter(fakeResultString, "<FAKERESULT>"), "</FAKERESULT>");
         // Only the text between the first "<FAKERESULT>" and the next "</FAKERESULT>" counts. A
         // self-closing or empty element, or one with attributes, gives "", which yields an
         // unsuccessful result with no data.
         if (ResultString.length() > 0)
         {
            pReturnValue = new TransferResult(true);
            pReturnValue.setReturnedData(ResultString);
         }
         else
         {
            pReturnValue = new TransferResult(false);
         }
         assert pReturnValue != null;

         return pReturnValue;
      }
      else
      {
         // Header order follows HashMap iteration and is unspecified.
         String HeaderString = getHeadersFromTransferOptions(headers);
         // Transfer the damn thing
         return i_pTransfer.transfer(destinationUrl, HeaderString, parameters);
      }
   }

   /**
    * Adds an option with the given key, or replaces the value of the
    * existing one.
    * 
    * @param io_Parameters
    * @param i_Key
    * @param i_Value
    */
   public static void addTransferOption(Map io_Parameters, String i_Key, String i_Value)
   {
      // See if there is an option with this key
      TransferOption pOption = (TransferOption)io_Parameters.get(i_Key);
      if (pOption == null)
      {
         // Make a new one
         pOption = new TransferOption(i_Key, i_Value);
         io_Parameters.put(i_Key, pOption);
      }
      else
      {
         pOption.setValue(i_Value);
      }
   }

   /**
    * Put the headers in the form
    * Header: Value \r\n
    * Header: Value
    * 
    * @param i_Headers
    * @return String The string ready to be put in,
    */
   private static String getHeadersFromTransferOptions(Map i_Headers)
   {
      // Turn the headers into a string that can be used.
      StringBuffer ReturnString = new StringBuffer();

      for (Iterator OptionIt = i_Headers.entrySet().iterator(); OptionIt.hasNext();)
      {
         Map.Entry pEntry = (Map.Entry) OptionIt.next();

         TransferOption pOption = (TransferOption) pEntry.getValue();
         ReturnString.append(pOption.getKey()).append(": ").append(pOption.getValue());
         if (OptionIt.hasNext())
         {
            // Add a new line character
            ReturnString.append("\r\n");
         }
      }

      return ReturnString.toString();
   }
}
