/*
 * Fetches an XML document from the name-server URL for the given vendor and copies the text of the
 * root's Host and Protocol child elements into fields. Call downloadPatch before getHost and
 * getProtocol; until a document with both elements arrives, the getters return null.
 */
package com.garnelix.harmony.client.web;

import com.garnelix.harmony.client.common.ClientProperties;
import com.garnelix.harmony.client.patcher.AbstractHTTPDownloader;
import com.garnelix.harmony.client.patcher.IDownloadTransferWatcher;
import com.garnelix.harmony.client.patcher.PatchException;

import org.dom4j.Element;

public class NameServerDownloader extends AbstractHTTPDownloader {
    private static final String HOST_TAG          = "Host";
    private static final String PROTOCOL_TAG      = "Protocol";
    
    private String		m_Host;
    private String		m_Protocol;
    
    public NameServerDownloader(String vendor) {
	super(vendor, ClientProperties.getNameServerUrl());
    }
    
    public String getHost() {
        return m_Host;
    }
    
    public String getProtocol() {
        return m_Protocol;	
    }
    
    @Override
    public boolean downloadPatch(IDownloadTransferWatcher iDownloadTransferWatcher)
    	throws PatchException {
	setProgress(iDownloadTransferWatcher);
	String upgradeUrlSt = getUpgradeUrlString();
	Element patchInfo = downloadXmlFile(upgradeUrlSt, m_Vendor, null, 
	    "");
	boolean result = false;
	if (null != patchInfo) {
	    Element hostElement = patchInfo.element(HOST_TAG);
	    Element protocolElement = patchInfo.element(PROTOCOL_TAG);							

	    // Both elements are required, so a document carrying only one leaves the previous host and
	    // protocol untouched and the pair never mixes.
	    if (null == hostElement || null == protocolElement) {
		return false;
	    }
            String host = hostElement.getText();
	    String protocol = protocolElement.getText();
	    if (host == null || protocol == null)
		return false;

	    // Trimming drops layout whitespace around element text, so " example.org \n" is stored as
	    // "example.org".
	    m_Host = host.trim();
	    m_Protocol = protocol.trim();
	}
	return result;
    }
}
