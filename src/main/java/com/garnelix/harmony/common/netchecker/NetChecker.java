package com.garnelix.harmony.common.netchecker;

import com.garnelix.harmony.common.web.transfer.HttpResponse;
import com.garnelix.harmony.common.web.transfer.HttpTransfer;
import com.garnelix.harmony.common.web.transfer.TransferResult;
import com.garnelix.harmony.oemdata.oemskin.Skin;

import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * This class checks the internet connection.
 */

public class NetChecker {

    // Get a logger instance. 
    private static final Logger g_logger = 
        Logger.getLogger(NetChecker.class);

    // The default timeout for HTTP transfers
    private static final int DEFAULT_TIMEOUT = 10000;

    // The NetChecker
    private static NetChecker m_NetChecker = null;

    // Gets the NetChecker instance
    public static NetChecker getInstance(String userAgent, Skin skin, String url){

        // The instance is created on the first call. Arguments of later calls are ignored.
        if (m_NetChecker == null)
            m_NetChecker = new NetChecker(userAgent, skin, url);

        return m_NetChecker;
    }
        
    // Some private members
    private String m_url;
    private String m_UserAgent;
    private Skin m_Skin;
    /**
     * While true, each check also runs the maintenance-page request and the binary download check.
     * It becomes false only once a download check passes.
     */
    private boolean m_firstTime;
    private boolean m_isFinished;
    private boolean m_isProxyError;
    private boolean m_isMaintenance;
    private boolean m_wasError;
    private boolean m_GETStatus;
    private boolean m_DLStatus;
    
 
    /*
     * Constructor
     */
    private NetChecker(String userAgent, Skin skin, String i_url){

        m_url = i_url;
        m_Skin = skin;
        m_UserAgent = userAgent;
        m_firstTime = true;
        // Starts true, so isFinished reports true before any check has run.
        m_isFinished = true;
        m_isProxyError = false;
        m_isMaintenance = false;
        m_wasError = false;
        m_GETStatus = false;
        m_DLStatus = false;     
    }

    /*
     * Gets the net check URL.
     */
    public String getUrl()
    {
        return m_url;
    }
    
    /*
     * Sets the net check URL.
     */
    public void setUrl(String url)
    {
        m_url = url;
    }
    
    /*
     * Returns true if the last net check has finished
     */
    public synchronized boolean isFinished(){

        return m_isFinished; 
    }
    
    /*
     * Returns true if we got the maintenance page from the server
     */
    public synchronized boolean isMaintenance(){

        return m_isMaintenance;
    }
    
    /*
     * Returns true if we got an error
     */
    public synchronized boolean wasError(){

        return m_wasError;
    }

    /*
     * Returns true if we got a proxy 407 error
     */
    public synchronized boolean wasProxyError(){

        return m_isProxyError;
    }
    
    /*
     * Sets the error flag to the passed in parameter
     */
    public synchronized void setError(boolean error){

        m_wasError = error;  
    }
    
    /*
     * This is the main method that does the connection checking
     */
    public synchronized void doNetCheck(){
        
        long start_time = 0;
        long end_time = 0;

        if(g_logger.isDebugEnabled())
            start_time = System.currentTimeMillis();
        
        // Results of the previous check are cleared first. This method holds the object lock, so
        // callers of the synchronized getters on other threads block until the check ends.
        m_wasError = false;
        m_isFinished = false;
        m_isMaintenance = false;
        m_isProxyError = false;

        if (m_firstTime){

            HttpTransfer transfer = new HttpTransfer(m_UserAgent, m_Skin);
            transfer.setTimeoutInMilliseconds(DEFAULT_TIMEOUT);
            HttpResponse response = transfer.simpleHttpGet(m_url);
            // Runs only until the first passing download check: a plain GET of the base URL to
            // spot the maintenance page.
            m_isMaintenance = checkMaintenancePage(response);
        }
        
        // GET of the url with "?mode=get" appended, with a 10 s timeout.
        TransferResult result = checkHttpGET();
        m_GETStatus = result.wasSuccessful();  
        
        if(!m_GETStatus){

            m_wasError = true;
            // check for proxy error
            m_isProxyError = (result.getTransferCode() == HttpURLConnection.HTTP_PROXY_AUTH)?true:false;
            // check for error page 
            m_isMaintenance = (result.getTransferCode() == HttpResponse.ERROR_MAINTENANCE_PAGE)?true:false;
        }
        else if (m_firstTime){

            // Runs only after a successful GET and only until it first passes. After that, each
            // check does the GET alone.
            m_DLStatus = checkBinaryDownload();

            if (!m_DLStatus)
                m_wasError = true;
            else
                m_firstTime = false;
        }
        
        if(g_logger.isDebugEnabled()){
            end_time = System.currentTimeMillis();
            g_logger.debug("doNetCheck: time consumed: " + 
                (end_time - start_time) +
                " ms; Error: " + wasError() +
                "; proxy error: " + wasProxyError());
        }
        
        m_isFinished = true;
    }

