/*
 * Sends HTTP requests through Commons HttpClient and turns the replies into TransferResult or
 * HttpResponse objects. transfer uses POST when post data is given and GET otherwise. It splits
 * the caller's raw header text into request headers and cookies, and passes cookies to the shared
 * ICookieService before and after the call. It then feeds a synthesized status line plus the
 * streamed body into an HttpResponse, whose parse decides success. simpleHttpGet follows the same
 * path for a plain GET with stored cookies and returns the HttpResponse itself; both paths build a
 * fresh HttpClient per call and apply preferences and the instance timeout before executing.
 */
package com.garnelix.harmony.common.web.transfer;

import com.garnelix.harmony.common.preferences.PreferenceHolder;
import com.garnelix.harmony.common.services.ServiceManager;
import com.garnelix.harmony.common.web.cookie.ICookieService;
import com.garnelix.harmony.util.ByteUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.ProtocolException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.log4j.Logger;

/**
 * An instance holds only the user agent and timeout; each request builds its own client and
 * method, so calls share no connection state apart from the cookie service.
 */
public class HttpTransfer implements ITransfer {
	private static final Logger g_logger = Logger.getLogger(HttpTransfer.class);
	
    private static final String AMP = "&";

	private static final String COOKIE = "Cookie";
	
	/**
	 * Passed straight to HttpClient as socket and connection timeout, where zero means waiting
	 * without limit.
	 */
	private static final int DEFAULT_WAIT_TIME = 0;
	
	private int m_Timeout;
	/**
	 * When null, this class sets no User-Agent header on the request.
	 */
	private String m_UserAgent;
    
	public HttpTransfer(String i_UserAgent) {
		m_Timeout = DEFAULT_WAIT_TIME; // Default
		m_UserAgent = i_UserAgent;
	}
	
	public int getTimeoutInMilliseconds() {
		return m_Timeout;
	}

	public void setTimeoutInMilliseconds(int i_Timeout) {
		m_Timeout = i_Timeout;
	}

	/**
	 * Uses cookies and loads preferences afresh through the fuller overloads.
	 */
	public TransferResult transfer(String i_Url, String i_Headers,Map i_PostData) {
        return transfer(i_Url,  i_Headers, i_PostData,true);
    }
	
	public TransferResult transfer(String i_Url, String i_Headers,Map i_PostData,PreferenceHolder preferences) {
        return transfer(i_Url,  i_Headers, i_PostData,true,preferences);
    }
	
	/**
	 * Builds and loads a new PreferenceHolder on every call, so each request reflects whatever
	 * load() reads at that moment.
	 */
	public TransferResult transfer(String i_Url, String i_Headers,Map i_PostData,boolean useCookie) {
	    PreferenceHolder preferences = new PreferenceHolder();
	    preferences.load();
	    
	    return transfer(i_Url,  i_Headers, i_PostData,useCookie,preferences);
	}
	
