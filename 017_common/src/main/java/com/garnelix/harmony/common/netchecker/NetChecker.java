package com.garnelix.harmony.common.netchecker;

import com.garnelix.harmony.common.web.transfer.HttpResponse;
import com.garnelix.harmony.common.web.transfer.HttpTransfer;
import com.garnelix.harmony.common.web.transfer.TransferResult;
import com.garnelix.harmony.oemdata.oemskin.Skin;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
* This class is used to perform a network/proxy check.
**/

public class NetChecker
{

  /******************************************************************************************************
   *
   * Class Data
   *
   */
  private static final Logger g_logger = Logger.getLogger(NetChecker.class);

  /**
   * Applied to every HttpTransfer this class creates, in milliseconds (30000 = 30 seconds).
   */
  private static final int DEFAULT_TIMEOUT = 30000;
  
  /******************************************************************************************************
  *
  * Instance Variables
  *
  */
  // the url to connect
  //
  private String m_url = null;

  // m_isFinished - true if network check has been finished, false otherwise.
  //
  private boolean m_isFinished = true;
  
  // m_isProxyError - true if a proxy error was detected, false otherwise
  //
  private boolean m_isProxyError = false;
  
  // m_isMaintenance - true if the host reported maintenance, false otherwise
  //
  private boolean m_isMaintenance = false;
  
  // m_wasError - true if there was an error, false otherwise
  //
  private boolean m_wasError = false;
  
  // Status of GET operation
  //
  private boolean m_GETStatus = false;

  // Status of Binary Download operation
  //
  private boolean m_DLStatus = false;

  // First time executing link
  //
  private boolean m_firstTime = true;
  
  private String m_UserAgent;
  
  
  private Skin m_Skin;

  /******************************************************************************************************
  *
  * Constructor
  *
  */
  
  /**
	 * Constructor for a NetChecker checking against the given url.
	 */

  public NetChecker(String userAgent, Skin skin, String i_url)
  {
	  // Only the first-time probe in doNetCheck fetches this full URL. The netcheck requests use
	  // only its protocol and host.
	  m_url = i_url;
	  m_Skin = skin;
	  m_UserAgent = userAgent;
  }


  /*********************************************************************************************************
  *
  * Accessor for m_url
  *
  */
  public String getUrl()
  {
    return m_url;
  }

  /**
   * Takes effect on the next doNetCheck. m_firstTime is not reset, so after a passed binary check
   * the new URL gets neither the probe nor the binary check.
   */
  public void setUrl(String url)
  {
    m_url = url;
  }
  
  /*********************************************************************************************************
  *
  * Accessor for m_isFinished
  *
  */
  public boolean isFinished()
  {
    // True before any check and after each run; false only while doNetCheck is running.
    return m_isFinished;  
  }
  
  /*********************************************************************************************************
  *
  * Accessor for m_isMaintenance
  *
  */
  public boolean isMaintenance()
  {
    return m_isMaintenance;  
  }
  
  /*********************************************************************************************************
  *
  * Accessor for m_wasError
  *
  */
  public boolean wasError()
  {
    return m_wasError;  
  }

  /*********************************************************************************************************
  *
  * Accessor for m_GETStatus
  *
  */
  public boolean wasInetError()
  {
	// check the error status of the message type sent to the host
	//  	
    return (!m_GETStatus);  
  }
  
  /*********************************************************************************************************
  *
  * Accessor for m_DLStatus
  *
  */
  public boolean wasBinaryError()
  {
	// check the results of the binary download error  
	//  	
	return (!m_DLStatus);  
  }
  
  /*********************************************************************************************************
  *
  * Accessor for m_isProxyError
  *
  */
  public boolean wasProxyError()
  {
	// check the results of HTTP Response   	
	//
    return m_isProxyError;  
  }
  

  /*********************************************************************************************************
  *
  * DoNetCheck method
  *
  */
  public synchronized void doNetCheck()
  {
    // The first run probes the full URL. Every run then GETs the netcheck page. After a successful
    // GET, runs continue with the MD5 binary check until that check first passes; from then on
    // only the GET runs.
    long startMillis = 0;
    long endMillis = 0;

    // See if we can do timing information
    //
    if( g_logger.isDebugEnabled() )
    {
      startMillis = System.currentTimeMillis();
    }
    
    m_wasError = false;
    
    m_isFinished = false;
    
    m_isMaintenance = false;
    
    if(m_firstTime)
    {    	 
    	 HttpTransfer sender = new HttpTransfer( m_UserAgent, m_Skin);
         sender.setTimeoutInMilliseconds( DEFAULT_TIMEOUT );

     	     	 
    	 // This request may itself result in a 407
         //
         HttpResponse pResponse = sender.simpleHttpGet(m_url);

         // Proxy status from this probe is cleared just below. The maintenance flag from the probe
         // survives only if the GET then succeeds.
         m_isProxyError = isProxyError(pResponse);

         m_isMaintenance = checkMaintenancePage(pResponse);
         
           
    }
    
    // From here on, proxy status comes only from the GET result.
    m_isProxyError = false;
    
    TransferResult pResult = checkHttpGET();
    
    m_GETStatus = pResult.wasSuccessful();

    if(!m_GETStatus)
    {
    	m_wasError = true;
    	// 407 is the HTTP Proxy Authentication Required status; a transfer code of -4 is treated
    	// as maintenance.
    	m_isProxyError = (pResult.getTransferCode() == 407);
    	m_isMaintenance = (pResult.getTransferCode() == -4);
    }
    else if(m_firstTime)
    {
    	// Runs only after a successful GET and only until it first passes. When skipped,
    	// m_DLStatus keeps its previous value, which is false before any pass.
    	m_DLStatus = checkBinaryDownload();
    	if(!m_DLStatus)
    	{
    		m_wasError = true;
    	}
    	else
    	{
    		m_firstTime = false;
    	}
    }
    
    

    if( g_logger.isDebugEnabled() )
    {
      endMillis = System.currentTimeMillis();
      g_logger.debug( "doNetCheck: time consumed: " + ( endMillis - startMillis ) + " ms" );
      
    }

    // Set after all status fields, so a poller that sees true reads this run's results.
    m_isFinished = true;
    
  }