    /*
     * Determines whether or not the HTTP response is a proxy response.
     */
    private boolean isProxyError(HttpResponse response){

        return response.isProxyResponse();
    }
    
    /*
     * Checks whether the HTTP response is the maintenance page.
     */
    private boolean checkMaintenancePage(HttpResponse response){

        return response.isMaintenancePage();
    }
    
    
    /*
     * Tries to do an HTTP GET.
     */
    private TransferResult checkHttpGET(){

        String getUrl = getNetCheckUrl("get");

        return doHttpAction(getUrl);
    }
    
    /*
     * Checks the binary download by downloading the file,
     * calculating the MD5 and comparing to values downloaded
     * in previous step.
     */
    private boolean checkBinaryDownload(){
                
        // Fetches "?mode=md5", then "?mode=bin". It passes only when the lowercase MD5 hex of the
        // binary data equals the trimmed checksum text, so the checksum file must use lowercase
        // hex.
        boolean result = false;
        
        // first download the checksum file and get the md5 value
        String tgtMD5File = getNetCheckUrl("md5");
        TransferResult checkSumRes = doHttpAction(tgtMD5File);
        
        if(checkSumRes.wasSuccessful()){
            
            String checkSumData = checkSumRes.getReturnedData();
            
            // now download the bin file
            String tgtBinFile = getNetCheckUrl("bin");

            TransferResult binaryRes = doHttpAction(tgtBinFile);

            if(binaryRes.wasSuccessful()){

                String binFileData = binaryRes.getReturnedData();
                
                // calculate the md5
                String md5sum = md5(binFileData);
                // check the values
                String fileSum=checkSumData.trim();
                if(md5sum.equals(fileSum)){
                    result = true;
                }
            }
        }
        
        return result;          
    }
    
    
    /*
     * Executes the simplest HTTP operation.
     */
    private TransferResult doHttpAction(String i_Url){

        return doHttpAction(i_Url, null);
    }
    
    
    /*
     * Executes an HTTP operation.
     */
    private TransferResult doHttpAction(String i_Url, String i_Headers){
        // Null headers are sent as an empty string.
        if(i_Headers == null)
            i_Headers = "";

        HttpTransfer sender = new HttpTransfer(m_UserAgent, m_Skin);
        sender.setTimeoutInMilliseconds(DEFAULT_TIMEOUT);
        return sender.transfer(i_Url, i_Headers, new HashMap(), false);
    }
    

    /*
     * Runs a specified string through an MD5 checksum calculator.
     */
    private static String md5(String i_file){

        try{
            StringBuffer sb= new StringBuffer();
            byte[] digestinbuffer = messageDigest(i_file);
            String md;
            for (int i=0;i<digestinbuffer.length;i++){
                // OR-ing with 0x100 always gives three hex digits, and substring(1) drops the
                // leading 1, so a leading zero is kept: 0x0A gives "10a", then "0a".
                md=java.lang.Integer.toHexString(0x100 | (0xFF & digestinbuffer[i])).substring(1);
                sb.append(md);
            }
            return sb.toString();
        }
        catch (Exception e) {
            g_logger.error(e.toString());
            // A null result makes the comparison in checkBinaryDownload fail.
            return null;
        }
    }

    /*
     * Runs a specified string through an MD5 digestor.
     */
    private static byte[] messageDigest(String i_file){

        try{
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer = i_file.getBytes();
            md.update(buffer,0,buffer.length);
            return md.digest();
        }
        catch (Exception e) {
            g_logger.error(e.toString());
            return null;
        }
    }
        
    /*
     * Generates the NetChecker URL.
     */
    private String getNetCheckUrl(String mode){
        // Appends the query with "?", so m_url must not already carry a query string.
        return m_url + "?mode=" + mode;
    }
                
}