	/**
	 * The result is true only when the reply parses completely with status 200. A bad URL or a
	 * transport error yields false, a negative code from HttpResponse and the stack trace in the
	 * message. Header text and post data must be non-null; an empty map selects GET.
	 */
	public TransferResult transfer(String i_Url, String i_Headers,
			Map i_PostData,boolean useCookie,PreferenceHolder preferences) {

	    long startMillis = 0;
	    long endMillis = 0;

        assert (i_Headers != null);
        assert (i_PostData != null);
        
        if (g_logger.isDebugEnabled()) {
            startMillis = System.currentTimeMillis();
        }
        
        // Get URL
		URL target = null;
		// Starts as failure; only the validity check after the request sets it to true.
		TransferResult pReturnValue = new TransferResult(false);
		try            
		{        	
			target = HttpHelper.getURL(i_Url);
		} catch (MalformedURLException xcp) {
		    handleExceptionMessage(pReturnValue,xcp,HttpResponse.ERROR_MALFORMED_URL);
		    return pReturnValue;
		}
				
		// HttpHeader Class
		HttpHeader hh = new HttpHeader(i_Headers);
		
        HttpResponse pHttpResponse =  new HttpResponse();
		HttpClient httpClient = new HttpClient();		

		// support circular redirects
	 	httpClient.getParams().setParameter("http.protocol.allow-circular-redirects", Boolean.TRUE);

        HttpMethod method = null;
		try {
		    // POST is chosen by non-empty post data and is not redirected automatically, so a 3xx
		    // reply reaches the caller; GET follows redirects inside HttpClient.
		    if (!i_PostData.isEmpty()) {
		         method = new PostMethod(
		             target.toExternalForm());
		         method.setFollowRedirects(false);
		    } else {
		         method = new GetMethod(
		             target.toExternalForm());
		         method.setFollowRedirects(true);
		    }

		    // support unparsable cookie header
		    method.getParams().setParameter("http.protocol.single-cookie-header", Boolean.TRUE);

		    if (m_UserAgent != null){
	        	method.setRequestHeader("User-Agent",m_UserAgent);	            
	        }

		    // Applied before execution so preference and timeout settings hold for this call.
		    updatePreferencesToHttpClient(httpClient, preferences);
		    
			// cookies that is set in header "Cookie"
            ICookieService cookieService = (ICookieService) ServiceManager.getInstance().getService(ICookieService.class);
            // Stored cookies for the target are cleared only at the first Cookie header met.
            // Header names are exact map keys, so only a differently cased Cookie name can give a
            // second one, which then adds to the first rather than replacing it.
            boolean clearCookie = true;
		    
            Iterator i = hh.getHeaderKeys().iterator();
            while (i.hasNext()){
                String keyname = (String)i.next();
                String keyvalue = hh.getHeaderItem(keyname);

                // Cookie headers go to the cookie service, all other
                // headers are set on the request
                if (keyname.compareToIgnoreCase(COOKIE) == 0) {
                    if (useCookie){  // store the header's cookies in the cookie service
                        if (clearCookie){
                        	cookieService.clearCookies(target);
                        	clearCookie = false;
                        }

                        cookieService.setCookieString(target, keyvalue);
                    }
                } else {
                	// Each name appears once here because HttpHeader keeps only the last value per
                	// exact name.
                	method.setRequestHeader(keyname,keyvalue);	            
                }
            }

            // copy the stored cookies for the target into the client
            if (useCookie){
            	// With useCookie false, neither the caller's Cookie header nor stored cookies
            	// reach the request.
            	HttpClientHelper.setCookiesToHttpClient(httpClient, cookieService.getCookies(target));
            }
            
            // Only the map values, each cast to TransferOption, are form-encoded and joined with
            // &. The body is encoded as UTF-8, and the content type comes from the caller's
            // Content-Type header, or null when none was given.
            if (!i_PostData.isEmpty() && method instanceof PostMethod) {
                PostMethod postMethod = (PostMethod)method;
                String postOptions = getParametersFromTransferOptions(i_PostData); 
            	
            	String contentType = null;
            	Header header = method.getRequestHeader("Content-Type");
            	if (header != null)
            		contentType = header.getValue();
            	
        	    StringRequestEntity requestEntity = new StringRequestEntity(postOptions, contentType, "UTF-8");
        	    postMethod.setRequestEntity(requestEntity);
            }		    
            
			int responseCode = httpClient.executeMethod(method);
		    String responseMsg = method.getStatusText();

		    // Store cookies if status is included in the valid statuses
            if (responseCode == 200 || responseCode == 302) {
                // For 200 and 302 only, both the cookies sent and those set by the server are
                // stored for the target, so a later request to it carries them.
                if (useCookie){
                	cookieService.setCookiesUsingRequestHeader(target, method.getRequestHeader("Cookie"));
                    cookieService.setCookiesUsingResponseHeader(target, method.getResponseHeader("Set-Cookie"));
                }
            }

		    // for debugging purpose
			switch(responseCode) {
    			case 200:	// OK
    			case 301:	//Moved Permanently - see (Location)
    				break;		
    			// Only a 302 does anything in this switch: its Location is logged, and the flow is
    			// otherwise unchanged.
    			case 302:	//Moved Temporarily - see (Location)
    			    Header obj = method.getResponseHeader("Location"); 
    			    if (obj != null) {
    			        String nextURL = ((Header)obj).getValue();
    			        g_logger.error("Moved "+ nextURL);
    			    }
    				break;
    			default:
    				break;
			}			

			// Adds a fake status line and headers to pHttpResponse. 
	        addFakeHttpVersionHeader(pHttpResponse, method, responseCode, responseMsg);
			
	        // Parses out the Response into the pHttpResponse data structure
            InputStream pInput = method.getResponseBodyAsStream();
            // Reads 1024-byte chunks, converts each chunk to text on its own and appends it to the
            // response, which reparses all data so far on every append. A null stream counts as an
            // empty body. The code and status text are recorded only when the stream ends without
            // an exception.
            boolean Finished = false;
            byte[] Data = new byte[1024];
            while (!Finished)
            {
                int NumBytes = pInput != null ? pInput.read(Data) : -1;
                if (NumBytes > 0) {
                    pHttpResponse.addData(ByteUtil.getStringFromBytes(Data,0,NumBytes));
                } else {
                    Finished = true;
                    pReturnValue.setTransferCode(responseCode);
                    pReturnValue.setTransferMessage(responseMsg);
                }
            }
		}catch (ProtocolException xcp){
		    // ProtocolException is reported as ERROR_MAINTENANCE_PAGE (-4) and any other
		    // IOException as ERROR_GENERAL_ERROR (-3); both return at once and skip the timing
		    // log.
		    handleExceptionMessage(pReturnValue,xcp, HttpResponse.ERROR_MAINTENANCE_PAGE);
		    return pReturnValue;
		}catch (IOException xcp){
		    handleExceptionMessage(pReturnValue,xcp, HttpResponse.ERROR_GENERAL_ERROR);
		    return pReturnValue;
		}finally{
		    if (method != null){
		        // Runs on every path once the method exists and returns the connection; the body
		        // has already been copied into pHttpResponse by then.
		        method.releaseConnection();
		    }
		}
				
        // Any status other than 200, including a 302 from an unfollowed POST, leaves the result
        // false even though the code is set.
        if (pHttpResponse.isValidResponse()) {
            pReturnValue.setResult(true);
            
            // getContentLength uses the parsed Content-Length header when present, otherwise the
            // body length, so an empty body leaves the returned data unset.
            if (pHttpResponse.getContentLength() >0)
            {
                pReturnValue.setReturnedData(pHttpResponse.getBody());
            }
        }
        
        if (g_logger.isDebugEnabled()) {
            endMillis = System.currentTimeMillis();
            
	        g_logger.debug("transfer: time consumed: " +
	                (endMillis - startMillis) + " ms, " + (i_PostData.isEmpty() ? "get method, " : "post method, "));
        }
        
        return pReturnValue;
    }