  private boolean isProxyError(HttpResponse response)

  {

    

     return response.isProxyResponse();

  }

  
  private boolean checkMaintenancePage(HttpResponse response)

  {

     return response.isMaintenancePage();

  }
  
 public TransferResult checkHttpGET()
 {
	 // create the URL to the actual network page in GET action
	 //
	 String getUrl = getNetCheckUrl("get");
	 
	 TransferResult pResult = doHttpAction(getUrl);
	 
	 return pResult;
	 
 }
 
 private boolean checkBinaryDownload()
 {
 	// False unless both requests succeed and the body's MD5 equals the trimmed checksum text. The
 	// comparison is case-sensitive against lowercase hex.
 	boolean result = false;
 	
 	// fetch the expected checksum, then the binary, and compare the binary's MD5 to it
	//
	 String tgtMD5File = getNetCheckUrl("md5");
	 
     TransferResult checkSumRes = doHttpAction(tgtMD5File);

	 if(checkSumRes.wasSuccessful())
	 {
		 String checkSumData = checkSumRes.getReturnedData();
		 
	     String tgtBinFile = getNetCheckUrl("bin");
		 
	     TransferResult binaryRes = doHttpAction(tgtBinFile);
		 
		 if(binaryRes.wasSuccessful())
		 {
			 String binFileData = binaryRes.getReturnedData();
			 
			 // The hash covers the returned text re-encoded with the platform default charset, not
			 // the raw response bytes.
			 String md5sum = md5(binFileData);
			 
			 String fileSum = checkSumData.trim();
			 
			 if(md5sum.equals(fileSum))
			 {
				 result = true;
			 }
		 }
		 
	 }
	 
	 return result;
 }

 private TransferResult doHttpAction(String i_Url)
 {
	 return doHttpAction(i_Url, null);
 }

 private TransferResult doHttpAction(String i_Url, String i_Headers)
 {
	 
	 if(i_Headers == null)
	 {
		 i_Headers="";
	 }
	 
	 // Each request gets a new transfer with the 30 second timeout.
	 HttpTransfer sender = new HttpTransfer( m_UserAgent, m_Skin );

     sender.setTimeoutInMilliseconds( DEFAULT_TIMEOUT );

     
     // This request may itself result in a 407
     //
     TransferResult pResult = sender.transfer(i_Url, i_Headers, new HashMap(), false);
	 
	 return pResult;
 }
 
 private static String md5(String i_file)
 {
  

    try
    {
      StringBuffer sb = new StringBuffer();
      byte[] digestinbuffer = messageDigest(i_file);
     
      for (int i=0;i < digestinbuffer.length; i++)
      {
        // & 0xff maps the signed byte to 0..255. Single digits are zero-padded, so 0x0a gives "0a"
        // and 16 bytes give 32 characters.
        String md = Integer.toHexString(digestinbuffer[i] & 0xff);
        if (md.length() < 2)
        {
          sb.append('0');
        }
        sb.append(md);
      }

      return sb.toString();
    }
    catch (Exception e)
    {
      g_logger.error(e.toString());
    }
     
    // Null means the digest could not be computed.
    return null;
 }
 
 private static byte[] messageDigest(String i_file)
 {
	 try
	 {
		 MessageDigest md = MessageDigest.getInstance("MD5");
         // getBytes() uses the platform default charset.
         byte[] buffer = i_file.getBytes();
         md.update(buffer,0,buffer.length);
         return md.digest();
	 }
	 catch (Exception e)
	 {
		g_logger.error(e.toString()); 
	 }
	 
	 return null;

 }
 
 private String getTargetHostname(String i_url)
 {
	 URL url = null;
	 
	 try
	 {
		 url = new URL(i_url);
	 }
	 catch(MalformedURLException mue)
	 {
		 g_logger.error(mue.getMessage());
		 // Returns null for a malformed URL.
		 return null;
	 }
	 
	 return url.getProtocol()+"://"+url.getHost();
 }
 
 private String getNetCheckUrl(String mode)
 {
	 String tgtHost = getTargetHostname(m_url);
	 
	 String fileUrl = tgtHost+"/easyzapper/netcheck.asp?mode="+mode;
	 
	 return fileUrl;
 }
  
}
