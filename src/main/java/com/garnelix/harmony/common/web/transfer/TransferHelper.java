package com.garnelix.harmony.common.web.transfer;

import com.garnelix.harmony.util.DomUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * TransferHelper is used to handle transfers via POST or GET operations. It is
 * based on options from an XML document.
 */
public class TransferHelper
{
  private static final Logger g_logger = Logger.getLogger(TransferHelper.class);

  /**
   * Performs a transfer configured by the given post options, or returns the
   * fake result they describe.
   *
   * @param i_pTransfer Transfer used to send the data.
   * @param i_Server Server used when the options do not name one.
   * @param i_Path Path used when the options do not name one.
   * @param i_Parameters Optional parameters in a java structure
   * @param i_pPostOptions Source of the data.
   * @param postOptionsTag Root tag of the fake post options, if they are created.
   *
   * @return TransferResult containing the results.
   */
  public static TransferResult transferWithPostOptions(ITransfer i_pTransfer,
                                                       String i_Server,
                                                       String i_Path,
                                                       Map i_Parameters,
                                                       Element i_pPostOptions,
                                                       String postOptionsTag)
  {
    // Without post options the URL stays null, but that case always takes the fake-result branch
    // below, so it is never sent.
    Element pPostOptions = i_pPostOptions;
    
    String DestinationUrl = null;
    if (pPostOptions != null)
    {
      DestinationUrl = DomUtil.getXmlValue(pPostOptions, "PROTOCOL", "http://") +
                       DomUtil.getXmlValue(pPostOptions, "SERVER",i_Server)+ "/" +
                       DomUtil.getXmlValue(pPostOptions, "PATH",i_Path);
    }

    Map Parameters = new HashMap();
    // XML parameters go in first so that caller parameters with the same key overwrite their
    // values.
    Element pXmlParameters = (pPostOptions != null) ? DomUtil.getSingleChild(pPostOptions, "PARAMETERS") : null;
    if (pXmlParameters != null)
    {
      Iterator it = null;
      it = pXmlParameters.elementIterator("PARAMETER");
      while ( it.hasNext() )
      {
          Element pXmlParameter = (Element) it.next();
        addTransferOption(Parameters, DomUtil.getXmlValue(pXmlParameter, "KEY"), DomUtil.getXmlValue(pXmlParameter, "VALUE"));
      }
    }

    if (i_Parameters != null)
    {
      // Only the map's values are used and each must be a TransferOption. The map keys are
      // ignored.
      Iterator ParameterIt = i_Parameters.values().iterator();
      while (ParameterIt.hasNext())
      {
        TransferOption pOption = (TransferOption) ParameterIt.next();

        addTransferOption(Parameters, pOption.getKey(), pOption.getValue());
      }
    }
    
    // Set the timeout.
    String DefaultTimeOutString = Integer.toString(i_pTransfer.getTimeoutInMilliseconds());
    // TIMEOUT replaces the transfer's current timeout, even when a fake result is returned. A
    // non-numeric value throws NumberFormatException.
    String TimeoutTag = (pPostOptions != null) ? DomUtil.getXmlValue(pPostOptions, "TIMEOUT", DefaultTimeOutString) : DefaultTimeOutString;
    i_pTransfer.setTimeoutInMilliseconds(Integer.parseInt(TimeoutTag));
    
    // Get the headers.
    boolean hasXmlCookie = false;
    Map Headers = new HashMap();
    Element pXmlHeaders = (pPostOptions != null) ? DomUtil.getSingleChild(pPostOptions, "HEADERS") : null;
    if (pXmlHeaders != null)
    {
      Iterator it = null;
      it = pXmlHeaders.elementIterator("HEADER");
      while ( it.hasNext() )
      {
        Element pXmlHeader = (Element) it.next();

        String KeyName = DomUtil.getXmlValue(pXmlHeader, "KEY");

        // The cookie header is matched without regard to case.
        if ("Cookie".equalsIgnoreCase(KeyName) == true)
        {
          hasXmlCookie = true;
        }

        addTransferOption(Headers, KeyName, DomUtil.getXmlValue(pXmlHeader, "VALUE"));
      }
    }

    // Without post options or a cookie header, answer with a fake
    // successful result instead of transferring.
    if ((pPostOptions == null) || (hasXmlCookie == false))
    {
      g_logger.debug("Create fake post options");

      // Creating the content of a fake post doc.
      pPostOptions = DomUtil.newXmlDocument(postOptionsTag);

      // This replaces any given options, so the real transfer runs only when a Cookie header was
      // configured.
      Element pFakeResult = DomUtil.appendXmlChild(pPostOptions, "FAKERESULT");
      Element pData = DomUtil.appendXmlChild(pFakeResult, "DATA");
      Element pResult = DomUtil.appendXmlChild(pData, "RESULT");
      DomUtil.setText(pResult, "Success");
    }
    
    // Added last, so it overrides a configured "Content-Type" header with exactly this key. A
    // differently cased key stays as a second header.
    addTransferOption(Headers, "Content-Type", "application/x-www-form-urlencoded");
    
    // A FAKERESULT element in the caller's own options also skips the real transfer.
    Element pFakeResult = DomUtil.getSingleChild(pPostOptions, "FAKERESULT");
    if (pFakeResult != null)
    {
      TransferResult pReturnValue = null;

      String FakeResultString = DomUtil.getXml(pFakeResult);
      // Strip the XML declaration so that only element markup remains.
      if (FakeResultString.startsWith("<?xml") == true)
      {
        int EndTag = FakeResultString.indexOf("?>");
        FakeResultString = FakeResultString.substring(EndTag + 2,  FakeResultString.length());
      }

      // Put the fake data in the result
      String ResultString = StringUtils.substringBefore(StringUtils.substringAfter(FakeResultString, "<FAKERESULT>"), "</FAKERESULT>");
      // The text between the first <FAKERESULT> and </FAKERESULT> tags. For example,
      // "<FAKERESULT><DATA>x</DATA></FAKERESULT>" gives "<DATA>x</DATA>". If the tags are not
      // found, the text is empty and the result is a failure.
      if (ResultString.length() > 0)
      {
        pReturnValue = new TransferResult(true);
        pReturnValue.setReturnedData(ResultString);
      }
      else
      {
        pReturnValue = new TransferResult(false);
      }

      assert(pReturnValue != null);
      return pReturnValue;
    }
    else
    {
      // Posting the actual data.
      String HeaderString = getHeadersFromTransferOptions(Headers);
      // DestinationUrl is non-null here, because reaching this branch requires the caller's post
      // options.
      return i_pTransfer.transfer(DestinationUrl, HeaderString, Parameters);
    }
  }