	/**
	 * Marks the result failed with the given code and puts the exception message, followed by its
	 * full stack trace text, in the transfer message.
	 */
	private void handleExceptionMessage(TransferResult result,Exception e,int transferCode){
	    result.setResult(false);
        result.setTransferCode(transferCode);
        ByteArrayOutputStream outstream = new ByteArrayOutputStream();
        PrintStream p= new PrintStream(outstream);
        e.printStackTrace(p);            
        result.setTransferMessage("Message : "+e.getMessage()+" "+outstream.toString());
	}
	
	 /**
	  * Loads a fresh PreferenceHolder for each call.
	  */
	 public HttpResponse simpleHttpGet(String i_url) {
		 PreferenceHolder preferences = new PreferenceHolder();
         preferences.load();
         
         return simpleHttpGet(i_url,preferences);
	 }

	 /**
	  * Performs a GET request and returns the parsed response.
	  * 
	  * @param i_url the URL to fetch
	  * @param preferences the preferences applied to the client
	  * @return the response
	  */
	public HttpResponse simpleHttpGet(String i_url,PreferenceHolder preferences) {
        long startMillis = 0;
        long endMillis = 0;
        
        // Get URL
		URL target  = null;
		assert (i_url != null);
        if (g_logger.isDebugEnabled()) {
            startMillis = System.currentTimeMillis();
        }
        
        // Unlike transfer, failures are reported inside this returned HttpResponse through
        // flushPartial with a negative status, never by returning null.
        HttpResponse pReturn =  new HttpResponse();
        
		try            
		{
			target = HttpHelper.getURL(i_url);
		} catch (MalformedURLException mue) {
		    g_logger.error(mue.getMessage());
			pReturn.flushPartial(HttpResponse.ERROR_MALFORMED_URL);
			return pReturn;
		}
		
        HttpClient httpClient = new HttpClient();        
        httpClient.getParams().setParameter("http.protocol.allow-circular-redirects", Boolean.TRUE);  

        HttpMethod method = null;		
		
		try {
		    method = new GetMethod(target.toExternalForm());
		    // support unparsable cookie header
		    method.getParams().setParameter("http.protocol.single-cookie-header", Boolean.TRUE);
		    method.setFollowRedirects(true);
            if (m_UserAgent != null){
                method.setRequestHeader("User-Agent", m_UserAgent);              
            }

            updatePreferencesToHttpClient(httpClient, preferences);
            
            // copy the stored cookies for the target into the client
            ICookieService cookieService = (ICookieService) ServiceManager.getInstance().getService(ICookieService.class);
            // Cookies are always sent and stored here; unlike transfer, there is no switch to turn
            // them off.
            HttpClientHelper.setCookiesToHttpClient(httpClient, cookieService.getCookies(target));
            
            
			int responseCode = httpClient.executeMethod(method);
			String responseMsg = method.getStatusText();

		    // Store cookies if status is included in the valid statuses
            if (responseCode == 200 || responseCode == 302) {
                cookieService.setCookiesUsingRequestHeader(target, method.getRequestHeader("Cookie"));
                cookieService.setCookiesUsingResponseHeader(target, method.getResponseHeader("Set-Cookie"));
            }

            // Adds a fake status line and headers to pReturn. 
            addFakeHttpVersionHeader(pReturn, method, responseCode, responseMsg);
            
			// Parses out the Response into the pReturn data structure
			InputStream pInput = method.getResponseBodyAsStream();
			boolean Finished = false;
			byte[] Data = new byte[1024];
			while (!Finished)
			{
				// When the stream ends, flushPartial forces the response complete with the real
				// response code, whether or not the parse of the synthesized text had already
				// finished.
				int NumBytes = pInput != null ? pInput.read(Data) : -1;
				if (NumBytes > 0) {
					pReturn.addData(ByteUtil.getStringFromBytes(Data,0,NumBytes));
				} else {
					Finished = true;
					pReturn.flushPartial(responseCode);
				}
			}		
		}catch (ProtocolException e)
		{
		    // Errors are printed, logged and recorded as ERROR_MAINTENANCE_PAGE or
		    // ERROR_GENERAL_ERROR, and the method still goes on to return pReturn.
		    e.printStackTrace();
		    g_logger.error(e.getMessage());
			pReturn.flushPartial(HttpResponse.ERROR_MAINTENANCE_PAGE);
		}catch (IOException ioe)
		{
		    ioe.printStackTrace();
		    g_logger.error(ioe.getMessage());
			pReturn.flushPartial(HttpResponse.ERROR_GENERAL_ERROR);			
		}finally{
            if (method != null){
                method.releaseConnection();
            }
        }
		
		if (g_logger.isDebugEnabled()) {
            endMillis = System.currentTimeMillis();
            g_logger.debug("simpleHttpGet: time consumed: " +(endMillis - startMillis) + " ms");
        }

		return pReturn;
	}

