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
 * Network Checker. Checks the connection to the internet using the TCP GET request.
 * It also checks the binary download to ensure the TCP GET isn't blocked by the
 * proxy server. When used, you have to instantiate this once and call 'doNetCheck()'
 * whenever needed.
 */
public class NetChecker
{
   private static final Logger g_logger = Logger.getLogger(NetChecker.class);
   /**
    * Applied to each HttpTransfer on its own, so a first check that makes four requests (main url,
    * get, md5, bin) can wait on up to four timeouts.
    */
   private static final int DEFAULT_TIMEOUT = 10000;

   private String m_url = null;
   /**
    * Starts true, so isFinished() reports done before any check has run. doNetCheck clears it
    * while a run is in progress.
    */
   private boolean m_isFinished = true;
   private boolean m_isProxyError = false;
   private boolean m_isMaintenance = false;
   private boolean m_wasError = false;
   /**
    * Both status flags start false, so wasInetError() and wasBinaryError() report true until a
    * check succeeds. m_DLStatus is updated only on first-time runs and keeps its value afterwards.
    */
   private boolean m_GETStatus = false;
   private boolean m_DLStatus = false;
   /**
    * Stays true until one run passes both the GET and the binary download. Until then, every run
    * repeats the main-url probe and the download.
    */
   private boolean m_firstTime = true;

   private String m_UserAgent;
   private Skin m_Skin;

   /**
    * The constructor.
    *
    * @param i_url the url to check.
    */
   public NetChecker(String userAgent, Skin skin, String i_url)
   {
      m_url = i_url;
      m_Skin = skin;
      m_UserAgent = userAgent;
   }

   /**
    * Gets the url which is doing check.
    *
    * @return the url
    */
   public String getUrl()
   {
      return m_url;
   }

   /**
    * Sets the url which is doing check.
    *
    * @param url the url
    */
   public void setUrl(String url)
   {
      m_url = url;
   }

   /**
    * indicates whether the last connection check process is done or not.
    *
    * @return true if the connection check is done otherwise false.
    */
   public boolean isFinished()
   {
      return m_isFinished;
   }

   /**
    * Indicates whether the checked page is a maintenance page or not.
    *
    * @return true if the checked page is a maintenance page, otherwise false.
    */
   public boolean isMaintenance()
   {
      return m_isMaintenance;
   }

   /**
    * Indicates whether the last connection check was in error or not.
    * This value is reset when the next connection check starts.
    *
    * @return true if the last connection check was in error, otherwise false.
    */
   public synchronized boolean wasError()
   {
      return m_wasError;
   }

   /**
    * Indicates whether the last Http GET failed or not.
    * This is a subset of wasError().
    *
    * @return true if the last Http GET failed, otherwise false.
    */
   public boolean wasInetError()
   {
      return !m_GETStatus;
   }

   /**
    * Indicates whether the binary download failed or not.
    * This is a subset of wasError().
    *
    * @return true if the binary download failed, otherwise false.
    */
   public boolean wasBinaryError()
   {
      return !m_DLStatus;
   }

   /**
    * Indicates whether the last connection check was in error due to using proxy or not.
    * This is a subset of wasError().
    * This value is reset when the next connection check starts.
    *
    * @return true if the last connection check was in error due to using proxy, otherwise false.
    */
   public synchronized boolean wasProxyError()
   {
      return m_isProxyError;
   }

   /**
    * Sets the error state.
    *
    * @param   error    the error
    */
   public synchronized void setError(boolean error)
   {
      m_wasError = error;
   }

   /**
    * Perform Http GET request and binary download.
    * The result of the network connection check is stored in the members and you can use them.
    */
   public synchronized void doNetCheck()
   {
      long startMillis = 0;
      long endMillis = 0;
      if (g_logger.isDebugEnabled())
      {
         startMillis = System.currentTimeMillis();
      }
      setError(false);
      m_isFinished = false;
      m_isMaintenance = false;
      
      //On the first check, get the main url to detect proxy and maintenance responses.
      if (m_firstTime)
      {
         HttpTransfer transfer = new HttpTransfer(m_UserAgent, m_Skin);
         transfer.setTimeoutInMilliseconds(DEFAULT_TIMEOUT);
         // This probe's response only feeds the proxy and maintenance flags. Whether it succeeded
         // is not checked.
         HttpResponse response = transfer.simpleHttpGet(m_url);   
         m_isProxyError = isProxyError(response);
         m_isMaintenance = checkMaintenancePage(response);
      }
      // The proxy flag is cleared here, so from now on it reflects only the GET's transfer code
      // below. m_isMaintenance from the probe is kept unless the GET fails.
      m_isProxyError = false;
      
      TransferResult result = checkHttpGET();
      m_GETStatus = result.wasSuccessful();
      if (false == m_GETStatus)
      {
         setError(true);
         // 407 is the HTTP status for proxy authentication required.
         m_isProxyError = (result.getTransferCode() == 407);
         // A transfer code of -4 is reported as the maintenance case.
         m_isMaintenance = (result.getTransferCode() == -4);
      }
      else if (m_firstTime)
      {
	      // The download runs only on first-time runs after a successful GET. Once it passes,
	      // later runs do the GET alone.
	      m_DLStatus = checkBinaryDownload();
	      if (false == m_DLStatus)
	      {
	         setError(true);
	      }
	      else
	      {
	         m_firstTime = false;
	      }
      }
      if (g_logger.isDebugEnabled())
      {
         endMillis = System.currentTimeMillis();
         g_logger.debug("doNetCheck: time consumed: " + (endMillis - startMillis) + " ms; Error: " + wasError() +
                        "; proxy error: " + wasProxyError());
      }
      // Set last, so isFinished() turns true only after every result flag for this run is written.
      m_isFinished = true;
   }

