package com.garnelix.harmony.common.web.transfer;

import com.garnelix.harmony.util.ByteUtil;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Class HttpResponse
 */
public class HttpResponse {
    /**
     * Error codes are negative so they never equal an HTTP status. flushPartial stores them as the
     * status.
     */
    public static final int ERROR_MAINTENANCE_PAGE = -4;
    public static final int ERROR_MALFORMED_URL = -2;//malformed parameter url.
    public static final int ERROR_GENERAL_ERROR = -3;
    private static final Logger g_logger = Logger.getLogger(HttpResponse.class);
    private static final String vbCrLf = "\r\n";
    private static final String CONTENT_TYPE_HEADER = "Content-Type";
    private static final String CONTENT_LENGTH_HEADER = "Content-Length";
    
    /**
     * The partial data received
     */
    private StringBuffer m_PartialData = new StringBuffer();

    /**
     * Has this Response been completely received and parsed.
     */
    private boolean m_IsResponseComplete = false;
    /**
     * HttpVersion
     */
    private String m_HttpVersion = null;

    /**
     * The HTTP message status
     */
    private int m_Status = 0;

    /**
     * The parsed response headers
     */
    private Map m_Headers = new HashMap();
    
    /**
     * the html body
     */
    private String m_Body = "";

    /**
     * 
     * The HttpResponse constructor
     */
    public HttpResponse() {

    }

    /**
     * Has the Response been completely parsed
     *
     * @return boolean
     */
    public boolean isResponseComplete() {
        return m_IsResponseComplete;
    }

    /**
     * Is this a valid response
     * see if the m_status is 200
     *
     * @return boolean
     */
    public boolean isValidResponse() {
        if (isResponseComplete() && (m_Status == HttpURLConnection.HTTP_OK)) {
            return true;
        }

        return false;
    }
    
    /**
     * Is This a proxy response
     *
     * @return boolean
     */
    public boolean isProxyResponse() {
    	if (isResponseComplete() && (m_Status == HttpURLConnection.HTTP_PROXY_AUTH)) {
    		return true;
    	}
    	
    	return false;
    }
    
    public boolean isMaintenancePage() {
        // Set through flushPartial, which transfer code calls with this code on a
        // ProtocolException.
        if (isResponseComplete() && (m_Status == ERROR_MAINTENANCE_PAGE)) {
            return true;
        }
        
        return false;
    }
    
    /**
     * get the received httpVersion 
     *
     * @return String
     */
    public String getHttpVersion() {
        return m_HttpVersion;
    }

    /**
     * Get HttpStatus
     * @return int
     */
    public int getStatus() {
        assert isResponseComplete();
        return m_Status;
    }

    /**
     * Get HTTP Header
     * @param i_Header String
     * @return String
     */
    private String getHeader(String i_Header) {
        // With assertions off, a missing header gives null.
        assert m_Headers.containsKey(i_Header);
        return (String)m_Headers.get(i_Header);
    }

    /**
     * Get Content type header
     * @return String
     */
    public String getContentType() {
        return getHeader(CONTENT_TYPE_HEADER);
    }

    /**
     * Get Content Length header 
     * if m_header is not contain CONTENT_LENGTH_HEADER.
     * return m_Body length.
     * @return int
     */
    public int getContentLength() {
    	// A Content-Length that is not a number throws NumberFormatException.
    	if(m_Headers.containsKey(CONTENT_LENGTH_HEADER))
            return Integer.parseInt(getHeader(CONTENT_LENGTH_HEADER));
    	else
    		return m_Body.length();
    }

    /**
     * Get Html Content.
     * @return String
     */
    public String getBody() {
        return m_Body;
    }

    /**
     * Adds data to the HTTP Response
     * @param i_Data byte[]
     * @param i_NumBytes int
     */
    public void addData(byte[] i_Data, int i_NumBytes) {
        assert (i_NumBytes <= i_Data.length);
        // Only the first i_NumBytes bytes are used.
        addData(ByteUtil.getStringFromBytes(i_Data,0,i_NumBytes));
    }

    /**
     * Adds data to the HTTP Response
     * @param i_Data String
     */
    public void addData(String i_Data) {
        // When assertions are off, data after completion is still appended and parsed again.
        assert (!m_IsResponseComplete);

        m_PartialData.append(i_Data);

        if (parseData()) {
            assert (m_IsResponseComplete);
        } else {
            assert (!m_IsResponseComplete);
        }
    }
    