	/**
	 * Applies the preferences and the timeouts to the client.
	 */
	private void updatePreferencesToHttpClient(HttpClient httpClient, PreferenceHolder preferences){
	    // A null client is ignored. The timeouts are set after the helper runs, so they replace
	    // any values the helper gives these two parameters.
	    if (httpClient != null) {
	        HttpClientHelper.updatePreferencesToHttpClient(httpClient, preferences);
	        
	        // set timeout param
            httpClient.getParams().setSoTimeout(m_Timeout);
            httpClient.getParams().setIntParameter("http.connection.timeout", m_Timeout);
	    }
	}
	
	/**
	 * Adds a fake status line with the response code and message, plus the
	 * Content-Type and Content-Length headers, to pHttpResponse so that it
	 * can parse the body that follows.
	 */
	private void addFakeHttpVersionHeader(HttpResponse pHttpResponse,HttpMethod method, int responseCode, String responseMsg) {
		// Needed because HttpResponse parses raw response text: a status line, header lines, then
		// a blank CRLF line before the body. Missing response headers become empty values; for
		// example, code 200 with message OK gives the first line "HTTP/1.1 200 OK".
		StringBuffer statusLineBuffer = new StringBuffer();
		statusLineBuffer.append("HTTP/1.1 ").append(responseCode).append(" ").append(responseMsg).append("\r\n");
		statusLineBuffer.append("Content-Type: ").append(getHeaderField(method,"Content-Type")).append("\r\n");
		statusLineBuffer.append("Content-Length: ").append(getHeaderField(method,"Content-Length ")).append("\r\n");
		statusLineBuffer.append("\r\n"); // Empty line between headers and body
		
		pHttpResponse.addData(statusLineBuffer.toString());
    }
		
