/*
 * Fetches an XML document from the configured name server URL for a vendor and reads the trimmed
 * text of its Host and Protocol child elements into fields that the getters expose.
 */
package com.garnelix.harmony.client.web;

import com.garnelix.harmony.client.common.ClientProperties;
import com.garnelix.harmony.client.patcher.AbstractHTTPDownloader;
import com.garnelix.harmony.client.patcher.IDownloadTransferWatcher;
import com.garnelix.harmony.client.patcher.PatchException;

import org.dom4j.Element;

/**
 * Downloads the host and protocol settings from the name server.
 */
public class NameServerDownloader extends AbstractHTTPDownloader
{

    private static final String HOST_TAG = "Host";
    private static final String PROTOCOL_TAG = "Protocol";

    /**
     * Both stay null until downloadPatch finds both elements, and they are then set together.
     */
    private String m_Protocol;
    private String m_Host;

    /**
     * Constructor.
     * 
     * @param vendor
     *            name of a vendor
     */
    public NameServerDownloader( String vendor )
    {
        // The vendor and name server URL go to the base downloader, and downloadPatch later reads
        // them back through m_Vendor and getUpgradeUrlString.
        super( vendor, ClientProperties.getNameServerUrl() );
    }

    public String getHost()
    {
        return m_Host;
    }

    public String getProtocol()
    {
        return m_Protocol;
    }

    /*
     * Reads the host and protocol from the downloaded xml file.
     */
    public boolean downloadPatch( IDownloadTransferWatcher monitor ) throws PatchException
    {
        setProgress( monitor );
        boolean result = false;
        Element doc = downloadXmlFile( getUpgradeUrlString(), m_Vendor, null, "" ); //$NON-NLS-1$

        if ( null != doc )
        {
            Element host = doc.element( HOST_TAG );
            Element protocol = doc.element( PROTOCOL_TAG );

            // If either element or its text is missing, neither field is assigned and any earlier
            // values are kept.
            if ( null == host || null == protocol )
            {
                return false;
            }

            String hostText = host.getText();
            String protocolText = protocol.getText();

            if ( hostText == null || protocolText == null )
            {
                return false;
            }

            m_Host = hostText.trim();
            m_Protocol = protocolText.trim();
        }

        return result;
    }
}