    /**
     * Takes all received data as the body and marks the response complete
     * with the given status.
     *
     * @param status the status to report
     */
    public void flushPartial(int status){
    	// The body becomes the whole buffer, status line and headers included, whatever parseData
    	// found.
    	m_Body = m_PartialData.toString();
    	m_Status = status;
        m_IsResponseComplete = true;
    }

    /**
     * Try and parse the partial data
     * @return boolean
     */
    private boolean parseData() {
        // reset headers
        m_Headers.clear();
        // Splits off the status line at the first CR or LF; Temp[1] is the rest of the buffer. For
        // "HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nhi" parsing gives status 200, body "hi",
        // complete.
        String[] Temp = StringUtils.split(m_PartialData.toString(), vbCrLf, 2);

        if (Temp != null) {
            String httpVersion = "";
            int status = -1;

            // parse Http Version and Status
            if (Temp.length > 0) {
                String StatusLine = Temp[0];
                StringTokenizer statusTokenizer = new StringTokenizer(StatusLine, " ");

                // A status line with fewer than two space-separated tokens, or a status that is
                // not a number, leaves status -1, and headers then never complete the response.
                if (statusTokenizer.countTokens() >= 2) {
                    httpVersion = statusTokenizer.nextToken();
                    try {
                        status = Integer.parseInt(statusTokenizer.nextToken());
                    } catch (NumberFormatException e){
                        status = -1;
                    }
                }

                m_Status = status;
                m_HttpVersion = httpVersion;
            }

            // parse the Headers and body
            if (Temp.length > 1) {
                String HeadersAndBody = Temp[1];

                if (status != -1) {
                    Temp = HeadersAndBody.split(vbCrLf + vbCrLf);

                    // Only complete once the blank line after the headers has arrived.
                    if (Temp != null && HeadersAndBody.indexOf(vbCrLf + vbCrLf) != -1) {
                        String HeaderString = StringUtils.substringBefore(HeadersAndBody, vbCrLf + vbCrLf);

                        String BodyString = StringUtils.substringAfter(HeadersAndBody, vbCrLf + vbCrLf);
                        Map headers = getHeadersMap(HeaderString);
                        boolean GotAllBody = validateBodyString(headers, BodyString);

                        if (GotAllBody) {
                            m_Headers = headers;
                            m_Body = BodyString;
                            m_IsResponseComplete = true;

                            return true;
                        }
                    }
                }

                m_IsResponseComplete = false;

                return false;
            } else if (m_PartialData.indexOf(vbCrLf) != -1) {
                m_Headers = new HashMap();;
                m_Body = "";
                m_IsResponseComplete = true;
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Parses "Name: Value" lines into a map.
     *
     * @param HeaderString the raw header lines
     * @return the header map
     */
    private Map getHeadersMap(String HeaderString){
        Map headers = new HashMap();
        // CR and LF are both delimiters, so empty lines are skipped.
        StringTokenizer headerTokenizer = new StringTokenizer(HeaderString, vbCrLf);
        while (headerTokenizer.hasMoreElements()) {
            String headerString = headerTokenizer.nextToken();
            // A header needs ": " after its name. Only the text up to a second ": " is kept as the
            // value, and a later header of the same name replaces the earlier one.
            String[] temp = headerString.split(": ");
            if ((temp != null) && (temp.length > 1)) {
                String Key = temp[0];
                String Value = temp[1];
                headers.put(Key, Value);
            }
        }
        return headers;
    }

    /**
     * Checks whether the whole body has been received, based on the
     * Content-Length header if present.
     *
     * @param headers the parsed headers
     * @param BodyString the body received so far
     * @return true if the body is complete
     */
    private boolean validateBodyString(Map headers, String BodyString){
        boolean GotAllBody = false;
        
        if (headers.containsKey(CONTENT_LENGTH_HEADER)) {
            // A value that is not a number throws NumberFormatException out of addData.
            int ContentLength = Integer.parseInt((String) headers.get(CONTENT_LENGTH_HEADER));

            // make sure we received actual body data
            if (ContentLength == -1) {
            	GotAllBody = true;
            } else if (ContentLength == BodyString.length()) {
                GotAllBody = true;
            } else {
                g_logger.info("Missing body");
            }

        } else {
            // doesn't require content
            GotAllBody = true;
        }
        
        return GotAllBody;
    }
    
}