	private String getHeaderField(HttpMethod method, String name)
	{
		// Returns the value of the first response header whose name matches case-insensitively, or
		// an empty string when none matches or an argument is null.
		if(method != null && name != null)
		{
			Header[] headers = method.getResponseHeaders();
			for(int i=0; i<headers.length; ++i)
				if(headers[i].getName().equalsIgnoreCase(name))
					return headers[i].getValue();
		}
		
		return "";
    }
	
    private static String getParametersFromTransferOptions(Map i_Parameters) {
        // Makes two passes over the map: the first sums the encoded lengths plus one & between
        // entries to size the buffer, and the second appends them. Map keys are ignored. For
        // options encoding to a=1 and b=2, the size is 3+1+3=7 and the result is a=1&b=2; an empty
        // map gives an empty string.
        int sbSize = 0;
        StringBuffer ReturnString = null;

        // Count the size needed
        Iterator OptionIt = i_Parameters.entrySet().iterator();
        while (OptionIt.hasNext()) {
            Map.Entry pEntry = (Map.Entry)OptionIt.next();
            TransferOption pOption = (TransferOption)pEntry.getValue();

            sbSize += pOption.getAsFormEncodedString().length();
            if (OptionIt.hasNext()) {
                sbSize += AMP.length();
            }
        }

        // Append each option to the buffer
        ReturnString = new StringBuffer(sbSize);
        OptionIt = i_Parameters.entrySet().iterator();
        while (OptionIt.hasNext()) {
            Map.Entry pEntry = (Map.Entry)OptionIt.next();
            TransferOption pOption = (TransferOption)pEntry.getValue();

            ReturnString.append(pOption.getAsFormEncodedString());
            if (OptionIt.hasNext()) {
                ReturnString.append(AMP);
            }
        }

        return ReturnString.toString();
    }
	
	/**
	 * Parses a raw header string into name/value pairs.
	 */
	private class HttpHeader{
	    private String m_header;
	    //headerItem, contains headers in java.util.Map pairs
	    private Map m_items = new HashMap(); 
	    
	    /**
	     * @param value the raw header lines, separated by CR/LF
	     */
	    public HttpHeader(String value){
	        // Each CR or LF ends a line, and empty lines are skipped. A line needs at least two
	        // colon-separated tokens. The name is the text before the first colon, and the value
	        // is the rest of the line with that colon dropped and trimmed, so colons inside the
	        // value survive. For example, "Cookie: a=b:c" gives name Cookie and value a=b:c, and a
	        // repeated name keeps its last value.
	        m_header = value;     
	        if ((m_header != null) && (m_header.length() > 0)){
	            StringTokenizer lines = new StringTokenizer(m_header, "\r\n");
	            while (lines.hasMoreElements()){
	            	StringTokenizer headerItem = new StringTokenizer(lines.nextToken(), ":");
	                if (headerItem.countTokens() >= 2){
	                    String name = headerItem.nextToken();
	                    m_items.put(name, headerItem.nextToken("").substring(1).trim());
	                }
	            }
	        }
	    }
	    
	    /**
	     * @return the raw header string
	     */
	    public String getHeader(){
	        return m_header;
	    }
	    
	    /**
	     * @param value the raw header string
	     */
	    public void setHeader(String value){
	        m_header = value;
	    }
	    
	    /**
	     * @return the parsed header names
	     */
	    public Set getHeaderKeys(){
	        // Keys are the exact names as written, so getHeaderItem lookups are case-sensitive.
	        return m_items.keySet();
	    }
	    
	    /**
	     * @param key the header name
	     * @return the header value, or null
	     */
	    public String getHeaderItem(String key){
	    	String headerItem = (String)m_items.get(key);	    	
	    	return headerItem;
	    }
	}
}
