/*
 * Answers the embedded browser's content-handling questions from a fixed list of MIME types and
 * routes accepted content into a stream listener tied to the panel. canHandleContent and
 * isContentPreferred both defer to canWeHandle, which matches against the list and declines
 * application/octet-stream; doContent then hands back a single reused StreamListener set to the
 * current type.
 */
package com.garnelix.harmony.client.ui.browser.browserpanel;

import com.garnelix.harmony.client.ui.IUIActionPerformer;

import org.mozilla.jrex.event.uricontent.CanHandleEventParam;
import org.mozilla.jrex.event.uricontent.DoContentEventParam;
import org.mozilla.jrex.event.uricontent.URIContentEvent;
import org.mozilla.jrex.event.uricontent.URIContentEventRV;
import org.mozilla.jrex.event.uricontent.URIContentListener;

/**
 *  Implementation of URIContentListener.
 *  
 *
 */
public class ContentListener implements URIContentListener {

	private final BrowserPanel panel;
	private IUIActionPerformer m_actionPerformer;
	private String [] m_MimeTypeArray;
	private StreamListener m_streamListener = null;
	
	public ContentListener(BrowserPanel panel, 
            String[] mimeTypeArray,
            IUIActionPerformer i_actionPerformer) {
		this.panel = panel;
		m_MimeTypeArray = mimeTypeArray;
		m_actionPerformer = i_actionPerformer;
		}
	public boolean onStartContent(URIContentEvent event) {
		System.err.println("onStartContent event=" + event);

	    return false; // indicate that you didn't want to handle the content
	}

    /** Preliminary call to see whether the listener can handle a particular mime-type.
     */
	public URIContentEventRV canHandleContent(URIContentEvent event) {
		System.err.println("canHandleContent event=" + event);

	    // The cast assumes the browser sends a CanHandleEventParam for this query.
	    CanHandleEventParam param = (CanHandleEventParam)event.getEventParam();
	    String mimeType = param.getContentType();
	    
        if (canWeHandle(mimeType, event)){
			System.err.println("canHandleContent()" +
            " - we are handling request for mimeType="+mimeType);
		    // A return value carrying the MIME type signals acceptance; null declines.
		    return new URIContentEventRV (false,mimeType);
		}        
		else {
			System.err.println("canHandleContent()" + 
            " - we are not handling request for mimeType="+mimeType);
		    return null; // we're not handling this type
		}
	}

	public URIContentEventRV isContentPreferred(URIContentEvent event) {	
		System.err.println("isContentPreferred event=" + event);

		// Here the event parameter is the MIME type string itself, not a CanHandleEventParam.
		String mimeType = (String)event.getEventParam();
		
        if (canWeHandle(mimeType, event)){
            System.err.println("isContentPreferred()" +
            " - we are handling request for mimeType="+mimeType);
            return new URIContentEventRV (false,mimeType);
        }
        else {
            System.err.println("isContentPreferred()" +
            " - we are not handling request for mimeType="+mimeType);
            return null; // we're not handling this type
        }
	}

	/**
	 * application/octet-stream is declined even when it is listed or matched by a wildcard.
	 */
	private boolean canWeHandle(String mimeType, URIContentEvent event){
	
		if (inArray(mimeType,m_MimeTypeArray))
        {
            if(mimeType.equals("application/octet-stream"))
            {
                return false;
            }
            else
            {
    			return true;
            }
		}
		
		return false;
	}
	
    /**
     * A "*" entry matches any non-null type; otherwise comparison ignores case, so text/HTML
     * matches text/html. A null type never matches.
     */
    private boolean inArray(String theString, String[] theArray){
		if (theString == null){
			return false;
		}
		for (int i = 0, size = theArray.length; i < size; i++){
			if((theArray[i].equals("*")) || (theString.toLowerCase().equals(theArray[i].toLowerCase()))){
				return true;
			}
		}
		return false;
	}
    
    
    public URIContentEventRV doContent(URIContentEvent event) {
	
        System.err.println("doContent event=" + event);

		DoContentEventParam param = (DoContentEventParam)event.getEventParam();
		String mimeType = param.getContentType();
		String theURL =  param.getRequestName();
		System.err.println("doContent() - we are handling request for " +
        ""+"mimeType="+mimeType+" url="+theURL);
        // One StreamListener is created on first use and shared by every later doContent call;
        // each call overwrites its MIME type, so it reflects the most recent content.
        if(m_streamListener == null){
            m_streamListener = new StreamListener( panel ,m_actionPerformer);
        }
		m_streamListener.setMimeType(mimeType);
		return new URIContentEventRV (false,m_streamListener);
	}

}