   /**
    * This indicates whether the Host responded with Proxy Server or not.
    *
    * @param    response   http response.
    * @return   true if the host is doing proxy, otherwise false.
    */
   private boolean isProxyError(HttpResponse response)
   {
      return response.isProxyResponse();
   }

   /**
    * This indicates whether the response is a maintenance page or not.
    *
    * @param    response   http response.
    * @return   true if the response is a maintenance page, otherwise false.
    */
   private boolean checkMaintenancePage(HttpResponse response)
   {
      return response.isMaintenancePage();
   }

   /**
    * Http GET request.
    *
    * @return the result of the Http GET.
    */
   public TransferResult checkHttpGET()
   {
      //Forming File URL
      String getUrl = getNetCheckUrl("get");
      TransferResult result = doHttpAction(getUrl);
      return result;
   }

   /**
    * Perform binary download to check if its not blocked by the proxy server.
    *
    * @return true if there were no error, otherwise false.
    */
   private boolean checkBinaryDownload()
   {
      // The checksum file is fetched first, and the binary only if that worked. Any failed
      // transfer or a mismatch leaves the result false.
      boolean result = false;

      // get md5 file
      String tgtMD5File = getNetCheckUrl("md5");
      TransferResult checkSumRes = doHttpAction(tgtMD5File);
      if(true == checkSumRes.wasSuccessful())
      {
         String checkSumData = checkSumRes.getReturnedData();

         // get binary file
         String tgtBinFile = getNetCheckUrl("bin");
         TransferResult binaryRes = doHttpAction(tgtBinFile);
         if(true == binaryRes.wasSuccessful())
         {
            String binFileData = binaryRes.getReturnedData();
            // The server's sum is trimmed to drop surrounding whitespace or a trailing newline.
            // The comparison is case-sensitive against md5()'s lowercase hex.
            String md5sum = md5(binFileData);
            String fileSum = checkSumData.trim();

            if(md5sum.equals(fileSum))
               result = true;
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
      // A null header string is sent as an empty one.
      if (null == i_Headers)
      {
         i_Headers = "";
      }

      // Each request gets a fresh HttpTransfer with its own 10 s timeout.
      HttpTransfer sender = new HttpTransfer(m_UserAgent, m_Skin);
      sender.setTimeoutInMilliseconds(DEFAULT_TIMEOUT);
      TransferResult pResult = sender.transfer(i_Url, i_Headers, new HashMap(), false);

      return pResult;
   }

   /**
    * Generate MD5 Checksum of the given string.
    *
    * @param i_file   the file
    * @return   generated checksum.
   */
   private static String md5(String i_file)
   {
      try
      {
         StringBuffer sb = new StringBuffer();

         //Getting the md5 digest value
         byte[] digestinbuffer = messageDigest(i_file);

         //Converting the byte array into sb string
         for (int i = 0; i < digestinbuffer.length; i++)
         {
            // Masking with 0xFF stops sign extension, so byte -1 gives "ff", not "ffffffff".
            // Single digits are padded, so 0x0A gives "0a", and a computed digest is always 32 hex
            // characters.
            String md = Integer.toHexString(digestinbuffer[i] & 0xFF);
            if (md.length() == 1)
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
         return null;
      }
   }

   private static byte[] messageDigest(String i_file)
   {
      byte[] buffer;
      try
      {
         //Using MD5 algorithm
         MessageDigest md = MessageDigest.getInstance("MD5");
         // getBytes() uses the platform default charset, so the sum of the downloaded data depends
         // on it.
         buffer = i_file.getBytes();
         md.update(buffer, 0, buffer.length);
         return md.digest();
      }
      catch (Exception e)
      {
         g_logger.error(e.toString());
         return null;
      }
   }

   /**
    * Retrieve target host name and protocol from url string
    *
    * @param   i_url   the url.
    * @return  target host name.
    */
   private String getTargetHostname(String i_url)
   {
      URL url = null;
      try
      {
         url = new URL(i_url);
      }
      catch (MalformedURLException mue)
      {
         g_logger.error(mue.getMessage());
         return null;
      }
      return new StringBuffer().append(url.getProtocol()).append("://").append(url.getHost()).toString();
   }

   /**
    * Gets the NetCheck URL for various mode.
    * @param   mode     check mode.
    * @return the url which was built.
    */
   private String getNetCheckUrl(String mode)
   {
      String tgtHost = getTargetHostname(m_url);
      String fileUrl = new StringBuffer().append(tgtHost).append("/easyzapper/netcheck.asp?mode=").append(mode).
                          toString();
      return fileUrl;
   }
}