  /**
   * Adds a transfer option to the set of parameters/values.
   *
   * @param io_Parameters Options keyed by name; an existing option gets the new value.
   * @param i_Key Name of the option.
   * @param i_Value Value of the option.
   */
  public static void addTransferOption(Map io_Parameters, String i_Key, String i_Value)
  {
    // An existing key keeps its option object and only its value changes.
    TransferOption pOption = (TransferOption) io_Parameters.get(i_Key);
    if(pOption == null)
    {
      pOption = new TransferOption(i_Key, i_Value);
      io_Parameters.put(i_Key, pOption);
    }
    else
    {
      pOption.setValue(i_Value);
    }
  }

  /**
   * Builds header string from stored transfer options.
   *
   * @param i_Headers - Source of the options
   *
   * @return String containing all of the headers, separated by CRLF.
   */
  private static String getHeadersFromTransferOptions(Map i_Headers)
  {
    StringBuffer ReturnString = new StringBuffer();

    Iterator OptionIt = i_Headers.entrySet().iterator();
    while(OptionIt.hasNext())
    {
      java.util.Map.Entry pEntry = (java.util.Map.Entry) OptionIt.next();
      
      TransferOption pOption = (TransferOption) pEntry.getValue();
      // Header order follows HashMap iteration, not insertion. CRLF goes only between headers,
      // with none after the last. For example: "Cookie: a\r\nContent-Type:
      // application/x-www-form-urlencoded".
      ReturnString.append(pOption.getKey()).append(": ").append(pOption.getValue());
      
      if (OptionIt.hasNext())
      {
        ReturnString.append("\r\n");
      }
    }
    return ReturnString.toString();
  }
}
